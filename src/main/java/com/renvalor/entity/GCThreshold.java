package com.renvalor.entity;

/**
 * A user's own GC limits: the longest acceptable pause (seconds) and the lowest acceptable
 * throughput (percent).
 */
public class GCThreshold {

	private int userId;
	private float pauseTimeLimit;
	private float throughputLimit;

	public GCThreshold(int userId, float pauseTimeLimit, float throughputLimit) {
		this.userId = userId;
		this.pauseTimeLimit = pauseTimeLimit;
		this.throughputLimit = throughputLimit;
	}

	public int getUserId() {
		return userId;
	}

	public float getPauseTimeLimit() {
		return pauseTimeLimit;
	}

	public float getThroughputLimit() {
		return throughputLimit;
	}
}
