/*
 * Renders GC timing data as quoted JSON-style text for export. Dates come out either as
 * year-month-dayThh:mm:ss or as time of day alone, with optional milliseconds and a timezone
 * suffix. Each data point becomes an object with string "date" and "duration" fields. init stores
 * nothing and maskEvent returns false for every event, so calls need no particular order.
 */
package com.renvalor.diamondgc.util;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.util.StringUtil;

import java.util.Calendar;

public class ExportDataFormatter implements IJSONDataFormatter {
	
	/**
	 * Deliberately empty, because this formatter keeps no per-run state.
	 */
	@Override
	public void init(int totalGCEvents, int allowedEvents, JVMHeapStats heapStats) {
		
	}
	
	/**
	 * Passes a null timezone, so the result of this overload never carries a timezone suffix.
	 */
	@Override
	public String buildDateString(Calendar when, Boolean isAbsolute) {
		return buildDateString(when, isAbsolute, null);
	};
	

	/**
	 * A null Calendar yields an empty string rather than an exception.
	 */
	public String buildDateString(Calendar when, Boolean isAbsolute, String timezone) {
		StringBuilder dateString = new StringBuilder();
		if (when == null) {
			return dateString.toString();
		}
		// A null isAbsolute is handled like false and gives the time of day only.
		if (isAbsolute != null && isAbsolute) {
			// Calendar.MONTH counts from zero, hence the +1, and each field is padded through
			// DataFormatter.prefixWithZero with width 2.
			dateString.append(when.get(Calendar.YEAR)).append('-')
			.append(DataFormatter.prefixWithZero((when.get(Calendar.MONTH)+1), 2)).append('-')
			.append(DataFormatter.prefixWithZero(when.get(Calendar.DATE), 2)).append('T')
			.append(DataFormatter.prefixWithZero(when.get(Calendar.HOUR_OF_DAY), 2)).append(':')
			.append(DataFormatter.prefixWithZero(when.get(Calendar.MINUTE), 2)).append(':')
			.append(DataFormatter.prefixWithZero(when.get(Calendar.SECOND), 2));
		} else {
			dateString.append(DataFormatter.prefixWithZero(when.get(Calendar.HOUR_OF_DAY), 2)).append(':')
			.append(DataFormatter.prefixWithZero(when.get(Calendar.MINUTE), 2)).append(':')
			.append(DataFormatter.prefixWithZero(when.get(Calendar.SECOND), 2));
		}
		// Milliseconds are added only when nonzero, so an instant on a whole second ends at the
		// seconds field; otherwise they are padded with width 3.
		if (when.get(Calendar.MILLISECOND) > 0) {
			dateString.append(".").append(DataFormatter.prefixWithZero(when.get(Calendar.MILLISECOND),3));
		}
		
		// The timezone text is appended verbatim, with no separator before it.
		if (StringUtil.isValid(timezone)) {
			dateString.append(timezone);
		}
		return dateString.toString();
	}
	
	/**
	 * Values are inserted unescaped, and each point ends with a comma so that points can be
	 * concatenated one after another.
	 */
	@Override
	public String buildDataPoint(String dateString, String yValue, String formatType) {
		StringBuilder builder = new StringBuilder();
		// { "date": "<dateString>","duration": "<yValue><formatType>" },
		builder.append( "{ \"date\": \"").append(dateString)
		.append("\",")
		.append("\"duration\": \"")
		.append(yValue).append(formatType).append("\"")
		.append(" },");
		return builder.toString();
	}
	
	@Override
	public boolean maskEvent(GCEvent gcEvent) {
		return Boolean.FALSE;
	}
	
	
}
