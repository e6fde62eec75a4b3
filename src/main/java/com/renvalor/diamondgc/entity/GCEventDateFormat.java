package com.renvalor.diamondgc.entity;

/** ABSOLUTE: a wall-clock date was in the log; RELATIVE: only the seconds since JVM start. */
public enum GCEventDateFormat {
    ABSOLUTE, RELATIVE
}
