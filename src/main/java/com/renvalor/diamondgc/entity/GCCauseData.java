package com.renvalor.diamondgc.entity;

import java.util.Calendar;

/** How often one GC cause occurred and how long its events took (seconds). */
public class GCCauseData {
    private Long count = 0L;
    private float totalTime;
    private float maxTime;
    private float avgTime;
    private Calendar lastCounted;

    public void incrementCount() {
        count++;
    }

    public void addEventTime(Float time) {
        if (time == null) {
            return;
        }
        totalTime += time;
        if (time > maxTime) {
            maxTime = time;
        }
    }

    public float computeAvgTime() {
        avgTime = count > 0 ? totalTime / count : 0;
        return avgTime;
    }

    /**
     * One event may show its cause on several lines; a cause line whose timestamp equals the last one counted is
     * the same event and is not counted again. Lines without a timestamp are always counted.
     */
    public boolean canAddThisEvent(GCEventCalendar when) {
        if (when == null || when.getWhen() == null) {
            return true;
        }
        if (lastCounted != null && lastCounted.getTimeInMillis() == when.getWhen().getTimeInMillis()) {
            return false;
        }
        lastCounted = when.getWhen();
        return true;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public float getTotalTime() {
        return totalTime;
    }

    public float getMaxTime() {
        return maxTime;
    }

    public float getAvgTime() {
        return avgTime;
    }
}
