/*
 * Holds the phases of one G1 concurrent cycle as GCPhaseDetail objects and derives event-level
 * figures from them: initial mark, root region scanning, concurrent marking, remark and cleanup,
 * plus a catch-all concurrent phase. The timestamp and start heap size come from the first phase
 * that has them, the end heap size from the last, and the minimum end heap and maximum allocated
 * size from a scan of all five main phases. GC time sums the phases' real times and splits them
 * into stop-the-world and concurrent parts. The catch-all phase is listed by getAllPhases but
 * takes part in no computation here.
 */
package com.renvalor.diamondgc.entity.g1;

import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDetail;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;

import java.util.ArrayList;
import java.util.List;

public class G1Detail extends GCEventDetail {
	private GCPhaseDetail initialMark;
	private GCPhaseDetail rootRegionScanning;
	private GCPhaseDetail concurrentMarking;//sum of all concurrent marking phases added via addConcurrentMarking
	private GCPhaseDetail remark;
	private GCPhaseDetail cleanup;
	
	private GCPhaseDetail catchAllConcurrent; //a catchall concurrent phase, not counted in the GC time computations
	
	private boolean isConcurrentCycle; //whether or not the event is tagged as concurrent
	
	
	@Override
	public List<GCPhaseDetail> getAllPhases() {
		// The list always has six entries in this fixed order, and any phase that was never set
		// appears as null, so callers must skip nulls.
		List<GCPhaseDetail> phaseDetails = new ArrayList<>();
		phaseDetails.add(initialMark);
		phaseDetails.add(rootRegionScanning);
		phaseDetails.add(concurrentMarking);
		phaseDetails.add(remark);
		phaseDetails.add(cleanup);
		phaseDetails.add(catchAllConcurrent);
		
		return phaseDetails;
	}
	
	/**
	 * A null argument is ignored. The first non-null phase is stored as is, and later ones are
	 * merged into it with add, so that first object is mutated by every later call.
	 */
	public void addConcurrentMarking(GCPhaseDetail phaseDetail) {
		if (phaseDetail == null) return;
		if (this.concurrentMarking == null) this.concurrentMarking = phaseDetail;
		else this.concurrentMarking.add(phaseDetail);
	}
	
	/**
	 * Checks initial mark, then concurrent marking, then root region scanning, remark and cleanup,
	 * returning the first non-null timestamp. Concurrent marking is checked before root region
	 * scanning. Returns null when no main phase has one.
	 */
	public GCEventCalendar getFirstAvailableTimeStamp() {
		if (this.initialMark != null && this.initialMark.getWhen() != null) return this.initialMark.getWhen();
		if (this.concurrentMarking != null && this.concurrentMarking.getWhen() != null) return this.concurrentMarking.getWhen();
		if (this.rootRegionScanning != null && this.rootRegionScanning.getWhen() != null) return this.rootRegionScanning.getWhen();
		if (this.remark != null && this.remark.getWhen() != null) return this.remark.getWhen();
		if (this.cleanup != null && this.cleanup.getWhen() != null) return this.cleanup.getWhen();
		return null;
	}
	
	/**
	 * Uses the same precedence as getFirstAvailableTimeStamp, also stepping past phases whose
	 * overall size or start heap size is null.
	 */
	public Long getFirstAvailableStartHeapSize() {
		if (this.initialMark != null && this.initialMark.getOverallSize() != null
				&& this.initialMark.getOverallSize().getStartHeapSize() != null) return this.initialMark.getOverallSize().getStartHeapSize();
		if (this.concurrentMarking != null && this.concurrentMarking.getOverallSize() != null
				&& this.concurrentMarking.getOverallSize().getStartHeapSize() != null) return this.concurrentMarking.getOverallSize().getStartHeapSize();
		if (this.rootRegionScanning != null && this.rootRegionScanning.getOverallSize() != null
				&& this.rootRegionScanning.getOverallSize().getStartHeapSize() != null) return this.rootRegionScanning.getOverallSize().getStartHeapSize();
		if (this.remark != null && this.remark.getOverallSize() != null
				&& this.remark.getOverallSize().getStartHeapSize() != null) return this.remark.getOverallSize().getStartHeapSize();
		if (this.cleanup != null && this.cleanup.getOverallSize() != null
				&& this.cleanup.getOverallSize().getStartHeapSize() != null) return this.cleanup.getOverallSize().getStartHeapSize();
		return null;
	}
	
