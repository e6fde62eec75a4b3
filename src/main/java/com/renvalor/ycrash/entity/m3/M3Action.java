package com.renvalor.ycrash.entity.m3;

/**
 * An action sent to the agent and when (M3ActionsManager.STANDARD_DATE_FORMAT); ordered by time, then action.
 */
public class M3Action implements Comparable<M3Action> {
	private String timestamp;
	private String action;

	public M3Action(String timestamp, String action) {
		this.timestamp = timestamp;
		this.action = action;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getAction() {
		return action;
	}

	@Override
	public int compareTo(M3Action other) {
		int result = timestamp.compareTo(other.timestamp);
		return result != 0 ? result : action.compareTo(other.action);
	}
}
