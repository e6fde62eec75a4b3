/*
 * One bucket of the duration histogram. Bounds and count are set in the constructor and only read
 * back, so a new count needs a new object.
 */
package com.renvalor.diamondgc.entity;

/** GC pauses whose duration lies in [start, end) seconds. */
public class GCDurationGroup {
    private float start;
    private float end;
    private int count;

    public GCDurationGroup(float start, float end, int count) {
        this.start = start;
        this.end = end;
        this.count = count;
    }

    public float getStart() {
        return start;
    }

    public float getEnd() {
        return end;
    }

    public int getCount() {
        return count;
    }
}
