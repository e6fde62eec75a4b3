/*
 * Groups blocked threads by the lock each one contends for, with that lock's holder as the
 * blocker. The threads checked come from the state groups handed to setThreadStates, while lock
 * holders come from the dump itself.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * For each contended lock: the thread holding it and the BLOCKED / WAITING / TIMED_WAITING threads
 * waiting for it.
 */
public class BlockedThreadsAnalyzer extends BaseFastThreadAnalyzer {
	private List<SameTypeThreads> threadStates;

	public void setThreadStates(List<SameTypeThreads> threadStates) {
		this.threadStates = threadStates;
	}

	@Override
	public Map<Lock, BlockerBlocked> doAnalyze(ThreadDump threadDump) {
		LockGraph graph = new LockGraph(threadDump.getThreads());
		Map<Lock, BlockerBlocked> blockerMap = new LinkedHashMap<Lock, BlockerBlocked>();
		for (FThread thread : ThreadUtil.getAllBlockedThreads(threadStates)) {
			// A thread waiting only on a lock nobody holds, or on one it holds itself, gives null
			// and is skipped.
			Lock lock = graph.contendedLock(thread);
			if (lock != null) {
				// computeIfAbsent creates one entry per lock the first time it is seen, so threads
				// waiting on the same lock share one BlockerBlocked. LinkedHashMap keeps the order
				// in which locks were first met.
				blockerMap.computeIfAbsent(lock, l -> new BlockerBlocked(graph.holder(l))).addBlocked(thread);
			}
		}
		return blockerMap;
	}
}
