/*
 * Groups the dump's threads four ways, by current line of code, method, class and package, each
 * through the base class's group. Each list is therefore sorted largest group first, and threads
 * without a key are left out. doAnalyze fills all four fields but returns only the line-of-code
 * list, and the getters return null until it has run.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.List;

/**
 * Which lines of code, methods, classes and packages the threads are executing, most used first.
 */
public class ExecutionStatisticsAnalyzer extends BaseFastThreadAnalyzer {
	private List<SameTypeThreads> mostUsedLOC;
	private List<SameTypeThreads> mostUsedMethod;
	private List<SameTypeThreads> mostUsedClass;
	private List<SameTypeThreads> mostUsedPackage;

	@Override
	public Object doAnalyze(ThreadDump threadDump) {
		List<FThread> threads = threadDump.getThreads();
		mostUsedLOC = group(threads, t -> ThreadUtil.getCurrentMethodName(t));
		mostUsedMethod = group(threads, t -> method(t));
		mostUsedClass = group(threads, t -> ThreadUtil.getCurrentClassName(t));
		mostUsedPackage = group(threads, t -> packageName(ThreadUtil.getCurrentClassName(t)));
		return mostUsedLOC;
	}

	private static String method(FThread thread) {
		String loc = ThreadUtil.getCurrentMethodName(thread);
		// Drops the line part of the location and joins the class with the bare method name, so
		// threads on different lines of one method fall into one group.
		return loc == null ? null : ThreadUtil.getClassName(loc) + "." + ThreadUtil.getMethodNameOnly(loc);
	}

	private static String packageName(String className) {
		// Takes everything before the last dot, so java.util.HashMap gives java.util. A class name
		// with no dot gives null and is left out of the grouping.
		return className == null || className.lastIndexOf('.') == -1 ? null : className.substring(0, className.lastIndexOf('.'));
	}

	public List<SameTypeThreads> getMostUsedLOC() {
		return mostUsedLOC;
	}

	public List<SameTypeThreads> getMostUsedMethod() {
		return mostUsedMethod;
	}

	public List<SameTypeThreads> getMostUsedClass() {
		return mostUsedClass;
	}

	public List<SameTypeThreads> getMostUsedPackage() {
		return mostUsedPackage;
	}
}
