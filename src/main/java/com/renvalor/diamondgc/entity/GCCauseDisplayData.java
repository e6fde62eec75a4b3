/*
 * Holds one row of GC-cause statistics for display: the cause as an enum and as a string label, a
 * description, an occurrence count, average, maximum and total times as preformatted strings, and
 * a percentage. The full constructor fills every field. The short one leaves the time strings null
 * and the percentage at 0.
 */
package com.renvalor.diamondgc.entity;

public class GCCauseDisplayData {
	/**
	 * Kept alongside the string label gcCauseType. The two are set separately, and nothing here
	 * keeps them consistent.
	 */
	private GCCauseType oGCCauseType;
	private String gcCauseType;
	private String description;
	private Long count;
	/**
	 * Times are stored already formatted as text, so no arithmetic or sorting on them happens
	 * here.
	 */
	private String avgTime;
	private String maxTime;
	private String totalTime;
	/**
	 * A primitive float, so it reads 0.0 rather than null when the short constructor is used.
	 */
	private float percentage;

	/**
	 * Leaves out oGCCauseType, so two rows that differ only in their enum print the same.
	 */
	@Override
	public String toString() {
		return "GCCauseDisplayData [gcCauseType=" + gcCauseType + ", description=" + description + ", count=" + count
				+ ", avgTime=" + avgTime + ", maxTime=" + maxTime + ", totalTime=" + totalTime + ", percentage="
				+ percentage + "]";
	}

	public GCCauseDisplayData(GCCauseType oGCCauseType, String gcCauseType, String description, Long count, String avgTime, String maxTime, String totalTime,
			float percentage) {
		super();
		this.oGCCauseType = oGCCauseType;
		this.gcCauseType = gcCauseType;
		this.description = description;
		this.count = count;
		this.avgTime = avgTime;
		this.maxTime = maxTime;
		this.totalTime = totalTime;
		this.percentage = percentage;
	}

	/**
	 * For rows that have only a count: avgTime, maxTime and totalTime stay null and percentage
	 * stays 0.0 until their setters are called.
	 */
	public GCCauseDisplayData(GCCauseType oGCCauseType, String gcCauseType, String description, Long count) {
		super();
		this.oGCCauseType = oGCCauseType;
		this.gcCauseType = gcCauseType;
		this.description = description;
		this.count = count;
	}

	public String getGcCauseType() {
		return gcCauseType;
	}

	public void setGcCauseType(String gcCauseType) {
		this.gcCauseType = gcCauseType;
	}

	public Long getCount() {
		return count;
	}

	public void setCount(Long count) {
		this.count = count;
	}

	public String getAvgTime() {
		return avgTime;
	}

	public void setAvgTime(String avgTime) {
		this.avgTime = avgTime;
	}

	public String getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(String maxTime) {
		this.maxTime = maxTime;
	}

	public String getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(String totalTime) {
		this.totalTime = totalTime;
	}

	public float getPercentage() {
		return percentage;
	}

	public void setPercentage(float percentage) {
		this.percentage = percentage;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public GCCauseType getoGCCauseType() {
		return oGCCauseType;
	}

	public void setoGCCauseType(GCCauseType oGCCauseType) {
		this.oGCCauseType = oGCCauseType;
	}
}
