/*
 * Carries the outcome of analysing one GC log, including the parsed log, full-GC statistics, heap
 * statistics, suggested solutions, file names, selected event lists, per-cause statistics and two
 * recommendation lists. The recommendation lists start empty and grow through the add methods,
 * which skip null or empty input, while the setters replace them outright. shedFat drops the
 * parsed log's event list once it is no longer needed.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.solution.DiamondSolutionProvider;

import java.util.ArrayList;
import java.util.List;

public class GCAnalysisResult {
	private GCLog gcLog;
	private ConsecutiveFullGCStats consecutiveFullGCStats;
	/**
	 * A Boolean wrapper, so it stays null until set, unlike the primitive isMemoryLeak.
	 */
	private Boolean isFrequentFullGC;
	private JVMHeapStats jvmHeapSize;
	private List<DiamondSolutionProvider.Solution> frequentFullGCSolution;
	private String orignalFileName;
	private String archivedfilePath;
	/**
	 * Primitive flag that defaults to false. Its setter unboxes a Boolean, so the argument must
	 * not be null.
	 */
	private boolean isMemoryLeak;	
	/**
	 * Null until set; these lists hold event references of their own, so they keep their events
	 * after shedFat.
	 */
	private List<GCEvent> realTimeHigherThanUserAndSystem;
	private List<GCEvent> sysTimeHigherThanUser;
	private List<GCCauseDisplayData> gcCauseStats;
	/**
	 * Both lists start empty so the add methods can append without a null check.
	 */
	private List<Recommendation> gcCauseRecommendations = new ArrayList<>();
	private List<Recommendation> jvmHeapSizeRecommendations = new ArrayList<>();

	/**
	 * Sets the log's event list to null so those events can be reclaimed. A null gcLog raises an
	 * exception that is swallowed, so the call is then a no-op. Call it only after all event-based
	 * data has been derived.
	 */
	public void shedFat() {
		try {
			gcLog.setGcEvents(null);
		} catch (Exception e) {
		}
	}

	/**
	 * Null or empty input returns early and leaves the list alone. Otherwise items are appended
	 * after existing ones, and duplicates are kept. If the setter installed null, addAll throws.
	 */
	public void addGCCauseRecommendations(final List<Recommendation> newRecommendations) {
		if (newRecommendations == null || newRecommendations.size() == 0) {
			return;
		}
		gcCauseRecommendations.addAll(newRecommendations);
	}

	/**
	 * Same rules as addGCCauseRecommendations, applied to the heap-size list.
	 */
	public void addJVMHeapSizeRecommendations(final List<Recommendation> newRecommendations) {
		if (newRecommendations == null || newRecommendations.size() == 0) {
			return;
		}
		jvmHeapSizeRecommendations.addAll(newRecommendations);
	}

	public List<DiamondSolutionProvider.Solution> getFrequentFullGCSolution() {
		return frequentFullGCSolution;
	}

	public void setFrequentFullGCSolution(List<DiamondSolutionProvider.Solution> frequentFullGCSolution) {
		this.frequentFullGCSolution = frequentFullGCSolution;
	}

	public GCLog getGcLog() {
		return gcLog;
	}

	public void setGcLog(GCLog gcLog) {
		this.gcLog = gcLog;
	}

	/**
	 * Reads the field named jvmHeapSize.
	 */
	public JVMHeapStats getJVMHeapStats() {
		return jvmHeapSize;
	}

	public void setJVMHeapStats(JVMHeapStats jvmHeapSize) {
		this.jvmHeapSize = jvmHeapSize;
	}

	public ConsecutiveFullGCStats getConsecutiveFullGCStats() {
		return consecutiveFullGCStats;
	}

	public void setConsecutiveFullGCStats(ConsecutiveFullGCStats consecutiveFullGCStats) {
		this.consecutiveFullGCStats = consecutiveFullGCStats;
	}

	public Boolean getIsFrequentFullGC() {
		return isFrequentFullGC;
	}

	public void setIsFrequentFullGC(Boolean isFrequentFullGC) {
		this.isFrequentFullGC = isFrequentFullGC;
	}

	public String getOrignalFileName() {
		return orignalFileName;
	}

	public void setOriginalFileName(String orignalFileName) {
		this.orignalFileName = orignalFileName;
	}

	public String getArchivedfilePath() {
		return archivedfilePath;
	}

	public void setArchivedfilePath(String archivedfilePath) {
		this.archivedfilePath = archivedfilePath;
	}

	public boolean isMemoryLeak() {
		return isMemoryLeak;
	}

	/**
	 * Unboxes the argument into the primitive field, so null throws NullPointerException.
	 */
	public void setIsMemoryLeak(Boolean analyze) {
		this.isMemoryLeak = analyze;
	}

	public List<GCEvent> getRealTimeHigherThanUserAndSystem() {
		return realTimeHigherThanUserAndSystem;
	}

	public void setRealTimeHigherThanUserAndSystem(List<GCEvent> realTimeHigherThanUserAndSystem) {
		this.realTimeHigherThanUserAndSystem = realTimeHigherThanUserAndSystem;
	}

	public List<GCEvent> getSysTimeHigherThanUser() {
		return sysTimeHigherThanUser;
	}
	
	public void setSysTimeHigherThanUser(List<GCEvent> sysTimeHigherThanUser) {
		this.sysTimeHigherThanUser = sysTimeHigherThanUser;
	}

	public List<GCCauseDisplayData> getGcCauseStats() {
		return gcCauseStats;
	}

	public void setGcCauseStats(List<GCCauseDisplayData> gcCauseStats) {
		this.gcCauseStats = gcCauseStats;
	}

	/**
	 * Returns the live list, so changes made by the caller show up in this result.
	 */
	public List<Recommendation> getGCCauseRecommendations() {
		return gcCauseRecommendations;
	}

	/**
	 * Replaces the list, and later add calls append to the new one. Passing null makes later
	 * non-empty adds throw.
	 */
	public void setGCCauseRecommendations(List<Recommendation> recommendations) {
		this.gcCauseRecommendations = recommendations;
	}

	public List<Recommendation> getJvmHeapSizeRecommendations() {
		return jvmHeapSizeRecommendations;
	}

	public void setJvmHeapSizeRecommendations(List<Recommendation> jvmHeapSizeRecommendations) {
		this.jvmHeapSizeRecommendations = jvmHeapSizeRecommendations;
	}
}
