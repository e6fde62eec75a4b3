package com.renvalor.diamondgc.entity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** When an event happened, whether the log gave it as a date or as uptime, and the log's zone text (e.g. "+0100"). */
public class GCEventCalendar {
    private Calendar when;
    private GCEventDateFormat dateFormat;
    private String timeZoneStr;

    public GCEventCalendar(Calendar when, GCEventDateFormat dateFormat, String timeZoneStr) {
        this.when = when;
        this.dateFormat = dateFormat;
        this.timeZoneStr = timeZoneStr;
    }

    public Calendar getWhen() {
        return when;
    }

    public GCEventDateFormat getDateFormat() {
        return dateFormat;
    }

    public String getTimeZoneStr() {
        return timeZoneStr;
    }

    public String toStringWithTZString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        format.setTimeZone(when.getTimeZone());
        return format.format(when.getTime()) + (timeZoneStr != null ? timeZoneStr : "");
    }

    @Override
    public String toString() {
        return when == null ? "null" : toStringWithTZString();
    }
}
