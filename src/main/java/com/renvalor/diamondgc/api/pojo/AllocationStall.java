/*
 * Holds the allocation-stall timings of the GC API response as strings: total, average, minimum,
 * maximum and standard deviation. Each is set separately through its own setter, with no
 * conversion or checks, and stays null until set, so the text format of every value is fixed by
 * the code that fills it.
 */
package com.renvalor.diamondgc.api.pojo;

public class AllocationStall {
    private String totalTime;
    private String avgTime;
    private String minTime;
    private String maxTime;
    private String stdDevTime;

    public String getTotalTime() { return totalTime; }
    public void setTotalTime(String totalTime) { this.totalTime = totalTime; }
    public String getAvgTime() { return avgTime; }
    public void setAvgTime(String avgTime) { this.avgTime = avgTime; }
    public String getMinTime() { return minTime; }
    public void setMinTime(String minTime) { this.minTime = minTime; }
    public String getMaxTime() { return maxTime; }
    public void setMaxTime(String maxTime) { this.maxTime = maxTime; }
    public String getStdDevTime() { return stdDevTime; }
    public void setStdDevTime(String stdDevTime) { this.stdDevTime = stdDevTime; }

}
