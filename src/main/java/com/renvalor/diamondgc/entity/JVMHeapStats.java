/*
 * Holds heap figures for one analysis: current and peak sizes per generation, overall totals, a
 * GCStats object and optional per-subtype, per-phase and per-event timing maps. The eleven size
 * values that build takes form the object's identity, since equals compares only those. build sets
 * them in one call, and factoryObjectString prints Java source that calls build with the same
 * eleven values and then asserts the GC timings. All other members are plain get/set pairs for
 * values filled in by other code.
 */
package com.renvalor.diamondgc.entity;

import java.util.Map;

public class JVMHeapStats {

	/**
	 * Size fields start at 0 rather than null, so a getter returns null only if a setter or build
	 * stored one.
	 */
	private Long youngGenSize = new Long(0);
	private Long oldGenSize = new Long(0);
	private Long permGenSize = new Long(0);
	private Long humongousGenSize = new Long(0);
	private Long metaSpaceSize = new Long(0);
	private Long overallSize = new Long(0);

	/**
	 * Peak counterparts of the size fields above; they also default to 0 and are never derived
	 * from the current sizes in this class.
	 */
	private Long peakYoungGenSize = new Long(0);
	private Long peakOldGenSize = new Long(0);
	private Long peakHumongousGenSize = new Long(0);
	private Long peakPermGenSize = new Long(0);
	private Long peakMetaSpaceSize = new Long(0);
	private Long peakOverallSize = new Long(0);
	
	/**
	 * Running totals that build does not take; only totalCreatedObjectsSize appears in toString,
	 * equals and the generated source.
	 */
	private Long totalCreatedObjectsSize = new Long(0);
	private Long totalPromotedObjectsSize = new Long(0);

	/**
	 * Starts as an empty GCStats, so getGCStats is non-null until setGCStats(null) is called;
	 * factoryObjectString reads it without a null check.
	 */
	private GCStats gcStats = new GCStats();
	/**
	 * The maps and the two stats objects below stay null until set, so callers must null-check
	 * them.
	 */
	private Map<GCEventSubType, GCSubTypeStats> gcSubTypesStats;
	private GCSubTypeStats totalGCSubTypeStats;
	
