package com.renvalor.diamondgc.entity;

import java.util.Calendar;

/**
 * Pairs one GC duration with the calendar time it happened; both are fixed at construction.
 */
public class GCTimeGCWhen {
    private GCTime gcTime;
    private Calendar gcWhen;

    public GCTimeGCWhen(GCTime gcTime, Calendar gcWhen) {
        this.gcTime = gcTime;
        this.gcWhen = gcWhen;
    }

    public GCTime getGcTime() {
        return gcTime;
    }

    public Calendar getGcWhen() {
        return gcWhen;
    }
}
