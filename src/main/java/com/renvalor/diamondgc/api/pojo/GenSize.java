/*
 * An allocated size and a peak size for one heap area, both strings set only through the
 * constructor and never changed.
 */
package com.renvalor.diamondgc.api.pojo;

public class GenSize {
    private String allocatedSize;
    private String peakSize;

    public GenSize(String allocatedSize, String peakSize) {
        this.allocatedSize = allocatedSize;
        this.peakSize = peakSize;
    }

    public String getAllocatedSize() { return allocatedSize; }
    public String getPeakSize() { return peakSize; }

}
