/*
 * Headline GC figures: throughput percentage, average pause time and maximum pause time. They are
 * boxed Floats, so an unknown value can stay null instead of reading as 0.
 */
package com.renvalor.diamondgc.api.pojo;

public class KPI {
    private Float throughputPercentage;
    private Float averagePauseTime;
    private Float maxPauseTime;

    public Float getThroughputPercentage() { return throughputPercentage; }
    public void setThroughputPercentage(Float throughputPercentage) { this.throughputPercentage = throughputPercentage; }
    public Float getAveragePauseTime() { return averagePauseTime; }
    public void setAveragePauseTime(Float averagePauseTime) { this.averagePauseTime = averagePauseTime; }
    public Float getMaxPauseTime() { return maxPauseTime; }
    public void setMaxPauseTime(Float maxPauseTime) { this.maxPauseTime = maxPauseTime; }

}