	/**
	 * Walks the phases in reverse, from cleanup back to initial mark, so the value reported is
	 * from the latest phase that recorded an end heap size.
	 */
	public Long getLastAvaialbleEndHeapSize() {
		if (this.cleanup != null && this.cleanup.getOverallSize() != null
				&& this.cleanup.getOverallSize().getEndHeapSize() != null)
			return this.cleanup.getOverallSize().getEndHeapSize();
		if (this.remark != null && this.remark.getOverallSize() != null
				&& this.remark.getOverallSize().getEndHeapSize() != null)
			return this.remark.getOverallSize().getEndHeapSize();
		if (this.rootRegionScanning != null && this.rootRegionScanning.getOverallSize() != null
				&& this.rootRegionScanning.getOverallSize().getEndHeapSize() != null)
			return this.rootRegionScanning.getOverallSize().getEndHeapSize();
		if (this.concurrentMarking != null && this.concurrentMarking.getOverallSize() != null
				&& this.concurrentMarking.getOverallSize().getEndHeapSize() != null)
			return this.concurrentMarking.getOverallSize().getEndHeapSize();
		if (this.initialMark != null && this.initialMark.getOverallSize() != null
				&& this.initialMark.getOverallSize().getEndHeapSize() != null)
			return this.initialMark.getOverallSize().getEndHeapSize();
		return null;
	}

	public Long getMinimumEndHeapSize() {
		// Long.MAX_VALUE is a sentinel meaning no phase has yet supplied a value, so any real end
		// heap size replaces it.
		long minimumEndHeapSize = Long.MAX_VALUE;
		
		if (this.initialMark != null && this.initialMark.getOverallSize() != null
				&& this.initialMark.getOverallSize().getEndHeapSize() != null) minimumEndHeapSize = this.initialMark.getOverallSize().getEndHeapSize();
		if (this.concurrentMarking != null && this.concurrentMarking.getOverallSize() != null
				&& this.concurrentMarking.getOverallSize().getEndHeapSize() != null) minimumEndHeapSize = Math.min(minimumEndHeapSize, this.concurrentMarking.getOverallSize().getEndHeapSize());
		if (this.rootRegionScanning != null && this.rootRegionScanning.getOverallSize() != null
				&& this.rootRegionScanning.getOverallSize().getEndHeapSize() != null) minimumEndHeapSize = Math.min(minimumEndHeapSize, this.rootRegionScanning.getOverallSize().getEndHeapSize());
		if (this.remark != null && this.remark.getOverallSize() != null
				&& this.remark.getOverallSize().getEndHeapSize() != null) minimumEndHeapSize = Math.min(minimumEndHeapSize, this.remark.getOverallSize().getEndHeapSize());
		if (this.cleanup != null && this.cleanup.getOverallSize() != null
				&& this.cleanup.getOverallSize().getEndHeapSize() != null) minimumEndHeapSize = Math.min(minimumEndHeapSize, this.cleanup.getOverallSize().getEndHeapSize());
		
		// Both zero and the untouched sentinel become null. With initial mark ending at 500 and
		// remark at 300 the result is 300, but a single phase ending at 0 makes the minimum 0 and
		// so returns null.
		return (minimumEndHeapSize == 0 || minimumEndHeapSize == Long.MAX_VALUE ? null : minimumEndHeapSize);
	}
	
	public Long getMaximumAllocatedHeapSize() {
		// Long.MIN_VALUE is a sentinel that any real allocated size beats in Math.max.
		long maximumAllocatedHeapSize = Long.MIN_VALUE;
		
		if (this.initialMark != null && this.initialMark.getOverallSize() != null
				&& this.initialMark.getOverallSize().getAllocatedSize() != null)
			maximumAllocatedHeapSize = this.initialMark.getOverallSize().getAllocatedSize();
		if (this.concurrentMarking != null && this.concurrentMarking.getOverallSize() != null
				&& this.concurrentMarking.getOverallSize().getAllocatedSize() != null)
			maximumAllocatedHeapSize = Math.max(maximumAllocatedHeapSize, this.concurrentMarking.getOverallSize().getAllocatedSize());
		if (this.rootRegionScanning != null && this.rootRegionScanning.getOverallSize() != null
				&& this.rootRegionScanning.getOverallSize().getAllocatedSize() != null)
			maximumAllocatedHeapSize = Math.max(maximumAllocatedHeapSize, this.rootRegionScanning.getOverallSize().getAllocatedSize());
		if (this.remark != null && this.remark.getOverallSize() != null
				&& this.remark.getOverallSize().getAllocatedSize() != null)
			maximumAllocatedHeapSize = Math.max(maximumAllocatedHeapSize, this.remark.getOverallSize().getAllocatedSize());
		if (this.cleanup != null && this.cleanup.getOverallSize() != null
				&& this.cleanup.getOverallSize().getAllocatedSize() != null)
			maximumAllocatedHeapSize = Math.max(maximumAllocatedHeapSize, this.cleanup.getOverallSize().getAllocatedSize());
		
		// Zero and the untouched sentinel both map to null. With allocated sizes 1024 and 2048 the
		// result is 2048, and if every present size is 0 it is null.
		return (maximumAllocatedHeapSize == 0 || maximumAllocatedHeapSize == Long.MIN_VALUE ? null : maximumAllocatedHeapSize);
	}
	
