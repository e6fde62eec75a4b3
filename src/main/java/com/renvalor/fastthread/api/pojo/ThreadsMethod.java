/*
 * Threads, by name, that share one method, with their count, all fixed at construction; the count
 * is taken as given, not computed from the list.
 */
package com.renvalor.fastthread.api.pojo;

import java.util.List;

public class ThreadsMethod {
	private int threadCount;
	private List<String> threads;
	private String method;

	public ThreadsMethod(int threadCount, List<String> threads, String method) {
		this.threadCount = threadCount;
		this.threads = threads;
		this.method = method;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public List<String> getThreads() {
		return threads;
	}

	public String getMethod() {
		return method;
	}
}
