package com.renvalor.diamondgc.api.pojo;

public class GenSize {
    private String allocatedSize;
    private String peakSize;

    public GenSize() {
    }

    public GenSize(String allocatedSize, String peakSize) {
        this.allocatedSize = allocatedSize;
        this.peakSize = peakSize;
    }

    public String getAllocatedSize() { return allocatedSize; }
    public void setAllocatedSize(String allocatedSize) { this.allocatedSize = allocatedSize; }
    public String getPeakSize() { return peakSize; }
    public void setPeakSize(String peakSize) { this.peakSize = peakSize; }

}
