/*
 * Counts threads per state by handing group() a key made from the state's text.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.List;

/**
 * Threads grouped by state, largest group first.
 */
public class ThreadStatesAnalyzer extends BaseFastThreadAnalyzer {
	@Override
	public List<SameTypeThreads> doAnalyze(ThreadDump threadDump) {
		// A missing state is keyed as UNABLE_DETERMINE rather than null, so stateless threads
		// still get a bucket of their own.
		return group(threadDump.getThreads(), t -> (t.getState() != null ? t.getState() : ThreadState.UNABLE_DETERMINE).toString());
	}
}
