/*
 * Buckets each dump's threads by their full stack text and keeps only the buckets that more than
 * one thread shares.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Threads with the same stack trace (lock ids aside), in groups of two or more, largest first.
 * Threads with at most one line of stack are left out.
 */
public class RepeatingStackTraceAnalyzer extends BaseFastThreadAnalyzer {
	@Override
	public List<RepeatingStackTraceThreads> doAnalyze(ThreadDump threadDump) {
		Map<String, RepeatingStackTraceThreads> groups = new LinkedHashMap<String, RepeatingStackTraceThreads>();
		for (FThread thread : threadDump.getThreads()) {
			if (!ThreadUtil.doesThreadHasMoreThan1LineOfStacktrace(thread)) {
				continue;
			}
			// The key joins every stack line, lock id removed, with a newline, so threads whose
			// frames differ only in lock ids still match, and lines [a, bc] never collide with
			// [ab, c].
			StringBuilder key = new StringBuilder();
			for (String line : thread.getStackTrace().getStackLines()) {
				key.append(ParserUtil.removeLockId(line)).append('\n');
			}
			// groups.size() + 1 is read before the new entry is stored, so buckets are numbered 1,
			// 2, 3 in first-seen order; single-thread buckets take a number too, which leaves gaps
			// once they are filtered out below.
			groups.computeIfAbsent(key.toString(), k -> new RepeatingStackTraceThreads(groups.size() + 1)).getThreads().add(thread);
		}
		List<RepeatingStackTraceThreads> result = new ArrayList<RepeatingStackTraceThreads>();
		for (RepeatingStackTraceThreads group : groups.values()) {
			if (group.getThreads().size() > 1) {
				result.add(group);
			}
		}
		Collections.sort(result);
		return result;
	}
}
