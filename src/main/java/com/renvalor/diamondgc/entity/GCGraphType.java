package com.renvalor.diamondgc.entity;

/** The API's graph images; files are named "<lower-case name>-<uuid>.png". */
public enum GCGraphType {
    HEAP_USAGE_AFTER_GC("Heap usage (after GC)"),
    HEAP_USAGE_BEFORE_GC("Heap usage (before GC)"),
    GC_DURATION("GC Duration"),
    GC_PAUSE_DURATION("GC Pause Duration");

    private final String title;

    private GCGraphType(String title) {
        this.title = title;
    }

    public String title() {
        return title;
    }

    /** The type whose file-name prefix the last path segment carries, or null. */
    public static GCGraphType fromString(String filePath) {
        if (filePath == null) {
            return null;
        }
        String fileName = filePath.substring(filePath.lastIndexOf('/') + 1).toLowerCase();
        for (GCGraphType type : values()) {
            if (fileName.startsWith(type.name().toLowerCase() + "-")) {
                return type;
            }
        }
        return null;
    }
}
