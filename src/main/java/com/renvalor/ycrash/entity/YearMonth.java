/*
 * A year and month pair with value equality, used to list every month in a date range.
 */
package com.renvalor.ycrash.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A calendar month; month runs 1-12.
 */
public class YearMonth {
	private int year;
	private int month;

	public YearMonth(int year, int month) {
		this.year = year;
		this.month = month;
	}

	public static YearMonth buildCurrentYearMonth() {
		return buildYearMonth(Calendar.getInstance());
	}

	public static YearMonth buildYearMonth(Calendar cal) {
		// Calendar months start at 0, hence the + 1.
		return new YearMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
	}

	/**
	 * Every month from the start date's month to the end date's month, both included.
	 */
	public static List<YearMonth> getYearMonths(Calendar startDate, Calendar endDate) {
		List<YearMonth> yearMonths = new ArrayList<YearMonth>();
		YearMonth end = buildYearMonth(endDate);
		int year = startDate.get(Calendar.YEAR);
		int month = startDate.get(Calendar.MONTH) + 1;
		// Days are ignored: a start in November and an end in February of the next year give four
		// entries, months 11, 12, 1 and 2. A start after the end gives an empty list.
		while (year < end.year || (year == end.year && month <= end.month)) {
			yearMonths.add(new YearMonth(year, month));
			if (++month > 12) {
				month = 1;
				year++;
			}
		}
		return yearMonths;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof YearMonth)) {
			return false;
		}
		YearMonth other = (YearMonth) obj;
		return year == other.year && month == other.month;
	}

	@Override
	public int hashCode() {
		// Distinct for months 1-12 within a year: year 2000 month 3 hashes to 200003.
		return year * 100 + month;
	}
}
