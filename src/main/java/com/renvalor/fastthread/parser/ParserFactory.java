/*
 * Checks run in a fixed order: the Jolokia flag, the JSON flag, JSON content, an IBM javacore
 * marker in the first 5000 lines, then a vote among three header-line parsers over those same
 * lines. Each branch returns a new parser instance.
 */
package com.renvalor.fastthread.parser;

import com.renvalor.util.StringUtil;

import java.util.List;

/**
 * Picks the parser for a dump by its format: Jolokia or JSON when so detected, an IBM javacore by
 * its section markers, otherwise the header-line parser whose first lines occur most often.
 */
public class ParserFactory {

	public static final IllegalStateException TD_NOT_RECOGNIZED = new IllegalStateException("Thread dump format not recognized. Failed to parse.");
	public static final int LINES_TO_INSPECT = 5000;

	/**
	 * Jolokia wins when both flags are set. A null flag counts as false because
	 * Boolean.TRUE.equals is used.
	 */
	public static FastThreadParser chooseRightParser(List<String> lines, Boolean isJson, Boolean isJolokia) {
		if (Boolean.TRUE.equals(isJolokia)) {
			return new ThreadLineParser15Jolokia();
		}
		if (Boolean.TRUE.equals(isJson)) {
			return new ThreadLineParser13JSON();
		}
		// Only the first line that StringUtil.isValid accepts is looked at. With no such line it
		// is empty, and the JSON check is skipped.
		String firstLine = lines.stream().filter(StringUtil::isValid).findFirst().orElse("").trim();
		if ((firstLine.startsWith("{") || firstLine.startsWith("[")) && ThreadLineParser13JSON.isJsonDump(lines)) {
			return ThreadLineParser15Jolokia.isJolokiaDump(lines) ? new ThreadLineParser15Jolokia() : new ThreadLineParser13JSON();
		}
		// Both the javacore check and the vote read at most this many lines.
		int lineCount = Math.min(lines.size(), LINES_TO_INSPECT);
		for (int i = 0; i < lineCount; i++) {
			String line = lines.get(i);
			if (line != null && (line.contains(ThreadLineParser7JavaCoreDump.THREAD_DUMP_START) || line.contains(ThreadLineParser7JavaCoreDump.THREAD_START_LINE))) {
				return new ThreadLineParser7JavaCoreDump();
			}
		}
		// Each candidate gets one vote per line its isFirstLine accepts, and a single line may
		// count for several candidates.
		FastThreadParser[] candidates = { new ThreadLineParser8(), new ThreadLineParser2(), new ThreadLineParser9() };
		int[] counts = new int[candidates.length];
		for (int i = 0; i < lineCount; i++) {
			String line = lines.get(i);
			if (line == null) {
				continue;
			}
			for (int c = 0; c < candidates.length; c++) {
				if (candidates[c].isFirstLine(line)) {
					counts[c]++;
				}
			}
		}
		// Ties keep the earlier candidate because only a strictly greater count replaces best. For
		// example, counts {4, 4, 2} choose ThreadLineParser8.
		int best = -1;
		for (int c = 0; c < candidates.length; c++) {
			if (counts[c] > 0 && (best == -1 || counts[c] > counts[best])) {
				best = c;
			}
		}
		// No candidate accepted any line.
		if (best == -1) {
			throw new IllegalArgumentException("No parser recognizes this thread dump");
		}
		return candidates[best];
	}
}
