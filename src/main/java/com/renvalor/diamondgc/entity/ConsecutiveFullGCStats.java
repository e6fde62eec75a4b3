/*
 * Result of the consecutive full GC check: the runs found, each a ConsecutiveGCEvent, and a boxed
 * isProblemAtEnd that may be null. Both are stored as given, the list without copying.
 */
package com.renvalor.diamondgc.entity;

import java.util.List;

public class ConsecutiveFullGCStats {
    private List<ConsecutiveGCEvent> consecutiveGCEvents;
    private Boolean isProblemAtEnd;

    public ConsecutiveFullGCStats(List<ConsecutiveGCEvent> consecutiveGCEvents, Boolean isProblemAtEnd) {
        this.consecutiveGCEvents = consecutiveGCEvents;
        this.isProblemAtEnd = isProblemAtEnd;
    }

    public List<ConsecutiveGCEvent> getConsecutiveGCEvents() {
        return consecutiveGCEvents;
    }

    public Boolean isProblemAtEnd() {
        return isProblemAtEnd;
    }
}
