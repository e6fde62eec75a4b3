/*
 * Names the Shenandoah collection kinds with a display label and a stop-the-world flag. The init
 * and final mark pauses, the two update-refs pauses, the degenerated GC and the full GC stop the
 * application. Marking, cleanup, evacuation, reference update and reset run concurrently.
 */
package com.renvalor.diamondgc.entity.shenandoah;

import com.renvalor.diamondgc.entity.GCPhase;

public enum ShenandoahPhase implements GCPhase {
    PAUSE_INIT_MARK("Pause Init Mark", true),
    CONCURRENT_MARKING("Concurrent Marking", false),
    PAUSE_FINAL_MARK("Pause Final Mark", true),
    CONCURRENT_CLEANUP("Concurrent Cleanup", false),
    CONCURRENT_EVACUATION("Concurrent Evacuation", false),
    PAUSE_INIT_UPDATE("Pause Init Update Refs", true),
    CONCURRENT_UPDATE("Concurrent Update References", false),
    PAUSE_FINAL_UPDATE("Pause Final Update Refs", true),
    CONCURRENT_RESET("Concurrent Reset", false),
    PAUSE_DEGENERATED("Pause Degenerated GC", true),
    /**
     * Its label is "Pause Full", while the CMS and G1 enums use "Full GC" for the same kind.
     */
    FULL_GC("Pause Full", true);

    private final String displayText;
    private final boolean isSTWPhase;

    private ShenandoahPhase(String displayText, boolean isSTWPhase) {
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
