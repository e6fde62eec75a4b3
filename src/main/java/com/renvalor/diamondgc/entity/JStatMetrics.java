/*
 * Holds one set of jstat -gc totals and derives the overall GC count and time from them;
 * firstTimestamp is written but never read here.
 */
package com.renvalor.diamondgc.entity;

/** Totals read from jstat -gc columns: YGC/YGCT, FGC/FGCT, GCT, and the Timestamp column (seconds). */
public class JStatMetrics {
    private float timestamp;
    private Float firstTimestamp;
    /**
     * Boxed so that null can mean the GCT column was absent, which makes computeTotalGCTime fall
     * back to the young and full sums.
     */
    private Float gcTime;
    private int youngGCCount;
    private int fullGCCount;
    private float totalYoungGCTime;
    private float totalFullGCTime;

    /**
     * E.g. YGC 12 and FGC 3 give 15.
     */
    public int computeTotalGCCount() {
        return youngGCCount + fullGCCount;
    }

    /** GCT when jstat gave it, else YGCT + FGCT. */
    public float computeTotalGCTime() {
        // With GCT null, a YGCT of 1.5 and an FGCT of 0.75 give 2.25; a GCT of 2.3 is returned as
        // it is, even where it differs from that sum.
        return gcTime != null ? gcTime : totalYoungGCTime + totalFullGCTime;
    }

    public float getTimestamp() { return timestamp; }
    public void setTimestamp(float timestamp) { this.timestamp = timestamp; }
    public void setFirstTimestamp(Float firstTimestamp) { this.firstTimestamp = firstTimestamp; }
    public void setGCTime(Float gcTime) { this.gcTime = gcTime; }
    public int getYoungGCCount() { return youngGCCount; }
    public void setYoungGCCount(int count) { this.youngGCCount = count; }
    public int getFullGCCount() { return fullGCCount; }
    public void setFullGCCount(int count) { this.fullGCCount = count; }
    public float getTotalYoungGCTime() { return totalYoungGCTime; }
    public void setTotalYoungGCTime(float time) { this.totalYoungGCTime = time; }
    public float getTotalFullGCTime() { return totalFullGCTime; }
    public void setTotalFullGCTime(float time) { this.totalFullGCTime = time; }
}
