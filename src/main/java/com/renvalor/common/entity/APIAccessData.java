/*
 * Holds one api_access row as plain mutable fields that callers fill through setters; no value is
 * checked here.
 */
package com.renvalor.common.entity;

/**
 * One row of api_access: a user's API key and its access limits.
 */
public class APIAccessData {

	private String apiKey;
	/**
	 * maxCount and timePeriod are stored as given, so a zero or negative value is not rejected
	 * here.
	 */
	private int maxCount;
	private int timePeriod;
	private int userId;
	private String ip;

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public void setTimePeriod(int timePeriod) {
		this.timePeriod = timePeriod;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setIP(String ip) {
		this.ip = ip;
	}
}
