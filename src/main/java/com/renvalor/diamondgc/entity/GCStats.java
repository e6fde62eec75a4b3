/*
 * Accumulates per-collection figures as events are fed in: each add or increment call updates one
 * of three parallel sets (all, young, full), and the caller picks which sets an event feeds.
 * Counts, times and reclaimed sizes only grow through their own calls, while averages, minimums
 * and maximums are never computed here and must be set from outside. The interval methods depend
 * on call order, since each one measures from the previous call's time.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * GC counts, times (seconds), reclaimed bytes and intervals (ms between consecutive GCs) for all, young and full
 * collections. The minimum starts at a sentinel (getRaw...MinTime) and reads as 0 while no GC was counted.
 */
public class GCStats {
    /**
     * Float.MAX_VALUE is above any real time, so the first Math.min a caller takes against a real
     * time replaces it.
     */
    private static final float NO_MIN = Float.MAX_VALUE;

    private int gcCount, youngGCCount, fullGCCount;
    private float gcCumulativeTime, youngGCCumulativeTime, fullGCCumulativeTime;
    private float gcAvgTime, youngGCAvgTime, fullGCAvgTime;
    private float gcMinTime = NO_MIN, youngGCMinTime = NO_MIN, fullGCMinTime = NO_MIN;
    private float gcMaxTime, youngGCMaxTime, fullGCMaxTime;
    /**
     * Each added time is appended in arrival order, duplicates included.
     */
    private List<Float> gcTimes = new ArrayList<>(), youngGCTimes = new ArrayList<>(), fullGCTimes = new ArrayList<>();
    private long totalGCInterval, totalYoungGCInterval, totalFullGCInterval;
    private long validGCIntervalCount, validYoungGCIntervalCount, validFullGCIntervalCount;
    private Calendar lastGC, lastYoungGC, lastFullGC;
    /**
     * Boxed totals start at 0L, so += never unboxes a null.
     */
    private Long totalReclaimedSize = 0L, youngGCReclaimedSize = 0L, fullGCReclaimedSize = 0L;
    private GCTimeStats pauseGCTimeStats;
    private GCTimeStats concurrentGCTimeStats;
    private List<GCEvent> longPauses;
    private List<GCDurationGroup> gcDurationGroups = new ArrayList<>();
    private Boolean isPauseGCDurationGraph = Boolean.FALSE;
    private boolean isPauseGCDurationSummary;

    /**
     * -1 marks "no gap": either there was no earlier GC or the new one has no time. A gap that
     * comes out negative, because a later call carries an earlier time, is dropped by the same >=
     * 0 test.
     */
    private static long interval(Calendar previous, Calendar when) {
        return (previous == null || when == null) ? -1 : when.getTimeInMillis() - previous.getTimeInMillis();
    }

    /**
     * The first timed call only records the time; from the second call on, each gap is summed and
     * counted. E.g. calls at 10,000, 12,500 and 16,000 ms give a total of 6,000 over 2 gaps. A
     * null time leaves lastGC where it was, so the next gap spans it.
     */
    public void addGCInterval(Calendar when) {
        long gap = interval(lastGC, when);
        if (gap >= 0) {
            totalGCInterval += gap;
            validGCIntervalCount++;
        }
        if (when != null) {
            lastGC = when;
        }
    }

    /**
     * Same as addGCInterval but on the young-only chain, so gaps are measured between young
     * collections only.
     */
    public void addYoungGCInterval(Calendar when) {
        long gap = interval(lastYoungGC, when);
        if (gap >= 0) {
            totalYoungGCInterval += gap;
            validYoungGCIntervalCount++;
        }
        if (when != null) {
            lastYoungGC = when;
        }
    }

    /**
     * Same again on the full-only chain; a young GC in between does not shorten the gap.
     */
    public void addFullGCInterval(Calendar when) {
        long gap = interval(lastFullGC, when);
        if (gap >= 0) {
            totalFullGCInterval += gap;
            validFullGCIntervalCount++;
        }
        if (when != null) {
            lastFullGC = when;
        }
    }

    /**
     * Adds to the sum and list only; gcCount is a separate call, so the count and the list size
     * agree only if callers pair the two calls.
     */
    public void addTimeSpentInGC(float time) {
        gcCumulativeTime += time;
        gcTimes.add(time);
    }

    public void addTimeSpentInYoungGC(float time) {
        youngGCCumulativeTime += time;
        youngGCTimes.add(time);
    }

    public void addTimeSpentInFullGC(float time) {
        fullGCCumulativeTime += time;
        fullGCTimes.add(time);
    }

    /**
     * A null size counts as 0.
     */
    public void addTotalReclaimedSize(Long size) {
        totalReclaimedSize += size == null ? 0 : size;
    }

    public void addYoungGCReclaimedSize(Long size) {
        youngGCReclaimedSize += size == null ? 0 : size;
    }

    public void addFullGCReclaimedSize(Long size) {
        fullGCReclaimedSize += size == null ? 0 : size;
    }

    public void incrementGCCount() {
        gcCount++;
    }

    public void incrementYoungGCCount() {
        youngGCCount++;
    }

    public void incrementFullGCCount() {
        fullGCCount++;
    }

    public int getGcCount() { return gcCount; }
    public void setGcCount(int gcCount) { this.gcCount = gcCount; }
    public int getYoungGCCount() { return youngGCCount; }
    public void setYoungGCCount(int youngGCCount) { this.youngGCCount = youngGCCount; }
    public int getFullGCCount() { return fullGCCount; }
    public void setFullGCCount(int fullGCCount) { this.fullGCCount = fullGCCount; }

