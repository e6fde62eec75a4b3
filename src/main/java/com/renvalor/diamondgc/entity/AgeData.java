package com.renvalor.diamondgc.entity;

/** One "- age N: size bytes, cumulative total" line of a tenuring distribution, in KB. */
public class AgeData {
    private int ageCount;
    private float sizeInKb;
    private float totalSizeInKb;

    public AgeData(int ageCount, float sizeInKb, float totalSizeInKb) {
        this.ageCount = ageCount;
        this.sizeInKb = sizeInKb;
        this.totalSizeInKb = totalSizeInKb;
    }

    public int getAgeCount() { return ageCount; }
    public float getSizeInKb() { return sizeInKb; }
    public float getTotalSizeInKb() { return totalSizeInKb; }
}
