/*
 * Accumulates figures for one G1 event kind: the count, total, minimum and maximum time with every
 * time kept, and the gaps between events. Unlike GCStats, the minimum and maximum update as each
 * time is added, and the average interval is kept current after every gap.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Count, times (seconds) and intervals (ms) of one kind of G1 event (young, mixed, remark, ...). */
public class GCSubTypeStats {
    private GCEventSubType gcEventSubType;
    private int count;
    private float totalTime;
    /**
     * The first addGCTime replaces this value; getMinTime reads it as 0 until then.
     */
    private float minTime = Float.MAX_VALUE;
    private float maxTime;
    private List<Float> gcTimes = new ArrayList<>();
    private Calendar lastGC;
    private long interval;
    private long totalGCInterval;
    private long validGCIntervalCount;

    public GCSubTypeStats() {
    }

    public GCSubTypeStats(GCEventSubType gcEventSubType) {
        this.gcEventSubType = gcEventSubType;
    }

    public void incrementCount() {
        count++;
    }

    /**
     * Does not touch count, which has its own incrementCount call. E.g. times 0.2 then 0.05 give a
     * total of 0.25, a min of 0.05 and a max of 0.2.
     */
    public void addGCTime(float time) {
        totalTime += time;
        gcTimes.add(time);
        if (time < minTime) {
            minTime = time;
        }
        if (time > maxTime) {
            maxTime = time;
        }
    }

    /**
     * A null time is ignored and lastGC stays. Calls at 1,000, 3,000 and 7,000 ms give 6,000 over
     * 2 gaps, so interval becomes 3,000; the long division drops any remainder, and a negative gap
     * is counted too.
     */
    public void addGCInterval(Calendar when) {
        if (when == null) {
            return;
        }
        if (lastGC != null) {
            totalGCInterval += when.getTimeInMillis() - lastGC.getTimeInMillis();
            validGCIntervalCount++;
            interval = totalGCInterval / validGCIntervalCount;
        }
        lastGC = when;
    }

    public GCEventSubType getGcEventSubType() { return gcEventSubType; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public float getTotalTime() { return totalTime; }
    public void setTotalTime(float totalTime) { this.totalTime = totalTime; }
    public float getMinTime() { return minTime == Float.MAX_VALUE ? 0 : minTime; }
    public float getRawMinTime() { return minTime; }
    public void setMinTime(float minTime) { this.minTime = minTime; }
    public float getMaxTime() { return maxTime; }
    public float getRawMaxTime() { return maxTime; }
    public void setMaxTime(float maxTime) { this.maxTime = maxTime; }
    public List<Float> getGcTimes() { return gcTimes; }
    public void setGcTimes(List<Float> gcTimes) { this.gcTimes = gcTimes; }
    public long getInterval() { return interval; }
    public void setInterval(long interval) { this.interval = interval; }
    public long getTotalGCInterval() { return totalGCInterval; }
    public void setTotalGCInterval(long totalGCInterval) { this.totalGCInterval = totalGCInterval; }
    public long getValidGCIntervalCount() { return validGCIntervalCount; }
    public void setValidGCIntervalCount(long validGCIntervalCount) { this.validGCIntervalCount = validGCIntervalCount; }
}
