/*
 * Maps the reason text of an Android GC log line to a readable explanation. Each constant carries
 * its description. computeDescription looks the text up first as a whole constant name, then by
 * its first word, and returns an empty string when neither matches.
 */
package com.renvalor.diamondgc.entity;

/** Descriptions of the GC reasons Android's Dalvik and ART runtimes print. */
public enum AndroidGCEventType {
    GC_CONCURRENT("A concurrent GC that frees up memory as the heap starts to fill up."),
    GC_FOR_ALLOC("The app tried to allocate memory when the heap was already full, so the system had to stop the app and reclaim memory."),
    GC_HPROF_DUMP_HEAP("A GC to create an HPROF file to analyze the heap."),
    GC_EXPLICIT("An explicit GC, such as when System.gc() is called."),
    GC_EXTERNAL_ALLOC("A GC for externally allocated memory (such as bitmap pixel data on API level 10 and lower)."),
    GC_BEFORE_OOM("A last GC before an OutOfMemoryError is thrown."),
    CONCURRENT("A concurrent GC that does not suspend app threads; it runs in a background thread."),
    ALLOC("The app tried to allocate memory when the heap was already full; the GC ran in the allocating thread."),
    EXPLICIT("The app explicitly requested a GC, for example by calling System.gc()."),
    NATIVEALLOC("A GC caused by native memory pressure from native allocations such as Bitmaps or RenderScript objects."),
    COLLECTORTRANSITION("A GC caused by a heap transition, when the runtime switches collectors."),
    HOMOGENEOUSSPACECOMPACT("Compaction from free-list space to free-list space, usually when the app goes to the background."),
    DISABLEMOVINGGC("Not a real GC reason: collection was blocked by GetPrimitiveArrayCritical while concurrent heap compaction ran."),
    HEAPTRIM("Not a GC reason: the collection was blocked until a heap trim finished."),
    BACKGROUND("A background GC that the runtime runs while the app is not in the foreground."),
    STICKY("A sticky GC that collects only objects allocated since the last GC.");

    private final String description;

    private AndroidGCEventType(String description) {
        this.description = description;
    }

    /** e.g. "GC_CONCURRENT", "Background sticky concurrent mark sweep", "Alloc partial" → the matching description, else "". */
    public static String computeDescription(String androidGCType) {
        if (androidGCType == null) {
            return "";
        }
        // Trimmed and upper-cased because constant names are upper case, so " gc_concurrent "
        // still finds GC_CONCURRENT; apart from that the match is exact.
        String key = androidGCType.trim().toUpperCase();
        for (AndroidGCEventType type : values()) {
            if (key.equals(type.name())) {
                return type.description;
            }
        }
        // Fallback on the first word, split at a space or underscore. "Background sticky
        // concurrent mark sweep" becomes BACKGROUND, not STICKY, and "Alloc partial" becomes
        // ALLOC. Underscore names such as GC_FOR_ALLOC must match in the first pass, since
        // splitting them leaves only GC, which matches nothing.
        String firstWord = key.split("[ _]")[0];
        for (AndroidGCEventType type : values()) {
            if (firstWord.equals(type.name())) {
                return type.description;
            }
        }
        // An empty string, as for null input, so the result is never null.
        return "";
    }
}
