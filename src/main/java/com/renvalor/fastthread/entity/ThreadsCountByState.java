package com.renvalor.fastthread.entity;

import java.util.List;

/**
 * A state and its thread count in each dump; natural order is by state name.
 */
public class ThreadsCountByState implements Comparable<ThreadsCountByState> {
	private String state;
	private List<Integer> counts;

	public ThreadsCountByState(String state, List<Integer> counts) {
		this.state = state;
		this.counts = counts;
	}

	public String getState() {
		return state;
	}

	public List<Integer> getCounts() {
		return counts;
	}

	@Override
	public int compareTo(ThreadsCountByState other) {
		return state.compareTo(other.state);
	}
}
