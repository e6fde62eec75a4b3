/*
 * Maps each thread whose stack shows it constructing a Throwable to THROWING_EXCEPTION, keeping
 * the dump's thread order.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Threads caught creating an exception: Throwable's fillInStackTrace or constructor among the top
 * frames of their stack.
 */
public class ExceptionAnalyzer extends BaseFastThreadAnalyzer {
	/**
	 * Only the first five stack lines are searched, so a Throwable frame deeper down is not
	 * counted.
	 */
	public static final int TOP_FRAMES = 5;

	@Override
	public Map<FThread, ExceptionCode> doAnalyze(ThreadDump threadDump) {
		Map<FThread, ExceptionCode> exceptionThreads = new LinkedHashMap<FThread, ExceptionCode>();
		for (FThread thread : threadDump.getThreads()) {
			if (thread.getStackTrace() == null) {
				continue;
			}
			List<String> lines = thread.getStackTrace().getStackLines();
			for (int i = 0; i < Math.min(lines.size(), TOP_FRAMES); i++) {
				if (lines.get(i).contains("java.lang.Throwable.fillInStackTrace") || lines.get(i).contains("java.lang.Throwable.<init>")) {
					exceptionThreads.put(thread, ExceptionCode.THROWING_EXCEPTION);
					break;
				}
			}
		}
		return exceptionThreads;
	}
}
