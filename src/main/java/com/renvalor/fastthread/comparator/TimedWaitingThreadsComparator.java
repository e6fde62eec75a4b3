package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.List;

/**
 * Threads TIMED_WAITING in every dump with the same stack, by the method they run.
 */
public class TimedWaitingThreadsComparator extends SameStateThreadsComparator {
	@Override
	public List<FThread> getThreadsByState(AnalysisResult ar) {
		return ThreadUtil.getTimedWaitingThreads(ar.getThreadStates());
	}
}
