package com.renvalor.fastthread.util;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;

/**
 * Helpers about the JVM's Finalizer thread.
 */
public class ThreadUtilFinalize {
	public static final String FINALIZER = "Finalizer";

	public static FThread getFinalizerThread(ThreadDump threadDump) {
		if (threadDump == null || threadDump.getThreads() == null) {
			return null;
		}
		for (FThread thread : threadDump.getThreads()) {
			if (FINALIZER.equals(thread.getName())) {
				return thread;
			}
		}
		return null;
	}

	/** The class whose finalize() the thread is running, or null when it runs none. */
	public static String getFinalizeClass(FThread thread) {
		if (thread == null || thread.getStackTrace() == null) {
			return null;
		}
		for (String line : thread.getStackTrace().getStackLines()) {
			if (line.contains(".finalize(") && !line.contains("java.lang.ref.Finalizer")) {
				return ThreadUtil.getClassName(line);
			}
		}
		return null;
	}
}
