/*
 * Turns parsed vmstat rows into one integer series per known column, a two-decimal average per
 * series and the sample times, all held in the returned VMStatAnalysisResult. analyze walks each
 * row against the header by index, so every row is expected to have at least as many fields as
 * there are header names. Any exception is logged and ends the work early, and whatever was filled
 * in before it is still returned.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.vmstat.VMStatData;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns the vmstat rows into numeric series per column with their averages, and the sample times of
 * "vmstat -t" (date and time after the columns).
 */
public class VMStatAnalyzer {
	private static final Logger s_logger = LogManager.getLogger(VMStatAnalyzer.class);

	public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static VMStatAnalysisResult analyze(VMStatData data) {
		VMStatAnalysisResult result = new VMStatAnalysisResult();
		try {
			if (data == null || data.getHeaderElements() == null || data.getRows() == null) {
				return result;
			}
			List<String> header = data.getHeaderElements();
			List<Calendar> timestamps = new ArrayList<Calendar>();
			// A new formatter per call, since SimpleDateFormat keeps parse state and can't be
			// shared between threads.
			SimpleDateFormat formatter = new SimpleDateFormat(TIMESTAMP_FORMAT);
			for (List<String> row : data.getRows()) {
				// Header and row are matched by position: the value of header.get(index) is read
				// from row.get(index).
				for (int index = 0; index < header.size(); index++) {
					String column = header.get(index);
					// A header name that isn't a known vmstat column is taken as the date field,
					// joined with the field after it; the bounds check keeps a row without that
					// trailing field from failing.
					if (VMStatData.COLUMNS.contains(column)) {
						// Integer.valueOf throws on a non-numeric field, which ends the whole
						// analysis through the catch below.
						result.getSeries().computeIfAbsent(column, key -> new ArrayList<Integer>()).add(Integer.valueOf(row.get(index)));
					} else if (index + 1 < row.size()) {
						Calendar cal = Calendar.getInstance();
						cal.setTime(formatter.parse(row.get(index) + " " + row.get(index + 1)));
						timestamps.add(cal);
					}
				}
			}
			// Null rather than an empty list when no row carried a date and time.
			result.setTimestamps(timestamps.isEmpty() ? null : timestamps);
			for (String column : result.getSeries().keySet()) {
				// A long total, so adding many int samples can't overflow.
				long sum = 0;
				List<Integer> values = result.getSeries().get(column);
				for (Integer value : values) {
					sum += value;
				}
				// Rounds to two decimals, e.g. 1, 2 and 2 give 5 * 100.0 / 3 = 166.67, which
				// rounds to 167 and becomes 1.67.
				result.getAverages().put(column, (float) (Math.round(sum * 100.0 / values.size()) / 100.0));
			}
		} catch (Exception e) {
			s_logger.error("Failed to analyze vmstat: " + ExceptionUtil.getDetails(e));
		}
		return result;
	}
}
