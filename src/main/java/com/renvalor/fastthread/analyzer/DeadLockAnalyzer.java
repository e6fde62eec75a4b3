package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pairs of threads each waiting for a lock the other holds; each pair is listed once, the first
 * thread as blocker and the other as its only blocked thread.
 */
public class DeadLockAnalyzer extends BaseFastThreadAnalyzer {
	@Override
	public List<BlockerBlocked> doAnalyze(ThreadDump threadDump) {
		LockGraph graph = new LockGraph(threadDump.getThreads());
		List<BlockerBlocked> deadLocks = new ArrayList<BlockerBlocked>();
		Set<FThread> reported = new HashSet<FThread>();
		for (FThread thread : threadDump.getThreads()) {
			FThread other = graph.waitsFor(thread);
			if (other != null && !reported.contains(thread) && graph.waitsFor(other) == thread) {
				BlockerBlocked deadLock = new BlockerBlocked(thread);
				deadLock.addBlocked(other);
				deadLocks.add(deadLock);
				reported.add(thread);
				reported.add(other);
			}
		}
		return deadLocks;
	}
}
