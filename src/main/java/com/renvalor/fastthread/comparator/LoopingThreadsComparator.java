package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.List;

/**
 * Threads RUNNABLE in every dump with the same stack (thread mill); the JVM's own stackless threads aside, by the method they run.
 */
public class LoopingThreadsComparator extends SameStateThreadsComparator {
	@Override
	public List<FThread> getThreadsByState(AnalysisResult ar) {
		return ThreadUtil.getRunnableThreads(ar.getThreadStates());
	}

	@Override
	public boolean anyOtherChecks(FThread thread1) {
		return !ThreadUtil.isJVMThread(thread1);
	}
}
