/*
 * Lists the kinds of G1 events, each with the label that toString() returns, a hex color for chart
 * markers and whether the phase stops the application threads.
 */
package com.renvalor.diamondgc.entity;

public enum GCEventSubType {
    YOUNG_GC("Young GC", "#4F81BC", true),
    MIXED_GC("Mixed GC", "#9BBB58", true),
    FULL_GC("Full GC", "#C0504E", true),
    INITIAL_MARK("Initial Mark", "#F79647", true),
    CLEANUP("Cleanup", "#23BFAA", true),
    G1_REMARK("Remark", "#8064A1", true),
    G1_CONCURRENT_MARK("Concurrent Mark", "#4AACC5", false),
    G1_CONCURRENT_REGION_SCAN("Concurrent Root Region Scan", "#7F6084", false),
    G1_STRING_DEDUPLICATION("String Deduplication", "#C24642", false);

    private final String displayText;
    private final String markerColor;
    /**
     * True for the six pause kinds (young, mixed, full, initial mark, cleanup, remark); the
     * concurrent mark, root region scan and string deduplication entries are marked as not
     * pausing.
     */
    private final boolean isSTWPhase;

    private GCEventSubType(String displayText, String markerColor, boolean isSTWPhase) {
        this.displayText = displayText;
        this.markerColor = markerColor;
        this.isSTWPhase = isSTWPhase;
    }

    public String getMarkerColor() {
        return markerColor;
    }

    public boolean isSTWPhase() {
        return isSTWPhase;
    }

    @Override
    public String toString() {
        return displayText;
    }
}