    public float getGcCumulativeTime() { return gcCumulativeTime; }
    public void setGcCumulativeTime(float time) { this.gcCumulativeTime = time; }
    public float getYoungGCCumulativeTime() { return youngGCCumulativeTime; }
    public void setYoungGCCumulativeTime(float time) { this.youngGCCumulativeTime = time; }
    public float getFullGCCumulativeTime() { return fullGCCumulativeTime; }
    public void setFullGCCumulativeTime(float time) { this.fullGCCumulativeTime = time; }

    public float getGcAvgTime() { return gcAvgTime; }
    public void setGcAvgTime(float time) { this.gcAvgTime = time; }
    public float getYoungGCAvgTime() { return youngGCAvgTime; }
    public void setYoungGCAvgTime(float time) { this.youngGCAvgTime = time; }
    public float getFullGCAvgTime() { return fullGCAvgTime; }
    public void setFullGCAvgTime(float time) { this.fullGCAvgTime = time; }

    public float getGCMinTime() { return gcMinTime == NO_MIN ? 0 : gcMinTime; }
    public float getRawGCMinTime() { return gcMinTime; }
    public void setGCMinTime(float time) { this.gcMinTime = time; }
    public float getGCMaxTime() { return gcMaxTime; }
    public float getRawGCMaxTime() { return gcMaxTime; }
    public void setGCMaxTime(float time) { this.gcMaxTime = time; }

    public float getYoungGCMinTime() { return youngGCMinTime == NO_MIN ? 0 : youngGCMinTime; }
    public float getRawYoungGCMinTime() { return youngGCMinTime; }
    public void setYoungGCMinTime(float time) { this.youngGCMinTime = time; }
    public float getYoungGCMaxTime() { return youngGCMaxTime; }
    public float getRawYoungGCMaxTime() { return youngGCMaxTime; }
    public void setYoungGCMaxTime(float time) { this.youngGCMaxTime = time; }
    /**
     * 80% of whatever setYoungGCMaxTime last stored, e.g. 0.5 s gives 0.4 s; before any set it is
     * 0.
     */
    public float getYoungGCMaxTime80Percent() { return youngGCMaxTime * 0.8f; }

    public float getFullGCMinTime() { return fullGCMinTime == NO_MIN ? 0 : fullGCMinTime; }
    public float getRawFullGCMinTime() { return fullGCMinTime; }
    public void setFullGCMinTime(float time) { this.fullGCMinTime = time; }
    public float getFullGCMaxTime() { return fullGCMaxTime; }
    public float getRawFullGCMaxTime() { return fullGCMaxTime; }
    public void setFullGCMaxTime(float time) { this.fullGCMaxTime = time; }

    public List<Float> getGCTimes() { return gcTimes; }
    public List<Float> getYoungGCTimes() { return youngGCTimes; }
    public List<Float> getFullGCTimes() { return fullGCTimes; }

    public long getTotalGCInterval() { return totalGCInterval; }
    public void setTotalGCInterval(long interval) { this.totalGCInterval = interval; }
    public long getTotalYoungGCInterval() { return totalYoungGCInterval; }
    public void setTotalYoungGCInterval(long interval) { this.totalYoungGCInterval = interval; }
    public long getTotalFullGCInterval() { return totalFullGCInterval; }
    public void setTotalFullGCInterval(long interval) { this.totalFullGCInterval = interval; }
    /**
     * Divide the matching total interval by this count for an average gap; it stays 0 until two
     * timed calls arrive, so check it before dividing.
     */
    public long getValidGCIntervalCount() { return validGCIntervalCount; }
    public long getValidYoungGCIntervalCount() { return validYoungGCIntervalCount; }
    public long getValidFullGCIntervalCount() { return validFullGCIntervalCount; }

    public Long getTotalReclaimedSize() { return totalReclaimedSize; }
    public Long getYoungGCReclaimedSize() { return youngGCReclaimedSize; }
    public Long getFullGCReclaimedSize() { return fullGCReclaimedSize; }

    public GCTimeStats getPauseGCTimeStats() { return pauseGCTimeStats; }
    public void setPauseGCTimeStats(GCTimeStats stats) { this.pauseGCTimeStats = stats; }
    public GCTimeStats getConcurrentGCTimeStats() { return concurrentGCTimeStats; }
    public void setConcurrentGCTimeStats(GCTimeStats stats) { this.concurrentGCTimeStats = stats; }

    public List<GCEvent> getLongPauses() { return longPauses; }
    public void setLongPauses(List<GCEvent> longPauses) { this.longPauses = longPauses; }

    public List<GCDurationGroup> getGcDurationGroups() { return gcDurationGroups; }
    /**
     * A null list is replaced by an empty one, so getGcDurationGroups never returns null.
     */
    public void setGcDurationGroups(List<GCDurationGroup> groups) { this.gcDurationGroups = groups != null ? groups : new ArrayList<>(); }

    /**
     * Boxed, and the setter accepts null, so this can return null despite the FALSE default.
     */
    public Boolean isPauseGCDurationGraph() { return isPauseGCDurationGraph; }
    public void setPauseGCDurationGraph(Boolean value) { this.isPauseGCDurationGraph = value; }
    public boolean isPauseGCDurationSummary() { return isPauseGCDurationSummary; }
    public void setPauseGCDurationSummary(boolean value) { this.isPauseGCDurationSummary = value; }
}
