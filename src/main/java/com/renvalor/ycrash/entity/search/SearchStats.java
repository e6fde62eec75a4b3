/*
 * Holds the three incident-count maps of a search result, keyed by application, host and month.
 * Each map is set whole and returned as it was given, and stays null until it is set.
 */
package com.renvalor.ycrash.entity.search;

import java.util.Map;

/**
 * Incident counts of a search, per application, host and month.
 */
public class SearchStats {
	/**
	 * The setters store the given reference, so changes made through the caller's map show here
	 * too.
	 */
	private Map<String, Integer> appCountStats;
	private Map<String, Integer> hostCountStats;
	private Map<String, Integer> monthCountStats;

	public Map<String, Integer> getAppCountStats() {
		return appCountStats;
	}

	public void setAppCountStats(Map<String, Integer> appCountStats) {
		this.appCountStats = appCountStats;
	}

	public Map<String, Integer> getHostCountStats() {
		return hostCountStats;
	}

	public void setHostCountStats(Map<String, Integer> hostCountStats) {
		this.hostCountStats = hostCountStats;
	}

	public Map<String, Integer> getMonthCountStats() {
		return monthCountStats;
	}

	public void setMonthCountStats(Map<String, Integer> monthCountStats) {
		this.monthCountStats = monthCountStats;
	}
}
