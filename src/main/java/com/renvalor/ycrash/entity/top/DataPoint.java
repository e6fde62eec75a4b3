package com.renvalor.ycrash.entity.top;

import java.util.Calendar;

/**
 * One value of a series, with the time it was sampled (as text, or as a calendar).
 */
public class DataPoint<T> {
	private String time;
	private Calendar timeCalendar;
	private T data;

	public DataPoint(String time, T data) {
		this.time = time;
		this.data = data;
	}

	public DataPoint(Calendar time, T data) {
		this.timeCalendar = time;
		this.data = data;
	}

	public T getData() {
		return data;
	}

	public String getTime() {
		return time;
	}

	public Calendar getTimeCalendar() {
		return timeCalendar;
	}
}
