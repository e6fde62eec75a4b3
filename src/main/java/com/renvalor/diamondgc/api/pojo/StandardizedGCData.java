package com.renvalor.diamondgc.api.pojo;

import java.util.ArrayList;
import java.util.List;

/** The standard-format export of a parsed GC log: one entry per GC event, and the link to its web report. */
public class StandardizedGCData {
    private String webReport;
    private List<Event> gcEvents = new ArrayList<>();

    public void setWebReport(String webReport) { this.webReport = webReport; }
    public List<Event> getGcEvents() { return gcEvents; }

    /** Sizes in KB, times in ms; a value the log did not give is null. Written out by Gson from its fields. */
    public static class Event {
        private String timestamp;
        private String gcType;
        private String gcCause;
        private Float duration;
        private Float pauseTime;
        private Long heapBefore;
        private Long heapAfter;
        private Long heapCommitted;

        public Event(String timestamp, String gcType, String gcCause, Float duration, Float pauseTime, Long heapBefore,
                Long heapAfter, Long heapCommitted) {
            this.timestamp = timestamp;
            this.gcType = gcType;
            this.gcCause = gcCause;
            this.duration = duration;
            this.pauseTime = pauseTime;
            this.heapBefore = heapBefore;
            this.heapAfter = heapAfter;
            this.heapCommitted = heapCommitted;
        }
    }
}
