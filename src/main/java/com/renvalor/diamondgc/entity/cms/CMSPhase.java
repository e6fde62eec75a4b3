/*
 * Lists the CMS collection kinds with a display label and a stop-the-world flag. The two marking
 * pauses, young GC and full GC pause the application; the five concurrent phases do not.
 */
package com.renvalor.diamondgc.entity.cms;

import com.renvalor.diamondgc.entity.GCPhase;

public enum CMSPhase implements GCPhase {
    PAUSE_INIT_MARK("Initial Mark", true),
    CONCURRENT_MARK("Concurrent Mark", false),
    CONCURRENT_PRECLEAN("Concurrent Preclean", false),
    CONCURRENT_ABORTABLE_PRECLEAN("Concurrent Abortable Preclean", false),
    PAUSE_FINAL_REMARK("Final Remark", true),
    CONCURRENT_SWEEP("Concurrent Sweep", false),
    CONCURRENT_RESET("Concurrent Reset", false),
    YOUNG_GC("Young GC", true),
    FULL_GC("Full GC", true);

    private final String displayText;
    /**
     * Fixed per constant and read through the GCPhase interface.
     */
    private final boolean isSTWPhase;

    private CMSPhase(String displayText, boolean isSTWPhase) {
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
