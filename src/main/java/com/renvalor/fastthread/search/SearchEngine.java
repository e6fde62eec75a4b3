/*
 * Both public entry points reduce to one private loop over a list of results, with a single result
 * wrapped as a one-element list. The text becomes words once through NLPEngine. Each thread the
 * filter passes is then tested word by word against the selected fields, and its matches are
 * stored on the thread. Matching threads are added to the SearchResult with their 1-based dump
 * number and stack size.
 */
package com.renvalor.fastthread.search;

import com.renvalor.fastthread.analyzer.LengthyStackTraceAnalyzer;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Match;
import com.renvalor.fastthread.entity.MatchType;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SearchFilter;
import com.renvalor.fastthread.entity.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Finds the threads of one or several dumps whose name, ids, priority, state or stack hold one of
 * the search words; each found thread carries its matches for highlighting. Empty text finds every
 * thread the filter lets through.
 */
public class SearchEngine {

	public static SearchResult search(MultiDumpAnalysisResult result, SearchFilter filter, String text, MatchCriteria criteria, List<FieldCriteria> fields) {
		return search(result.getAnalysisResults(), filter, text, criteria, fields);
	}

	public static SearchResult search(AnalysisResult result, SearchFilter filter, String text, MatchCriteria criteria, List<FieldCriteria> fields) {
		return search(result == null ? null : Collections.singletonList(result), filter, text, criteria, fields);
	}

	private static SearchResult search(List<AnalysisResult> results, SearchFilter filter, String text, MatchCriteria criteria, List<FieldCriteria> fields) {
		SearchResult searchResult = new SearchResult();
		// A null list of results, as from a null single result, gives an empty SearchResult.
		if (results == null) {
			return searchResult;
		}
		List<String> words = NLPEngine.process(text, criteria);
		// Dump numbers given to the filter and the result are 1-based, so the first result is dump
		// 1.
		for (int dump = 0; dump < results.size(); dump++) {
			AnalysisResult result = results.get(dump);
			if (result == null || result.getThreadDump() == null || result.getThreadDump().getThreads() == null) {
				continue;
			}
			for (FThread thread : result.getThreadDump().getThreads()) {
				if (!filter.accepts(dump + 1, thread)) {
					continue;
				}
				List<Match> matches = match(thread, words, criteria, fields);
				// Matches are written onto the FThread itself, so a later search replaces those of
				// an earlier one. A thread without hits gets an empty list.
				thread.setMatches(matches);
				// With no words, as for blank text, every thread the filter passes is added, with
				// no matches.
				if (words.isEmpty() || !matches.isEmpty()) {
					searchResult.add(dump + 1, thread, LengthyStackTraceAnalyzer.computeStackSize(thread));
				}
			}
		}
		return searchResult;
	}

	private static List<Match> match(FThread thread, List<String> words, MatchCriteria criteria, List<FieldCriteria> fields) {
		List<Match> matches = new ArrayList<Match>();
		for (String word : words) {
			// The word is quoted so that regex characters in it match literally. Only EXACT keeps
			// case.
			Pattern regex = Pattern.compile(Pattern.quote(word), criteria == MatchCriteria.EXACT ? 0 : Pattern.CASE_INSENSITIVE);
			// A null field list means every field is searched.
			for (FieldCriteria field : fields == null ? FieldCriteria.values() : fields.toArray(new FieldCriteria[0])) {
				if (matches(field.getMatchType(), thread, regex)) {
					// One Match is added per word and field that hit, so a word found in both the
					// name and the stack gives two entries.
					matches.add(new Match(field.getMatchType(), word, regex));
				}
			}
		}
		return matches;
	}

	private static boolean matches(MatchType type, FThread thread, Pattern regex) {
		switch (type) {
		case IDENTITY_NAME:
			return find(regex, thread.getName());
		case IDENTITY_ID:
			return find(regex, thread.getTId());
		case IDENTITY_NATIVEID:
			return find(regex, thread.getNativeId());
		case IDENTITY_NATIVEID_DECIMAL:
			return find(regex, thread.getNativeIdDecimal());
		case IDENTITY_ADDRESSSSPACE:
			return find(regex, thread.getAddressSpace());
		case PRIORITY:
			return find(regex, thread.getPriority());
		case STATE:
			// State is compared by its enum name, so text such as "blocked" matches under NONE.
			return thread.getState() != null && find(regex, thread.getState().name());
		// STACKTRACE falls through to here. Each stack line is tested, stopping at the first hit.
		default:
			if (thread.getStackTrace() != null) {
				for (String line : thread.getStackTrace().getStackLines()) {
					if (find(regex, line)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	private static boolean find(Pattern regex, String value) {
		// The word may occur anywhere in the value, and null values never match.
		return value != null && regex.matcher(value).find();
	}
}
