/*
 * Names the G1 collection kinds with a display label and a stop-the-world flag. Initial mark,
 * remark, cleanup, young and full GC pause the application; root region scanning, concurrent
 * marking and the catch-all concurrent phase do not.
 */
package com.renvalor.diamondgc.entity.g1;

import com.renvalor.diamondgc.entity.GCPhase;

public enum G1Phase implements GCPhase {
    PAUSE_INIT_MARK("Initial Mark", true),
    ROOT_REGION_MARKING("Root Region Scanning", false),
    CONCURRENT_MARKING("Concurrent Marking", false),
    REMARK("Remark", true),
    CLEANUP("Cleanup", true),
    CATCH_ALL_CONCURRENT("Other Concurrent", false),
    YOUNG_GC("Young GC", true),
    FULL_GC("Full GC", true);

    private final String displayText;
    private final boolean isSTWPhase;

    private G1Phase(String displayText, boolean isSTWPhase) {
        this.displayText = displayText;
        this.isSTWPhase = isSTWPhase;
    }

    @Override
    public String getDisplayText() {
        return displayText;
    }

    @Override
    public boolean isSTWPhase() {
        return isSTWPhase;
    }
}
