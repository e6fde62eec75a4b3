/*
 * Operating-system and process figures for the debug report: name, version, architecture,
 * processor count and load, CPU time, physical memory and swap. Every value is a string and only
 * setters exist, so Gson serialises the private fields under their own names. Any field left unset
 * stays null.
 */
package com.renvalor.framework.entity;

/**
 * Part of the debug information (DebugInformer), serialised with Gson.
 */
public class OperatingSystem {

	private String version;
	private String name;
	private String availableProcessors;
	private String arch;
	private String committedVirtualMemorySize;
	private String freePhysicalMemorySize;
	private String freeSwapSpaceSize;
	/**
	 * A derived figure set alongside the raw sizes below. Nothing here computes it, so keeping it
	 * consistent with the total and used sizes is up to the caller.
	 */
	private String physicalMemoryUsagePercent;
	private String processCpuLoad;
	private String processCpuTime;
	private String systemCpuLoad;
	private String systemLoadAverage;
	/**
	 * Total, free and used sizes are separate fields, and nothing here checks that they add up.
	 */
	private String totalPhysicalMemorySize;
	private String totalSwapSpaceSize;
	private String usedPhysicalMemorySize;
	private String usedSwapSpaceSize;

	/**
	 * Each setter stores the value as given, with no parsing or checks, and a null argument leaves
	 * the field null.
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAvailableProcessors(String availableProcessors) {
		this.availableProcessors = availableProcessors;
	}

	public void setArch(String arch) {
		this.arch = arch;
	}

	public void setCommittedVirtualMemorySize(String committedVirtualMemorySize) {
		this.committedVirtualMemorySize = committedVirtualMemorySize;
	}

	public void setFreePhysicalMemorySize(String freePhysicalMemorySize) {
		this.freePhysicalMemorySize = freePhysicalMemorySize;
	}

	public void setFreeSwapSpaceSize(String freeSwapSpaceSize) {
		this.freeSwapSpaceSize = freeSwapSpaceSize;
	}

	public void setPhysicalMemoryUsagePercent(String physicalMemoryUsagePercent) {
		this.physicalMemoryUsagePercent = physicalMemoryUsagePercent;
	}

	public void setProcessCpuLoad(String processCpuLoad) {
		this.processCpuLoad = processCpuLoad;
	}

	public void setProcessCpuTime(String processCpuTime) {
		this.processCpuTime = processCpuTime;
	}

	public void setSystemCpuLoad(String systemCpuLoad) {
		this.systemCpuLoad = systemCpuLoad;
	}

	public void setSystemLoadAverage(String systemLoadAverage) {
		this.systemLoadAverage = systemLoadAverage;
	}

	public void setTotalPhysicalMemorySize(String totalPhysicalMemorySize) {
		this.totalPhysicalMemorySize = totalPhysicalMemorySize;
	}

	public void setTotalSwapSpaceSize(String totalSwapSpaceSize) {
		this.totalSwapSpaceSize = totalSwapSpaceSize;
	}

	public void setUsedPhysicalMemorySize(String usedPhysicalMemorySize) {
		this.usedPhysicalMemorySize = usedPhysicalMemorySize;
	}

	public void setUsedSwapSpaceSize(String usedSwapSpaceSize) {
		this.usedSwapSpaceSize = usedSwapSpaceSize;
	}
}
