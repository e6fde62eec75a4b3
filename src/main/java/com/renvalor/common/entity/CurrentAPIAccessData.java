package com.renvalor.common.entity;

/**
 * One row of current_api_usage: how many API calls a user made in the current period.
 */
public class CurrentAPIAccessData {

	private int userId;
	private int currentCount;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getCurrentCount() {
		return currentCount;
	}

	public void setCurrentCount(int currentCount) {
		this.currentCount = currentCount;
	}
}
