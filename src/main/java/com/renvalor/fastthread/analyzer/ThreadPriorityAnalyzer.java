package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.List;

/**
 * Threads grouped by priority; threads without one are left out.
 */
public class ThreadPriorityAnalyzer extends BaseFastThreadAnalyzer {
	@Override
	public List<SameTypeThreads> doAnalyze(ThreadDump threadDump) {
		return group(threadDump.getThreads(), t -> t.getPriority());
	}
}
