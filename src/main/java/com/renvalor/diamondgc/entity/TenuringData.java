package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;

/** One tenuring distribution block: desired survivor size, thresholds and its ages. */
public class TenuringData {
    private Float desiredSurvivorSizeInKb;
    private int maxThreshold;
    private int newThreshold;
    private List<AgeData> ageDatas = new ArrayList<>();

    public void addAgeData(AgeData ageData) {
        ageDatas.add(ageData);
    }

    /** The cumulative size of the oldest age listed, i.e. all survivors; null without ages. */
    public Float getMaxTotalSizeInKb() {
        Float max = null;
        for (AgeData ageData : ageDatas) {
            max = max == null ? ageData.getTotalSizeInKb() : Math.max(max, ageData.getTotalSizeInKb());
        }
        return max;
    }

    public List<AgeData> getAgeDatas() { return ageDatas; }
    public Float getDesiredSurvivorSizeInKb() { return desiredSurvivorSizeInKb; }
    public void setDesiredSurvivorSizeInKb(Float size) { this.desiredSurvivorSizeInKb = size; }
    public int getMaxThreshold() { return maxThreshold; }
    public void setMaxThreshold(int maxThreshold) { this.maxThreshold = maxThreshold; }
    public void setNewThreshold(int newThreshold) { this.newThreshold = newThreshold; }
}
