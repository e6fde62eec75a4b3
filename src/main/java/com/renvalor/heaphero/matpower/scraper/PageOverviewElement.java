package com.renvalor.heaphero.matpower.scraper;

/**
 * Rows of the Eclipse MAT heap dump overview table that the report takes.
 */
public enum PageOverviewElement {
    classCount("Number of classes"),
    HeapSize("Used heap dump"),
    ObjectCount("Number of objects"),
    classLoaders("Number of class loaders"),
    gcRoots("Number of GC roots"),
    compressedOP("Compressed object pointers"),
    identifierSize("Identifier size");

    private final String label;

    PageOverviewElement(String label) {
        this.label = label;
    }

    /** The element for an overview row label, or null. */
    public static PageOverviewElement fromText(String text) {
        for (PageOverviewElement e : values()) {
            if (e.label.equalsIgnoreCase(text == null ? null : text.trim())) return e;
        }
        return null;
    }
}
