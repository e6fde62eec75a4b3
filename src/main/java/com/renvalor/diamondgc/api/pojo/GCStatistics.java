/*
 * Carries the GC statistics section of the response as strings. It starts with log-wide totals,
 * rates and the start and end timestamps. Then comes one block for minor GCs: count, reclaimed
 * size, total, average, standard deviation, minimum, maximum and average interval. A matching
 * block follows for full GCs. Every value is text, so format and units are decided by the code
 * that sets it, and any unset field stays null.
 */
package com.renvalor.diamondgc.api.pojo;

public class GCStatistics {
    /**
     * Log-wide figures: created and promoted totals, measurement duration, and average allocation
     * and promotion rates.
     */
    private String totalCreatedBytes;
    private String totalPromotedSize;
    private String measurementDuration;
    private String avgAllocationRate;
    private String avgPromotionRate;
    /**
     * Start and end of the measured period, held as already formatted text.
     */
    private String startTimestamp;
    private String endTimestamp;
    /**
     * Minor GC block; the full GC block starting at fullGCCount mirrors it field for field, so
     * keep the two in step.
     */
    private String minorGCCount;
    private String minorGCReclaimedSize;
    private String minorGCTotalTime;
    private String minorGCAvgTime;
    private String minorGCAvgTimeStdDeviation;
    /**
     * The JSON key is this field name exactly as spelled, minorGCMinTIme; fullGCMinTIme follows
     * the same spelling.
     */
    private String minorGCMinTIme;
    private String minorGCMaxTime;
    private String minorGCIntervalAvgTime;
    /**
     * Full GC block, same order and meaning as the minor block above.
     */
    private String fullGCCount;
    private String fullGCReclaimedSize;
    private String fullGCTotalTime;
    private String fullGCAvgTime;
    private String fullGCAvgTimeStdDeviation;
    private String fullGCMinTIme;
    private String fullGCMaxTime;
    private String fullGCIntervalAvgTime;

    /**
     * One getter and one setter per field, each storing or returning the string unchanged.
     */
    public String getTotalCreatedBytes() { return totalCreatedBytes; }
    public void setTotalCreatedBytes(String totalCreatedBytes) { this.totalCreatedBytes = totalCreatedBytes; }
    public String getTotalPromotedSize() { return totalPromotedSize; }
    public void setTotalPromotedSize(String totalPromotedSize) { this.totalPromotedSize = totalPromotedSize; }
    public String getMeasurementDuration() { return measurementDuration; }
    public void setMeasurementDuration(String measurementDuration) { this.measurementDuration = measurementDuration; }
    public String getAvgAllocationRate() { return avgAllocationRate; }
    public void setAvgAllocationRate(String avgAllocationRate) { this.avgAllocationRate = avgAllocationRate; }
    public String getAvgPromotionRate() { return avgPromotionRate; }
    public void setAvgPromotionRate(String avgPromotionRate) { this.avgPromotionRate = avgPromotionRate; }
    public String getStartTimestamp() { return startTimestamp; }
    public void setStartTimestamp(String startTimestamp) { this.startTimestamp = startTimestamp; }
    public String getEndTimestamp() { return endTimestamp; }
    public void setEndTimestamp(String endTimestamp) { this.endTimestamp = endTimestamp; }
    public String getMinorGCCount() { return minorGCCount; }
    public void setMinorGCCount(String minorGCCount) { this.minorGCCount = minorGCCount; }
    public String getMinorGCReclaimedSize() { return minorGCReclaimedSize; }
    public void setMinorGCReclaimedSize(String minorGCReclaimedSize) { this.minorGCReclaimedSize = minorGCReclaimedSize; }
    public String getMinorGCTotalTime() { return minorGCTotalTime; }
    public void setMinorGCTotalTime(String minorGCTotalTime) { this.minorGCTotalTime = minorGCTotalTime; }
    public String getMinorGCAvgTime() { return minorGCAvgTime; }
    public void setMinorGCAvgTime(String minorGCAvgTime) { this.minorGCAvgTime = minorGCAvgTime; }
    public String getMinorGCAvgTimeStdDeviation() { return minorGCAvgTimeStdDeviation; }
    public void setMinorGCAvgTimeStdDeviation(String minorGCAvgTimeStdDeviation) { this.minorGCAvgTimeStdDeviation = minorGCAvgTimeStdDeviation; }
    /**
     * The accessors keep the field's spelling, so bean-style tools see the property as
     * minorGCMinTIme.
     */
    public String getMinorGCMinTIme() { return minorGCMinTIme; }
    public void setMinorGCMinTIme(String minorGCMinTIme) { this.minorGCMinTIme = minorGCMinTIme; }
    public String getMinorGCMaxTime() { return minorGCMaxTime; }
    public void setMinorGCMaxTime(String minorGCMaxTime) { this.minorGCMaxTime = minorGCMaxTime; }
    public String getMinorGCIntervalAvgTime() { return minorGCIntervalAvgTime; }
    public void setMinorGCIntervalAvgTime(String minorGCIntervalAvgTime) { this.minorGCIntervalAvgTime = minorGCIntervalAvgTime; }
    public String getFullGCCount() { return fullGCCount; }
    public void setFullGCCount(String fullGCCount) { this.fullGCCount = fullGCCount; }
    public String getFullGCReclaimedSize() { return fullGCReclaimedSize; }
    public void setFullGCReclaimedSize(String fullGCReclaimedSize) { this.fullGCReclaimedSize = fullGCReclaimedSize; }
    public String getFullGCTotalTime() { return fullGCTotalTime; }
    public void setFullGCTotalTime(String fullGCTotalTime) { this.fullGCTotalTime = fullGCTotalTime; }
    public String getFullGCAvgTime() { return fullGCAvgTime; }
    public void setFullGCAvgTime(String fullGCAvgTime) { this.fullGCAvgTime = fullGCAvgTime; }
    public String getFullGCAvgTimeStdDeviation() { return fullGCAvgTimeStdDeviation; }
    public void setFullGCAvgTimeStdDeviation(String fullGCAvgTimeStdDeviation) { this.fullGCAvgTimeStdDeviation = fullGCAvgTimeStdDeviation; }
    /**
     * Same spelling rule as the minor block: the property is fullGCMinTIme.
     */
    public String getFullGCMinTIme() { return fullGCMinTIme; }
    public void setFullGCMinTIme(String fullGCMinTIme) { this.fullGCMinTIme = fullGCMinTIme; }
    public String getFullGCMaxTime() { return fullGCMaxTime; }
    public void setFullGCMaxTime(String fullGCMaxTime) { this.fullGCMaxTime = fullGCMaxTime; }
    public String getFullGCIntervalAvgTime() { return fullGCIntervalAvgTime; }
    public void setFullGCIntervalAvgTime(String fullGCIntervalAvgTime) { this.fullGCIntervalAvgTime = fullGCIntervalAvgTime; }

}
