/*
 * Thread figures for the debug report. They cover the counts (live, daemon, peak, started,
 * deadlocked), the current thread's CPU and user time, and a set of supported and enabled flags.
 * Every value, flags included, is a string. Only setters exist, so Gson writes the private fields
 * under their own names and by default omits those left null.
 */
package com.renvalor.framework.entity;

/**
 * Part of the debug information (DebugInformer), serialised with Gson.
 */
public class Threading {

	private String currentThreadCpuTime;
	/**
	 * Flags are strings too, so they serialise as whatever text was set, for example "true" in
	 * quotes rather than a JSON boolean.
	 */
	private String currentThreadCpuTimeSupported;
	private String currentThreadUserTime;
	private String daemonThreadCount;
	/**
	 * Set independently of monitoredDeadlockedThreadCount, and no code here checks one against the
	 * other.
	 */
	private String deadlockedThreadCount;
	private String monitoredDeadlockedThreadCount;
	private String objectMonitorUsageSupported;
	private String peakThreadCount;
	private String synchronizerUsageSupported;
	/**
	 * Enabled and Supported flags are separate fields, and nothing here stops an enabled value
	 * from being set while the matching supported value is false.
	 */
	private String threadAllocatedMemoryEnabled;
	private String threadAllocatedMemorySupported;
	private String threadContentionMonitoringEnabled;
	private String threadContentionMonitoringSupported;
	/**
	 * Set separately from peakThreadCount and totalStartedThreadCount, and no ordering between
	 * them is enforced here.
	 */
	private String threadCount;
	private String threadCpuTimeEnabled;
	private String threadCpuTimeSupported;
	private String totalStartedThreadCount;

	/**
	 * Each setter stores its argument unchanged. With no getters, code outside this class can read
	 * these values only through reflection, as Gson does.
	 */
	public void setCurrentThreadCpuTime(String currentThreadCpuTime) {
		this.currentThreadCpuTime = currentThreadCpuTime;
	}

	public void setCurrentThreadCpuTimeSupported(String currentThreadCpuTimeSupported) {
		this.currentThreadCpuTimeSupported = currentThreadCpuTimeSupported;
	}

	public void setCurrentThreadUserTime(String currentThreadUserTime) {
		this.currentThreadUserTime = currentThreadUserTime;
	}

	public void setDaemonThreadCount(String daemonThreadCount) {
		this.daemonThreadCount = daemonThreadCount;
	}

	public void setDeadlockedThreadCount(String deadlockedThreadCount) {
		this.deadlockedThreadCount = deadlockedThreadCount;
	}

	public void setMonitoredDeadlockedThreadCount(String monitoredDeadlockedThreadCount) {
		this.monitoredDeadlockedThreadCount = monitoredDeadlockedThreadCount;
	}

	public void setObjectMonitorUsageSupported(String objectMonitorUsageSupported) {
		this.objectMonitorUsageSupported = objectMonitorUsageSupported;
	}

	public void setPeakThreadCount(String peakThreadCount) {
		this.peakThreadCount = peakThreadCount;
	}

	public void setSynchronizerUsageSupported(String synchronizerUsageSupported) {
		this.synchronizerUsageSupported = synchronizerUsageSupported;
	}

	public void setThreadAllocatedMemoryEnabled(String threadAllocatedMemoryEnabled) {
		this.threadAllocatedMemoryEnabled = threadAllocatedMemoryEnabled;
	}

	public void setThreadAllocatedMemorySupported(String threadAllocatedMemorySupported) {
		this.threadAllocatedMemorySupported = threadAllocatedMemorySupported;
	}

	public void setThreadContentionMonitoringEnabled(String threadContentionMonitoringEnabled) {
		this.threadContentionMonitoringEnabled = threadContentionMonitoringEnabled;
	}

	public void setThreadContentionMonitoringSupported(String threadContentionMonitoringSupported) {
		this.threadContentionMonitoringSupported = threadContentionMonitoringSupported;
	}

	public void setThreadCount(String threadCount) {
		this.threadCount = threadCount;
	}

	public void setThreadCpuTimeEnabled(String threadCpuTimeEnabled) {
		this.threadCpuTimeEnabled = threadCpuTimeEnabled;
	}

	public void setThreadCpuTimeSupported(String threadCpuTimeSupported) {
		this.threadCpuTimeSupported = threadCpuTimeSupported;
	}

	public void setTotalStartedThreadCount(String totalStartedThreadCount) {
		this.totalStartedThreadCount = totalStartedThreadCount;
	}
}
