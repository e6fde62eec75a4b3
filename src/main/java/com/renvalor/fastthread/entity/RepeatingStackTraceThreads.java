package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Threads that share one stack trace; natural order is largest group first.
 */
public class RepeatingStackTraceThreads implements Comparable<RepeatingStackTraceThreads> {
	private Integer id;
	private List<FThread> threads = new ArrayList<FThread>();

	public RepeatingStackTraceThreads(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	public List<FThread> getThreads() {
		return threads;
	}

	@Override
	public int compareTo(RepeatingStackTraceThreads other) {
		return Integer.compare(other.threads.size(), threads.size());
	}
}
