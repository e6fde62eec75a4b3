package com.renvalor.heaphero.api.pojo;

/**
 * Size of the objects waiting for finalization and their share of the heap.
 */
public class FinalizationSummary {
    private final String size;
    private final String percentage;

    public FinalizationSummary(String size, String percentage) {
        this.size = size;
        this.percentage = percentage;
    }

    public String getSize() { return size; }
    public String getPercentage() { return percentage; }
}
