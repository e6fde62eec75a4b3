/*
 * Threads, by name, that share one stack length, fixed at construction; threadCount is passed in
 * on its own and is not checked against threads.size().
 */
package com.renvalor.fastthread.api.pojo;

import java.util.List;

public class ThreadsLength {
	private int threadCount;
	private List<String> threads;
	private String stackLength;

	public ThreadsLength(int threadCount, List<String> threads, String stackLength) {
		this.threadCount = threadCount;
		this.threads = threads;
		this.stackLength = stackLength;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public List<String> getThreads() {
		return threads;
	}

	public String getStackLength() {
		return stackLength;
	}
}
