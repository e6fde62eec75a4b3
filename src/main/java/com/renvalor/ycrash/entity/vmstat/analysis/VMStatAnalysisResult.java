package com.renvalor.ycrash.entity.vmstat.analysis;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * vmstat as numbers: one series per column (r, b, swpd, free, buff, cache, si, so, bi, bo, in, cs, us, sy,
 * id, wa, st), its average, and the sample times when "vmstat -t" printed them (else null).
 */
public class VMStatAnalysisResult {
	private List<Calendar> timestamps;
	private Map<String, List<Integer>> series = new LinkedHashMap<String, List<Integer>>();
	private Map<String, Float> averages = new LinkedHashMap<String, Float>();

	/**
	 * The series of one column, e.g. "free" or "us"; null when vmstat did not print it.
	 */
	public List<Integer> getSeries(String column) {
		return series.get(column);
	}

	public List<Calendar> getTimestamps() {
		return timestamps;
	}

	public void setTimestamps(List<Calendar> timestamps) {
		this.timestamps = timestamps;
	}

	public Map<String, List<Integer>> getSeries() {
		return series;
	}

	public Map<String, Float> getAverages() {
		return averages;
	}
}