	/**
	 * Because of the wildcard key type, code holding this map through getPhasesStats cannot put
	 * entries into it (except a null key); only setPhasesStats replaces it.
	 */
	private Map<? extends GCPhase, GCTimeStats> phasesStats;
	private Map<String, GCTimeStats> androidEventsStats;
	private GCTimeStats allocationStallStats;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Lists only the current and peak sizes for young, old, perm, metaspace and overall plus
		// the created total; humongous sizes, the promoted total and the GC data are not printed.
		sb.append("youngGenSize: " + youngGenSize);
		sb.append(", " + "oldGenSize: " + oldGenSize);
		sb.append(", " + "permGenSize: " + permGenSize);
		sb.append(", " + "metaSpaceSize: " + metaSpaceSize);
		sb.append(", " + "overallSize: " + overallSize);
		sb.append(", " + "peakYoungGenSize: " + peakYoungGenSize);
		sb.append(", " + "peakOldGenSize: " + peakOldGenSize);
		sb.append(", " + "peakPermGenSize: " + peakPermGenSize);
		sb.append(", " + "peakMetaSpaceSize: " + peakMetaSpaceSize);
		sb.append(", " + "peakOverallSize: " + peakOverallSize);
		sb.append(", " + "totalCreatedObjectsSize: " + totalCreatedObjectsSize);
		return sb.toString();
	}
	
	/**
	 * Returns Java source for a test expectation: a build call with the eleven sizes in build's
	 * parameter order, then three assertion calls on "result.getJVMHeapStats().getGCStats()", so
	 * the pasted code needs a variable named result in scope.
	 */
	public String factoryObjectString() {
		StringBuilder sb = new StringBuilder();
		// Each size is written after a "(long)" cast so the literal is boxed into build's Long
		// parameter; a young size of 10 prints as "build((long)10".
		sb.append("JVMHeapStats expectedHeapStats = JVMHeapStats.build((long)" + youngGenSize);
		sb.append(", " + "(long)" + oldGenSize);
		sb.append(", " + "(long)" + permGenSize);
		sb.append(", " + "(long)" + metaSpaceSize);
		sb.append(", " + "(long)" + overallSize);
		sb.append(", " + "(long)" + peakYoungGenSize);
		sb.append(", " + "(long)" + peakOldGenSize);
		sb.append(", " + "(long)" + peakPermGenSize);
		sb.append(", " + "(long)" + peakMetaSpaceSize);
		sb.append(", " + "(long)" + peakOverallSize);
		// The created total is instead emitted as a Long built from a quoted string, for example
		// new Long("123").
		sb.append(", " + "new Long(\"" + totalCreatedObjectsSize + "\")");
		sb.append(");\n");
		sb.append("GCStats actualGCStats = result.getJVMHeapStats().getGCStats();\n");
		// Each assertion line passes cumulative, average, min and max times as float casts
		// followed by the count, for all GCs, full GCs and young GCs in turn.
		sb.append("doAssertGCMetrics(actualGCStats, (float)" + gcStats.getGcCumulativeTime() + ", (float)" + gcStats.getGcAvgTime() + ", (float)" + gcStats.getGCMinTime() + ", (float)" + gcStats.getGCMaxTime() + ", "	+ gcStats.getGcCount() + ");\n");
		sb.append("doAssertFullGCMetrics(actualGCStats, (float)" + gcStats.getFullGCCumulativeTime() + ", (float)" + gcStats.getFullGCAvgTime() + ", (float)" + gcStats.getFullGCMinTime() + ", (float)" + gcStats.getFullGCMaxTime() + ", "	+ gcStats.getFullGCCount() + ");\n");
		sb.append("doAssertYoungGCMetrics(actualGCStats, (float)" + gcStats.getYoungGCCumulativeTime() + ", (float)" + gcStats.getYoungGCAvgTime() + ", (float)" + gcStats.getYoungGCMinTime() + ", (float)" + gcStats.getYoungGCMaxTime() + ", "	+ gcStats.getYoungGCCount());
		sb.append(");\n");
		return sb.toString();
	}

	/**
	 * Compares only the eleven size fields that build sets; two objects that differ only in
	 * humongous sizes, promoted total, GC stats or maps are equal. Every field of the argument
	 * must be non-null, and the argument is cast directly to JVMHeapStats.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return Boolean.FALSE;
		}

		JVMHeapStats objClient = (JVMHeapStats) obj;

		return (objClient.youngGenSize.equals(this.youngGenSize) && objClient.oldGenSize.equals(this.oldGenSize)
				&& objClient.permGenSize.equals(this.permGenSize) && objClient.metaSpaceSize.equals(this.metaSpaceSize)
				&& objClient.overallSize.equals(this.overallSize) && objClient.peakYoungGenSize.equals(this.peakYoungGenSize)
				&& objClient.peakOldGenSize.equals(this.peakOldGenSize) && objClient.peakPermGenSize.equals(this.peakPermGenSize)
				&& objClient.peakMetaSpaceSize.equals(this.peakMetaSpaceSize) && objClient.peakOverallSize.equals(this.peakOverallSize)
				&& objClient.totalCreatedObjectsSize.equals(this.totalCreatedObjectsSize));
	}

	/**
	 * Creates an instance and overwrites the eleven size fields with the given values, null
	 * included; humongous sizes and the promoted total keep their default of 0.
	 */
	public static JVMHeapStats build(Long youngGenSize, Long oldGenSize, Long permGenSize, Long metaSpaceSize,
			Long overallSize, Long peakYoungGenSize, Long peakOldGenSize, Long peakPermGenSize,
			Long peakMetaSpaceSize, Long peakOverallSize, Long totalCreatedObjectsSize) {
		JVMHeapStats heapStats = new JVMHeapStats();
		heapStats.youngGenSize = youngGenSize;
		heapStats.oldGenSize = oldGenSize;
		heapStats.permGenSize = permGenSize;
		heapStats.metaSpaceSize = metaSpaceSize;
		heapStats.overallSize = overallSize;	
		heapStats.peakYoungGenSize = peakYoungGenSize;
		heapStats.peakOldGenSize = peakOldGenSize;
		heapStats.peakPermGenSize = peakPermGenSize;
		heapStats.peakMetaSpaceSize = peakMetaSpaceSize;
		heapStats.peakOverallSize = peakOverallSize;
		heapStats.totalCreatedObjectsSize = totalCreatedObjectsSize;
		return heapStats;
	}

	public Long getYoungGenSize() {
		return youngGenSize;
	}

	public void setYoungGenSize(Long youngGenSize) {
		this.youngGenSize = youngGenSize;
	}

	public Long getOldGenSize() {
		return oldGenSize;
	}

	public void setOldGenSize(Long oldGenSize) {
		this.oldGenSize = oldGenSize;
	}

	public Long getPermGenSize() {
		return permGenSize;
	}

	public void setPermGenSize(Long permGenSize) {
		this.permGenSize = permGenSize;
	}

	public Long getMetaSpaceSize() {
		return metaSpaceSize;
	}

	public void setMetaSpaceSize(Long metaSpaceSize) {
		this.metaSpaceSize = metaSpaceSize;
	}	

	public Long getOverallSize() {
		return overallSize;
	}

	public void setOverallSize(Long overallSize) {
		this.overallSize = overallSize;
	}

	public Long getPeakYoungGenSize() {
		return peakYoungGenSize;
	}

	public void setPeakYoungGenSize(Long peakYoungGenSize) {
		this.peakYoungGenSize = peakYoungGenSize;
	}

	public Long getPeakOldGenSize() {
		return peakOldGenSize;
	}

	public void setPeakOldGenSize(Long peakOldGenSize) {
		this.peakOldGenSize = peakOldGenSize;
	}

	public Long getPeakPermGenSize() {
		return peakPermGenSize;
	}

	public void setPeakPermGenSize(Long peakPermGenSize) {
		this.peakPermGenSize = peakPermGenSize;
	}	

	public Long getPeakMetaSpaceSize() {
		return peakMetaSpaceSize;
	}

	public void setPeakMetaSpaceSize(Long peakMetaSpaceSize) {
		this.peakMetaSpaceSize = peakMetaSpaceSize;
	}

	public Long getPeakOverallSize() {
		return peakOverallSize;
	}

	public void setPeakOverallSize(Long peakOverallSize) {
		this.peakOverallSize = peakOverallSize;
	}

	public Long getTotalCreatedObjectsSize() {
		return totalCreatedObjectsSize;
	}

	public void setTotalCreatedObjectsSize(Long totalCreatedObjectsSize) {
		this.totalCreatedObjectsSize = totalCreatedObjectsSize;
	}

	public GCStats getGCStats() {
		return gcStats;
	}

	public void setGCStats(GCStats gcStats) {
		this.gcStats = gcStats;
	}

	public Long getTotalPromotedObjectsSize() {
		return totalPromotedObjectsSize;
	}

	public void setTotalPromotedObjectsSize(Long totalPromotedObjectsSize) {
		this.totalPromotedObjectsSize = totalPromotedObjectsSize;
	}
	
	public Map<GCEventSubType, GCSubTypeStats> getGcSubTypesStats() {
		return gcSubTypesStats;
	}

	public void setGcSubTypesStats(Map<GCEventSubType, GCSubTypeStats> gcSubTypesStats) {
		this.gcSubTypesStats = gcSubTypesStats;
	}

	public GCSubTypeStats getTotalGCSubTypeStats() {
		return totalGCSubTypeStats;
	}

	public void setTotalGCSubTypeStats(GCSubTypeStats totalGCSubTypeStats) {
		this.totalGCSubTypeStats = totalGCSubTypeStats;
	}
	
	public Map<String, GCTimeStats> getAndroidEventsStats() {
		return androidEventsStats;
	}

	public void setAndroidEventsStats(Map<String, GCTimeStats> androidEventsStats) {
		this.androidEventsStats = androidEventsStats;
	}

	public Long getHumongousGenSize() {
		return humongousGenSize;
	}

	public void setHumongousGenSize(Long humongousGenSize) {
		this.humongousGenSize = humongousGenSize;
	}

	public Long getPeakHumongousGenSize() {
		return peakHumongousGenSize;
	}

	public void setPeakHumongousGenSize(Long peakHumongousGenSize) {
		this.peakHumongousGenSize = peakHumongousGenSize;
	}

	public Map<? extends GCPhase, GCTimeStats> getPhasesStats() {
		return phasesStats;
	}

	public void setPhasesStats(Map<? extends GCPhase, GCTimeStats> phasesStats) {
		this.phasesStats = phasesStats;
	}

	public GCTimeStats getAllocationStallStats() {
		return allocationStallStats;
	}

	public void setAllocationStallStats(GCTimeStats allocationStallStats) {
		this.allocationStallStats = allocationStallStats;
	}


}
