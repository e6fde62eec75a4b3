/*
 * Carries four metaspace sizes, fixed once in the constructor; getters return used, capacity and
 * committed, and there are no setters.
 */
package com.renvalor.diamondgc.entity;

/** Metaspace used / capacity / committed / reserved sizes. */
public class UCCR {
    private long used;
    private long capacity;
    private long committed;
    private long reserved;

    /**
     * Values are stored as given, with no check on how they relate to each other.
     */
    public UCCR(long used, long capacity, long committed, long reserved) {
        this.used = used;
        this.capacity = capacity;
        this.committed = committed;
        this.reserved = reserved;
    }

    public long getUsed() {
        return used;
    }

    public long getCapacity() {
        return capacity;
    }

    public long getCommitted() {
        return committed;
    }
}
