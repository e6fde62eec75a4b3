/*
 * Holds a single initial timestamp as a GCEventCalendar, read and written through a plain getter
 * and setter.
 */
package com.renvalor.diamondgc.entity;

public class OtherParameters {
    private GCEventCalendar initialTimeStamp;

    public GCEventCalendar getInitialTimeStamp() {
        return initialTimeStamp;
    }

    public void setInitialTimeStamp(GCEventCalendar initialTimeStamp) {
        this.initialTimeStamp = initialTimeStamp;
    }
}
