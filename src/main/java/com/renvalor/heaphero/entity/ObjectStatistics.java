package com.renvalor.heaphero.entity;

/**
 * One row of a class histogram: class name, instance count, size and share of the heap.
 */
public class ObjectStatistics {
    private String className;
    private long count;
    private long size;
    private float percentage;

    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public long getCount() { return count; }
    public void setCount(long count) { this.count = count; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public float getPercentage() { return percentage; }
    public void setPercentage(float percentage) { this.percentage = percentage; }
}
