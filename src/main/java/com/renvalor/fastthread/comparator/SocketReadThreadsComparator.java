/*
 * Moves socket-read entries from the looping-threads map into the blocked-threads map, in place,
 * for groups of at least five threads that are not RMI threads. The orchestrator runs it after the
 * looping and blocked maps are set, so the moved entries are not overwritten.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Move the socket read threads from the looping threads into the blocked threads of the MultiDumpAnalysisResult. RMI
 * threads are left in place.
 */
public class SocketReadThreadsComparator extends BaseFastThreadComparator {
	public static final int SOCKET_READ_THREADS_THRESHOLD = 5;

	@Override
	public Object doAnalyze(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		Map<String, List<FThread>> runnableThreads = multiDumpAnalysisResult.getLoopingThreads();
		if (runnableThreads == null || runnableThreads.size() == 0)
			return null;
		Iterator<String> iterator = runnableThreads.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if (ThreadUtil.isSocketReadThread(key)) {
				List<FThread> socketReadThreads = runnableThreads.get(key);
				// With the threshold of 5, a group of 4 threads stays among the looping threads.
				if (socketReadThreads.size() < SOCKET_READ_THREADS_THRESHOLD) {
					continue;
				}
				if (ThreadUtil.isRMIThread(socketReadThreads)) {
					continue;
				}
				Map<String, List<FThread>> blockedThreads = multiDumpAnalysisResult.getBlockedThreads();
				// Creates and attaches the blocked map when the earlier comparator left none.
				if (blockedThreads == null) {
					blockedThreads = new HashMap<String, List<FThread>>();
					multiDumpAnalysisResult.setBlockedThreads(blockedThreads);
				}
				blockedThreads.put(key, socketReadThreads);
				// Removing through the iterator keeps the loop valid and stops the entry appearing
				// in both maps.
				iterator.remove();
			}
		}
		// The result is carried only by the mutated MultiDumpAnalysisResult.
		return null;
	}

}
