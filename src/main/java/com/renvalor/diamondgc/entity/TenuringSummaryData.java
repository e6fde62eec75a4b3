/*
 * Collects tenuring figures: cumulative age data keyed by an integer, plus a max threshold and a
 * survivor size, which stay null until set.
 */
package com.renvalor.diamondgc.entity;

import java.util.Map;
import java.util.TreeMap;

public class TenuringSummaryData {
    /**
     * A TreeMap keeps the keys ascending, so iteration walks them from smallest up; it is never
     * replaced, so callers fill it through the getter.
     */
    private Map<Integer, CumulativeAgeData> cumulativeAgeDatas = new TreeMap<>();
    private Integer maxThreshold;
    private Float survivorSize;

    public Map<Integer, CumulativeAgeData> getCumulativeAgeDatas() { return cumulativeAgeDatas; }
    public Integer getMaxThreshold() { return maxThreshold; }
    public void setMaxThreshold(Integer maxThreshold) { this.maxThreshold = maxThreshold; }
    public Float getSurvivorSize() { return survivorSize; }
    public void setSurvivorSize(Float survivorSize) { this.survivorSize = survivorSize; }
}
