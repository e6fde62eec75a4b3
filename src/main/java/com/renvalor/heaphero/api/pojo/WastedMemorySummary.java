package com.renvalor.heaphero.api.pojo;

/**
 * Memory wasted by one kind of problem (duplicates, inefficient collections or arrays).
 */
public class WastedMemorySummary {
    private final String wastedMemorySize;
    private final String wastedMemoryPercentage;

    public WastedMemorySummary(String wastedMemorySize, String wastedMemoryPercentage) {
        this.wastedMemorySize = wastedMemorySize;
        this.wastedMemoryPercentage = wastedMemoryPercentage;
    }

    public String getWastedMemorySize() { return wastedMemorySize; }
    public String getWastedMemoryPercentage() { return wastedMemoryPercentage; }
}
