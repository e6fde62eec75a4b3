package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * RUNNABLE threads that really run (not parked in native I/O, sleeping or waiting while showing
 * RUNNABLE): the application's ones, the JVM's own ones, and the methods they are running.
 */
public class RealRunnableAnalyzer extends BaseFastThreadAnalyzer {
	private List<FThread> realRunnableJVMThreads = new ArrayList<FThread>();
	private List<SameTypeThreads> cpuConsumingMethods;

	@Override
	public List<FThread> doAnalyze(ThreadDump threadDump) {
		List<FThread> appThreads = new ArrayList<FThread>();
		for (FThread thread : threadDump.getThreads()) {
			if (thread.getState() != ThreadState.RUNNABLE) {
				continue;
			}
			if (ThreadUtil.isJVMThread(thread)) {
				realRunnableJVMThreads.add(thread);
			} else if (!ThreadUtil.isMisleadingRunnableThread(thread)) {
				appThreads.add(thread);
			}
		}
		cpuConsumingMethods = group(appThreads, t -> ThreadUtil.getCurrentMethodName(t));
		return appThreads;
	}

	public List<FThread> getRealRunnableJVMThreads() {
		return realRunnableJVMThreads;
	}

	public List<SameTypeThreads> getCPUConsumingMethods() {
		return cpuConsumingMethods;
	}
}
