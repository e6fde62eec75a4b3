package com.renvalor.ycrash.entity.search;

import com.renvalor.ycrash.entity.Incident;

import java.util.List;

/**
 * Incidents found by a search, most recent first, with their statistics.
 */
public class IncidentsSearchResult {
	private List<Incident> incidents;
	private SearchStats stats;

	public List<Incident> getIncidents() {
		return incidents;
	}

	public void setIncidents(List<Incident> incidents) {
		this.incidents = incidents;
	}

	public SearchStats getStats() {
		return stats;
	}

	public void setStats(SearchStats stats) {
		this.stats = stats;
	}
}
