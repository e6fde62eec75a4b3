package com.renvalor.diamondgc.entity;

/** Zing GC cycle: the collector named in the "[GC" / "[GCHH" segment. */
public enum GCCycleType {
    NEW("New"), OLD("Old");

    private final String text;

    private GCCycleType(String text) {
        this.text = text;
    }

    public static GCCycleType findType(String cycleText) {
        if (cycleText == null) {
            return null;
        }
        for (GCCycleType type : values()) {
            if (cycleText.contains(type.text)) {
                return type;
            }
        }
        return null;
    }
}
