/*
 * Heap and non-heap figures for the debug report. The two usage fields each nest a MemoryStats
 * holding init, committed, used and max, and the other figures are flat strings. Only setters
 * exist, so Gson writes the private fields under their own names.
 */
package com.renvalor.framework.entity;

/**
 * Part of the debug information (DebugInformer), serialised with Gson.
 */
public class Memory {

	private MemoryStats heapMemoryUsage;
	private MemoryStats nonHeapMemoryUsage;
	private String freeHeapMemory;
	private String freeNonHeapMemory;
	/**
	 * Held as text like every figure here, so whatever formatting the caller applies is kept as
	 * given.
	 */
	private String heapMemoryUsagePercent;
	private String objectPendingFinalizationCount;
	private String verbose;

	public void setHeapMemoryUsage(MemoryStats heapMemoryUsage) {
		this.heapMemoryUsage = heapMemoryUsage;
	}

	public void setNonHeapMemoryUsage(MemoryStats nonHeapMemoryUsage) {
		this.nonHeapMemoryUsage = nonHeapMemoryUsage;
	}

	public void setFreeHeapMemory(String freeHeapMemory) {
		this.freeHeapMemory = freeHeapMemory;
	}

	public void setFreeNonHeapMemory(String freeNonHeapMemory) {
		this.freeNonHeapMemory = freeNonHeapMemory;
	}

	public void setHeapMemoryUsagePercent(String heapMemoryUsagePercent) {
		this.heapMemoryUsagePercent = heapMemoryUsagePercent;
	}

	public void setObjectPendingFinalizationCount(String objectPendingFinalizationCount) {
		this.objectPendingFinalizationCount = objectPendingFinalizationCount;
	}

	public void setVerbose(String verbose) {
		this.verbose = verbose;
	}
}
