package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Who holds which lock in one dump, and which thread a thread waits for. A thread waiting on a
 * lock it holds itself (Object.wait() inside its own synchronized block) waits for nobody.
 */
class LockGraph {
	private final Map<Lock, FThread> holders = new HashMap<Lock, FThread>();

	LockGraph(List<FThread> threads) {
		for (FThread thread : threads) {
			if (thread.getHeldLocks() != null) {
				for (Lock lock : thread.getHeldLocks()) {
					holders.putIfAbsent(lock, thread);
				}
			}
		}
	}

	/** The lock this thread waits for that another thread holds, or null. */
	Lock contendedLock(FThread thread) {
		if (thread.getWaitingLocks() == null) {
			return null;
		}
		for (Lock lock : thread.getWaitingLocks()) {
			FThread holder = holders.get(lock);
			if (holder != null && (thread.getHeldLocks() == null || !thread.getHeldLocks().contains(lock))) {
				return lock;
			}
		}
		return null;
	}

	FThread holder(Lock lock) {
		return holders.get(lock);
	}

	/** The thread this one waits for, or null. */
	FThread waitsFor(FThread thread) {
		Lock lock = contendedLock(thread);
		return lock != null ? holders.get(lock) : null;
	}
}
