package com.renvalor.heaphero.superpower.util;

/**
 * Settings of one analysis run.
 */
public class Flags {
    public final String version;
    /** Problems below this share of the heap (in percent) are not reported. */
    public double minReportedPercent = 0.1;
    /** Forced hprof id size (4 or 8); 0 means take it from the dump header. */
    public int hprofPointerSize;
    /** When set, a JVM with less memory than 3/4 of the dump size refuses the dump. */
    public boolean fileSizeCheckEnabled;
    /** Minimum share of trailing zero elements for a primitive array to be reported. */
    public int minTrailingZeroesPercent = 25;
    /** Minimum share of zero elements for a primitive array to be reported as sparse. */
    public int minSparseZeroesPercent = 70;

    public Flags(String version, boolean fileSizeCheckEnabled) {
        this.version = version;
        this.fileSizeCheckEnabled = fileSizeCheckEnabled;
    }
}
