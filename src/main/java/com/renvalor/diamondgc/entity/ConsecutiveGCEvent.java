/*
 * Records the first event of a run, a snapshot of the run's events and a separately passed count.
 * The count is not derived from the list, so the caller must pass matching values.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;

/** One run of back-to-back full GCs; the events are copied, as the analyzer reuses its list. */
public class ConsecutiveGCEvent {
    private GCEvent startEvent;
    private List<GCEvent> consecutiveFullGCEvents;
    private int consecutiveOccuranceCount;

    public ConsecutiveGCEvent(GCEvent startEvent, List<GCEvent> consecutiveFullGCEvents, int consecutiveOccuranceCount) {
        this.startEvent = startEvent;
        // Copies the elements at construction, so later adds or clears on the caller's list do not
        // show here; a null list throws NullPointerException.
        this.consecutiveFullGCEvents = new ArrayList<>(consecutiveFullGCEvents);
        this.consecutiveOccuranceCount = consecutiveOccuranceCount;
    }

    public GCEvent getStartEvent() {
        return startEvent;
    }

    public List<GCEvent> getConsecutiveFullGCEvents() {
        return consecutiveFullGCEvents;
    }

    public int getConsecutiveOccuranceCount() {
        return consecutiveOccuranceCount;
    }
}
