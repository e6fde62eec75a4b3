/*
 * Per-thread CPU and memory share for the API report, fixed at construction. Both percentages are
 * kept as strings, so their format is whatever the caller passes in.
 */
package com.renvalor.fastthread.api.pojo;

public class ThreadResource {
	private String threadName;
	private String cpuPercentage;
	private String memoryPercentage;

	public ThreadResource(String threadName, String cpuPercentage, String memoryPercentage) {
		this.threadName = threadName;
		this.cpuPercentage = cpuPercentage;
		this.memoryPercentage = memoryPercentage;
	}

	public String getThreadName() {
		return threadName;
	}

	public String getCpuPercentage() {
		return cpuPercentage;
	}

	public String getMemoryPercentage() {
		return memoryPercentage;
	}
}
