/*
 * Describes a time filter in one of two modes: an explicit start/end window or a period of some
 * unit before an end time. Each constructor fixes the mode through timeFilterType and fills only
 * its own fields. The others stay null or 0, so callers should check getTimeFilterType before
 * reading them.
 */
package com.renvalor.diamondgc.entity;

import java.util.Calendar;

public class TimeFilterInput {
	
	public enum TimeFilterType {
		START_END_TIME,
		BEFORE_END_TIME
	}
	
	private TimeFilterType timeFilterType;
	private Calendar startTime;
	private Calendar endTime;
	private int timePeriod;
	private TimeUnitType tu;
	
	public TimeFilterType getTimeFilterType() {
		return timeFilterType;
	}

	public TimeFilterInput(Calendar startTime, Calendar endTime) {
		this.timeFilterType = TimeFilterType.START_END_TIME;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public Calendar getStartTime() {
		return startTime;
	}

	public Calendar getEndTime() {
		return endTime;
	}
	
	public TimeFilterInput(int timePeriod, TimeUnitType tu) {
		timeFilterType = TimeFilterType.BEFORE_END_TIME;
		this.timePeriod = timePeriod;
		this.tu = tu;
	}

	public int getTimePeriod() {
		return timePeriod;
	}

	public TimeUnitType getTimeUnit() {
		return tu;
	}

}
