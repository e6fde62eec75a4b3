/*
 * Carries the GC summary of an incident. The constructor fixes all the values, and the figures
 * stay as text.
 */
package com.renvalor.ycrash.entity.gc;

import java.util.List;

/**
 * The GC figures an incident report shows, taken from the stored GC analysis.
 */
public class YCrashGCResult {
	private String webReport;
	/**
	 * Throughput and pause times are strings, so any units or formatting come from the caller.
	 */
	private String throughput;
	private String avgPauseTime;
	private String maxPauseTime;
	/**
	 * Problem descriptions are kept as given, and the list is stored without copying.
	 */
	private List<String> problem;
	private String graphURL;

	public YCrashGCResult(String webReport, String throughput, String avgPauseTime, String maxPauseTime, List<String> problem, String graphURL) {
		this.webReport = webReport;
		this.throughput = throughput;
		this.avgPauseTime = avgPauseTime;
		this.maxPauseTime = maxPauseTime;
		this.problem = problem;
		this.graphURL = graphURL;
	}

	public String getThroughput() {
		return throughput;
	}

	public String getAvgPauseTime() {
		return avgPauseTime;
	}

	public String getMaxPauseTime() {
		return maxPauseTime;
	}

	public List<String> getProblem() {
		return problem;
	}
}
