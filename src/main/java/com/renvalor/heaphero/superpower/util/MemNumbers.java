package com.renvalor.heaphero.superpower.util;

/**
 * Total size of all objects and the smallest size worth reporting.
 */
public class MemNumbers {
    public final long totalObjSize;
    public final long minReportedSize;

    public MemNumbers(long totalObjSize, long minReportedSize) {
        this.totalObjSize = totalObjSize;
        this.minReportedSize = minReportedSize;
    }
}
