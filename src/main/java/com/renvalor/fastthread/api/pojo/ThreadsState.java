/*
 * Threads, by name, in one state with their count, for the API report.
 */
package com.renvalor.fastthread.api.pojo;

import com.renvalor.fastthread.entity.ThreadState;

import java.util.List;

public class ThreadsState {
	private String threadState;
	private int threadCount;
	private List<String> threads;

	/**
	 * The state is stored as the setter's text and parsed with ThreadState.fromString on every
	 * get, so the setter takes a String while the getter returns a ThreadState; null stays null.
	 */
	public ThreadState getThreadState() {
		return threadState == null ? null : ThreadState.fromString(threadState);
	}

	public void setThreadState(String threadState) {
		this.threadState = threadState;
	}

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
}
