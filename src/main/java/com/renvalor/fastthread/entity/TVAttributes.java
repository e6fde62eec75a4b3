package com.renvalor.fastthread.entity;

/**
 * A thread's name and state in one dump of the table view.
 */
public class TVAttributes {
	private String threadName;
	private ThreadState threadState;

	public TVAttributes(String threadName, ThreadState threadState) {
		this.threadName = threadName;
		this.threadState = threadState;
	}

	public String getThreadName() {
		return threadName;
	}

	public ThreadState getThreadState() {
		return threadState;
	}
}
