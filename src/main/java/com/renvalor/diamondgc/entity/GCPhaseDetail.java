package com.renvalor.diamondgc.entity;

/** One phase of a multi-phase collection (CMS, G1 marking cycle, Shenandoah, ZGC): its time, start and heap sizes. */
public class GCPhaseDetail {
    private GCEventCalendar when;
    private GCTime gcTime;
    private EventHeapSize overallSize;
    private EventHeapSize oldGenSize;

    public GCPhaseDetail() {
    }

    public GCPhaseDetail(GCTime gcTime) {
        this.gcTime = gcTime;
    }

    public GCPhaseDetail(GCEventCalendar when, GCTime gcTime) {
        this.when = when;
        this.gcTime = gcTime;
    }

    public GCPhaseDetail(GCEventCalendar when, GCTime gcTime, EventHeapSize overallSize) {
        this(when, gcTime);
        this.overallSize = overallSize;
    }

    /** Merges a repeat of the same phase: times add up, the first start stays, the sizes end at the later phase's end. */
    public void add(GCPhaseDetail other) {
        if (other == null) {
            return;
        }
        if (when == null) {
            when = other.when;
        }
        if (other.gcTime != null) {
            // The sum goes into a new GCTime, so a time that an event or another detail holds is not changed.
            GCTime sum = new GCTime();
            sum.addGCTime(gcTime);
            sum.addGCTime(other.gcTime);
            gcTime = sum;
        }
        overallSize = merge(overallSize, other.overallSize);
        oldGenSize = merge(oldGenSize, other.oldGenSize);
    }

    private static EventHeapSize merge(EventHeapSize first, EventHeapSize second) {
        if (first == null || second == null) {
            return first != null ? first : second;
        }
        return new EventHeapSize(first.getStartHeapSize() != null ? first.getStartHeapSize() : second.getStartHeapSize(),
                second.getEndHeapSize() != null ? second.getEndHeapSize() : first.getEndHeapSize(),
                second.getAllocatedSize() != null ? second.getAllocatedSize() : first.getAllocatedSize());
    }

    public static GCPhaseDetail mapGCPhaseDetail(GCEvent event) {
        if (event == null) {
            return null;
        }
        GCPhaseDetail detail = new GCPhaseDetail(event.getGcEventWhen(), event.getGcTime(), event.getOverallSize());
        detail.setOldGenSize(event.getOldGenSize());
        return detail;
    }

    public static GCEvent mapGCEvent(GCPhaseDetail detail) {
        GCEvent event = new GCEvent();
        event.setWhen(detail.getWhen());
        event.setGcTime(detail.getGcTime());
        event.setOverallSize(detail.getOverallSize());
        event.setOldGenSize(detail.oldGenSize);
        return event;
    }

    public GCEventCalendar getWhen() {
        return when;
    }

    public void setWhen(GCEventCalendar when) {
        this.when = when;
    }

    public GCTime getGcTime() {
        return gcTime;
    }

    public void setGcTime(GCTime gcTime) {
        this.gcTime = gcTime;
    }

    public EventHeapSize getOverallSize() {
        return overallSize;
    }

    public void setOverallSize(EventHeapSize overallSize) {
        this.overallSize = overallSize;
    }

    public EventHeapSize getOldGenSize() {
        return oldGenSize;
    }

    public void setOldGenSize(EventHeapSize oldGenSize) {
        this.oldGenSize = oldGenSize;
    }
}
