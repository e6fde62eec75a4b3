/*
 * Words come out distinct and in first-seen order. Blank text gives no words, and EXACT keeps the
 * whole trimmed text as one word.
 */
package com.renvalor.fastthread.search;

import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns search text into the words to look for.
 */
public class NLPEngine {
	/**
	 * A quoted phrase is captured without its quotes in group 1; otherwise group 2 takes a run of
	 * characters up to whitespace or a comma. For example, foo, "bar baz" gives foo and bar baz.
	 */
	private static final Pattern TOKEN = Pattern.compile("\"([^\"]+)\"|([^\\s,]+)");

	public static List<String> process(String text, MatchCriteria criteria) {
		List<String> words = new ArrayList<String>();
		if (!StringUtil.isValid(text)) {
			return words;
		}
		if (criteria == MatchCriteria.EXACT) {
			words.add(text.trim());
			return words;
		}
		Matcher matcher = TOKEN.matcher(text);
		while (matcher.find()) {
			String word = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
			if (!words.contains(word)) {
				words.add(word);
			}
		}
		return words;
	}
}
