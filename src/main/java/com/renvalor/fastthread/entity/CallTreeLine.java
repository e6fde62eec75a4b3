package com.renvalor.fastthread.entity;

/**
 * One frame of a call tree and how many threads pass through it.
 */
public class CallTreeLine {
	private String stackLine;
	private int count;

	public CallTreeLine(String stackLine, int count) {
		this.stackLine = stackLine;
		this.count = count;
	}

	public String getStackLine() {
		return stackLine;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public CallTreeLine copy() {
		return new CallTreeLine(stackLine, count);
	}

	@Override
	public String toString() {
		return stackLine + " (" + count + ")";
	}
}
