/*
 * Accumulates, for one tenuring age, the sizes and cumulative sizes seen across blocks, with a
 * collection count. computeAverage then divides both sums by that count, so call it after all adds
 * or the average getters return old values.
 */
package com.renvalor.diamondgc.entity;

/** Sizes of one age summed over all tenuring blocks, and their averages (KB). */
public class CumulativeAgeData {
    private int age;
    private float size;
    private float cumulativeSize;
    private int collectionCount;
    private float avgSizeInKb;
    private float avgCumulativeToSizeInKb;

    public CumulativeAgeData(int age) {
        this.age = age;
    }

    public void addSize(float size) { this.size += size; }
    public void addCumulativeSize(float size) { this.cumulativeSize += size; }
    public void incrementCollectionCount() { collectionCount++; }

    public void computeAverage() {
        // With no collections the averages stay 0 instead of dividing by zero. Example: sizes 10
        // and 30 over 2 collections give avgSizeInKb 20.
        if (collectionCount > 0) {
            avgSizeInKb = size / collectionCount;
            avgCumulativeToSizeInKb = cumulativeSize / collectionCount;
        }
    }

    public int getCollectionCount() { return collectionCount; }
    public float getAvgSizeInKb() { return avgSizeInKb; }
    public float getAvgCumulativeToSizeInKb() { return avgCumulativeToSizeInKb; }
}
