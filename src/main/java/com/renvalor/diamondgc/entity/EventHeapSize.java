/*
 * Three nullable Long sizes for one heap area, set through the constructor or one at a time.
 * isAnyDataPresent tells whether any was set, and toString prints start->end(allocated).
 */
package com.renvalor.diamondgc.entity;

/** Heap size of one area at the start and end of an event, and its allocated (committed) size. */
public class EventHeapSize {
    protected Long startHeapSize;
    protected Long endHeapSize;
    protected Long allocatedSize;

    public EventHeapSize() {
    }

    public EventHeapSize(Long startHeapSize, Long endHeapSize, Long allocatedSize) {
        this.startHeapSize = startHeapSize;
        this.endHeapSize = endHeapSize;
        this.allocatedSize = allocatedSize;
    }

    public boolean isAnyDataPresent() {
        // True when any one of the three is non-null, so an entry with only an end size still
        // counts as data.
        return startHeapSize != null || endHeapSize != null || allocatedSize != null;
    }

    public Long getStartHeapSize() {
        return startHeapSize;
    }

    public void setStartHeapSize(Long startHeapSize) {
        this.startHeapSize = startHeapSize;
    }

    public Long getEndHeapSize() {
        return endHeapSize;
    }

    public void setEndHeapSize(Long endHeapSize) {
        this.endHeapSize = endHeapSize;
    }

    public Long getAllocatedSize() {
        return allocatedSize;
    }

    public void setAllocatedSize(Long allocatedSize) {
        this.allocatedSize = allocatedSize;
    }

    @Override
    public String toString() {
        // Unset sizes print as null, e.g. 512->128(null).
        return startHeapSize + "->" + endHeapSize + "(" + allocatedSize + ")";
    }
}
