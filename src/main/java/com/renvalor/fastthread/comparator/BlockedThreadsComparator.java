package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.List;

/**
 * Threads BLOCKED in every dump with the same stack (atherosclerosis), by the method they run.
 */
public class BlockedThreadsComparator extends SameStateThreadsComparator {
	@Override
	public List<FThread> getThreadsByState(AnalysisResult ar) {
		return ThreadUtil.getBlockedThreads(ar.getThreadStates());
	}
}
