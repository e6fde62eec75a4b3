/*
 * A group name with its thread count for the API report, both filled through setters; an unset
 * count reads 0.
 */
package com.renvalor.fastthread.api.pojo;

public class ThreadGroup {
	private String group;
	private int threadCount;

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}
}