	/**
	 * Adds the real times of the five main phases, with a missing phase or time counting as 0. The
	 * catch-all concurrent phase is left out.
	 */
	protected float computeTotalGCTime() {
		float totalRealTime = (this.initialMark != null && this.initialMark.getGcTime() != null ? this.initialMark.getGcTime().getRealTime() : 0);
		totalRealTime += (this.concurrentMarking != null && this.concurrentMarking.getGcTime() != null ? this.concurrentMarking.getGcTime().getRealTime() : 0);
		totalRealTime += (this.rootRegionScanning != null && this.rootRegionScanning.getGcTime() != null ? this.rootRegionScanning.getGcTime().getRealTime() : 0);
		totalRealTime += (this.remark != null && this.remark.getGcTime() != null ? this.remark.getGcTime().getRealTime() : 0);
		totalRealTime += (this.cleanup != null && this.cleanup.getGcTime() != null ? this.cleanup.getGcTime().getRealTime() : 0);
		return totalRealTime;
	}
	
	/**
	 * Counts only initial mark, remark and cleanup as stop-the-world phases. Their times are a
	 * subset of those in computeTotalGCTime.
	 */
	protected float computeSTWGCTime() {
		float stwRealTime = (this.initialMark != null && this.initialMark.getGcTime() != null ? this.initialMark.getGcTime().getRealTime() : 0);
		stwRealTime += (this.remark != null && this.remark.getGcTime() != null ? this.remark.getGcTime().getRealTime() : 0);
		stwRealTime += (this.cleanup != null && this.cleanup.getGcTime() != null ? this.cleanup.getGcTime().getRealTime() : 0);
		return stwRealTime;
	}
	
	public GCTime computeGCTime() {
		float totalTime = computeTotalGCTime();
		float stwTime = computeSTWGCTime();
		float concurrentTime = 0;
		
		// Concurrent time is the excess of total over stop-the-world time, and stays 0 unless
		// total is larger. For example, a total of 1.5 and a stop-the-world time of 0.4 give 1.1.
		if (totalTime > stwTime) concurrentTime = totalTime - stwTime;
		
		GCTime gcTime = new GCTime(totalTime);
		gcTime.setSTWTime(stwTime);
		gcTime.setConcurrentTime(concurrentTime);
		
		return gcTime;
	}
	
	public G1Detail() {
		super();
	}
	
	public GCPhaseDetail getInitialMark() {
		return initialMark;
	}
	public void setInitialMark(GCPhaseDetail initialMark) {
		this.initialMark = initialMark;
	}
	public GCPhaseDetail getRootRegionScanning() {
		return rootRegionScanning;
	}
	public void setRootRegionScanning(GCPhaseDetail rootRegionScanning) {
		this.rootRegionScanning = rootRegionScanning;
	}
	public GCPhaseDetail getConcurrentMarking() {
		return concurrentMarking;
	}
	/**
	 * Replaces any value built up by addConcurrentMarking, so later add calls merge into this
	 * object.
	 */
	public void setConcurrentMarking(GCPhaseDetail concurrentMarking) {
		this.concurrentMarking = concurrentMarking;
	}
	public GCPhaseDetail getRemark() {
		return remark;
	}
	public void setRemark(GCPhaseDetail remark) {
		this.remark = remark;
	}
	public GCPhaseDetail getCleanup() {
		return cleanup;
	}
	public void setCleanup(GCPhaseDetail cleanup) {
		this.cleanup = cleanup;
	}

	public GCPhaseDetail getCatchAllConcurrent() {
		return catchAllConcurrent;
	}

	public void setCatchAllConcurrent(GCPhaseDetail catchAllConcurrent) {
		this.catchAllConcurrent = catchAllConcurrent;
	}
	
	public boolean isConcurrentCycle() {
		return isConcurrentCycle;
	}

	/**
	 * Only stores the flag. Nothing in this class reads it back apart from the getter.
	 */
	public void setConcurrentCycle(boolean isConcurrentCycle) {
		this.isConcurrentCycle = isConcurrentCycle;
	}	
}
