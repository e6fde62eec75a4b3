/*
 * Threads, by name, that share one stack trace text, with their count. Unlike ThreadsMethod it is
 * filled through setters, so each field reads null or 0 until set.
 */
package com.renvalor.fastthread.api.pojo;

import java.util.List;

public class ThreadsStackTrace {
	private int threadCount;
	private List<String> threads;
	private String stackTrace;

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public List<String> getThreads() {
		return threads;
	}

	public void setThreads(List<String> threads) {
		this.threads = threads;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}
}
