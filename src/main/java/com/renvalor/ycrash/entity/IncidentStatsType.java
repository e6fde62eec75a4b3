package com.renvalor.ycrash.entity;

/**
 * The figure incidents are counted by in the search statistics.
 */
public enum IncidentStatsType {
	APP, HOST, MONTH
}
