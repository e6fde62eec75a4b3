package com.renvalor.ycrash.entity;

/**
 * Number of processes a user runs; ordered by count, highest first.
 */
public class ProcessesByUser implements Comparable<ProcessesByUser> {
	private String userName;
	private Integer processCount;

	public ProcessesByUser(String userName, Integer processCount) {
		this.userName = userName;
		this.processCount = processCount;
	}

	public String getUserName() {
		return userName;
	}

	public Integer getProcessCount() {
		return processCount;
	}

	@Override
	public int compareTo(ProcessesByUser other) {
		return other.processCount.compareTo(processCount);
	}
}
