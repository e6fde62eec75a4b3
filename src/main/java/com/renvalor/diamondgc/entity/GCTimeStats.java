/*
 * Holds summary figures for a set of GC times, built either all at once through the full
 * constructor or one time at a time with addGCTime. addGCTime keeps the total, average, minimum
 * and maximum current but never the standard deviation, which only the constructor sets;
 * avgInterval and gcPhase are set separately.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;

/** Total/avg/std dev/min/max (seconds) of a set of GC times, optionally of one phase, with the average interval between them. */
public class GCTimeStats {
    private float totalTime;
    private float avgTime;
    private float stdDevTime;
    private float minTime;
    private float maxTime;
    private List<Float> gcTimes;
    private int count;
    private float avgInterval;
    private GCPhase gcPhase;

    public GCTimeStats() {
    }

    public GCTimeStats(float totalTime, float avgTime, float stdDevTime, float minTime, float maxTime, List<Float> gcTimes, int count) {
        this.totalTime = totalTime;
        this.avgTime = avgTime;
        this.stdDevTime = stdDevTime;
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.gcTimes = gcTimes;
        this.count = count;
    }

    /** Accumulates one time (null is skipped); the figures are worked out afterwards from getGcTimes(). */
    public void addGCTime(Float time) {
        if (time == null) {
            return;
        }
        // The no-argument constructor leaves the list null, so it is created on the first add.
        if (gcTimes == null) {
            gcTimes = new ArrayList<>();
        }
        gcTimes.add(time);
        count++;
        totalTime += time;
        avgTime = totalTime / count;
        // The first time sets the minimum outright, because minTime starts at 0 and Math.min would
        // keep 0. E.g. 0.3 then 0.1 give a min of 0.1, a max of 0.3 and an average of 0.2.
        minTime = count == 1 ? time : Math.min(minTime, time);
        maxTime = Math.max(maxTime, time);
    }

    public float getTotalTime() {
        return totalTime;
    }

    public float getAvgTime() {
        return avgTime;
    }

    public float getStdDevTime() {
        return stdDevTime;
    }

    public float getMinTime() {
        return minTime;
    }

    public float getMaxTime() {
        return maxTime;
    }

    public List<Float> getGcTimes() {
        return gcTimes;
    }

    public int getCount() {
        return count;
    }

    public float getAvgInterval() {
        return avgInterval;
    }

    public void setAvgInterval(float avgInterval) {
        this.avgInterval = avgInterval;
    }

    public GCPhase getGCPhase() {
        return gcPhase;
    }

    public void setGCPhase(GCPhase gcPhase) {
        this.gcPhase = gcPhase;
    }
}
