/*
 * Stores a G1 heap size either as sizes given directly or as region counts. Region counts are
 * turned into sizes later, once the region size is known, by computeRegionSize.
 */
package com.renvalor.diamondgc.entity.g1;

import com.renvalor.diamondgc.entity.EventHeapSize;

/** G1 heap size that may be given in regions ("Eden regions: 3->0(25)") until the region size is known. */
public class G1EventHeapSize extends EventHeapSize {
    /**
     * -1 means no count was given; the checks below treat any count of zero or more as present.
     */
    private int startRegionCount = -1;
    private int endRegionCount = -1;
    private int allocatedRegionCount = -1;

    public G1EventHeapSize(Long startHeapSize, Long endHeapSize, Long allocatedSize) {
        super(startHeapSize, endHeapSize, allocatedSize);
    }

    /**
     * Sets no sizes itself; computeRegionSize fills them from these counts.
     */
    public G1EventHeapSize(int startRegionCount, int endRegionCount, int allocatedRegionCount) {
        setRegionCounts(startRegionCount, endRegionCount, allocatedRegionCount);
    }

    public void setRegionCounts(int startRegionCount, int endRegionCount, int allocatedRegionCount) {
        this.startRegionCount = startRegionCount;
        this.endRegionCount = endRegionCount;
        this.allocatedRegionCount = allocatedRegionCount;
    }

    public boolean isRegionCountPresent() {
        // True when any one count is set, even if the other two are still -1.
        return startRegionCount >= 0 || endRegionCount >= 0 || allocatedRegionCount >= 0;
    }

    /** Turns the region counts into sizes: count x regionSize (a negative count leaves the size unset). */
    public void computeRegionSize(long regionSize) {
        if (startRegionCount >= 0) {
            // The int count is widened to long before the multiply, so the product cannot overflow
            // int. For example, 25 regions of 1048576 give 26214400.
            startHeapSize = startRegionCount * regionSize;
        }
        if (endRegionCount >= 0) {
            endHeapSize = endRegionCount * regionSize;
        }
        if (allocatedRegionCount >= 0) {
            allocatedSize = allocatedRegionCount * regionSize;
        }
    }

    public int getStartRegionCount() {
        return startRegionCount;
    }

    public int getEndRegionCount() {
        return endRegionCount;
    }

    public int getAllocatedRegionCount() {
        return allocatedRegionCount;
    }
}
