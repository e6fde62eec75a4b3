package com.renvalor.diamondgc.entity;

/** An event with only a time and a duration (e.g. a ZGC allocation stall); base of GCEvent. */
public class SimpleEvent {
    protected GCTime gcTime;
    protected GCEventCalendar gcEventWhen;

    public SimpleEvent() {
    }

    public SimpleEvent(GCEventCalendar gcEventWhen, GCTime gcTime) {
        this.gcEventWhen = gcEventWhen;
        this.gcTime = gcTime;
    }

    public GCEventCalendar getGcEventWhen() {
        return gcEventWhen;
    }

    public GCTime getGCTime() {
        return gcTime;
    }

    public void setGCTime(GCTime gcTime) {
        this.gcTime = gcTime;
    }
}
