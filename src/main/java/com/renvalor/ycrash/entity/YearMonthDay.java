/*
 * Adds a day to YearMonth; equality still compares only year and month.
 */
package com.renvalor.ycrash.entity;

/**
 * A calendar day.
 */
public class YearMonthDay extends YearMonth {
	private int day;

	public YearMonthDay(int year, int month, int day) {
		super(year, month);
		this.day = day;
	}

	public int day() {
		return day;
	}
}
