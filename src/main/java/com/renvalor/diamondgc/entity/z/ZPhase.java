/*
 * Classifies ZGC log lines. Each constant pairs the text to look for in a line with a display
 * label, a flag that separates timed phases from stall and size lines, and a stop-the-world flag.
 * Only the three Pause constants are stop-the-world.
 */
package com.renvalor.diamondgc.entity.z;

import com.renvalor.diamondgc.entity.GCPhase;

/**
 * ZGC unified-log line kinds. ZGCParser takes the first constant whose match text occurs in the
 * line, so the order matters: timed phases first, then the size lines, the "->" summary last.
 */
public enum ZPhase implements GCPhase {
    /**
     * Listed first but flagged as no phase and not stop-the-world.
     */
    ALLOCATION_STALL("Allocation Stall", "Allocation Stall", false, false),
    PAUSE_MARK_START("Pause Mark Start", "Pause Mark Start", true, true),
    PAUSE_MARK_END("Pause Mark End", "Pause Mark End", true, true),
    PAUSE_RELOCATE_START("Pause Relocate Start", "Pause Relocate Start", true, true),
    /**
     * Must come before CONCURRENT_MARK, because "Concurrent Mark Free" also contains "Concurrent
     * Mark ". In the other order, a first-match search would file mark-free lines as plain mark.
     */
    CONCURRENT_MARK_FREE("Concurrent Mark Free", "Concurrent Mark Free", true, false),
    /**
     * The match text ends with a space but the display label does not, so only lines with a blank
     * right after "Concurrent Mark" match.
     */
    CONCURRENT_MARK("Concurrent Mark ", "Concurrent Mark", true, false),
    CONCURRENT_PROCESS_NON_STRONG("Concurrent Process Non-Strong References", "Concurrent Process Non-Strong References", true, false),
    CONCURRENT_RESET_RELOCATION_SET("Concurrent Reset Relocation Set", "Concurrent Reset Relocation Set", true, false),
    CONCURRENT_DESTROY_DETACHED_PAGES("Concurrent Destroy Detached Pages", "Concurrent Destroy Detached Pages", true, false),
    CONCURRENT_SELECT_RELOCATION_SET("Concurrent Select Relocation Set", "Concurrent Select Relocation Set", true, false),
    CONCURRENT_PREPARE_RELOCATION_SET("Concurrent Prepare Relocation Set", "Concurrent Prepare Relocation Set", true, false),
    /**
     * As with CONCURRENT_MARK, the trailing space in the match text requires a blank after
     * "Concurrent Relocate".
     */
    CONCURRENT_RELOCATE("Concurrent Relocate ", "Concurrent Relocate", true, false),
    CAPACITY("Capacity:", "Capacity", false, false),
    USED("Used:", "Used", false, false),
    METASPACE("Metaspace:", "Metaspace", false, false),
    MEMORY_USAGE("->", "Memory Usage", false, false);

    private final String matchText;
    private final String displayText;
    /**
     * False for the stall, capacity, used, metaspace and memory-usage lines; true for every timed
     * phase.
     */
    private final boolean isPhase;
    private final boolean isSTWPhase;

    private ZPhase(String matchText, String displayText, boolean isPhase, boolean isSTWPhase) {
        this.matchText = matchText;
        this.displayText = displayText;
        this.isPhase = isPhase;
        this.isSTWPhase = isSTWPhase;
    }

    public String getMatchText() {
        return matchText;
    }

    public boolean isPhase() {
        return isPhase;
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
