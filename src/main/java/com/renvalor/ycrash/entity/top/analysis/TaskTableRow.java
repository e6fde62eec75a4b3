/*
 * Gathers one task's identity, its latest figures, and its CPU and memory series, filled through
 * setters and add methods. Both series start empty and grow by one DataPoint per snapshot through
 * addCPUStat and addMemoryStat. isCPUConsistentlyGreater then tests the CPU series against a
 * threshold. The list of RCA report item ids is created only on the first addRCAReportItem, so
 * getRCAReportItems returns null until then.
 */
package com.renvalor.ycrash.entity.top.analysis;

import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.top.TaskType;

import java.util.ArrayList;
import java.util.List;

/**
 * One process (or thread) of the top table, with its CPU and memory samples across the top snapshots.
 */
public class TaskTableRow {
	private long processId;
	private TaskType processStatus;
	private String user;
	private boolean root;
	private String command;
	private String duration;
	private double durationInms;
	private float cpu;
	private float memory;
	/**
	 * DataPoint time may be text or a Calendar; the threshold test reads only the values.
	 */
	private List<DataPoint<Float>> cpuStats = new ArrayList<>();
	private List<DataPoint<Float>> memoryStats = new ArrayList<>();
	private List<Integer> rcaReportItems;

	/**
	 * True when there is at least one sample and every sample is above the threshold.
	 */
	public static boolean isConsistentlyGreater(List<DataPoint<Float>> stats, float threshold) {
		// A null or empty series gives false rather than a vacuous true, so a task with no samples
		// is never flagged.
		if (stats == null || stats.isEmpty()) {
			return false;
		}
		for (DataPoint<Float> dataPoint : stats) {
			// The test is strict, and a null sample fails it. With threshold 90, samples 95, 91,
			// 90 give false, because 90 is not above 90.
			if (dataPoint.getData() == null || dataPoint.getData() <= threshold) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Delegates to the static test using this row's CPU series; the memory series has no matching
	 * helper here.
	 */
	public boolean isCPUConsistentlyGreater(float threshold) {
		return isConsistentlyGreater(cpuStats, threshold);
	}

	public void addCPUStat(DataPoint<Float> dataPoint) {
		cpuStats.add(dataPoint);
	}

	public void addMemoryStat(DataPoint<Float> dataPoint) {
		memoryStats.add(dataPoint);
	}

	public void addRCAReportItem(int item) {
		// Because the list is created lazily, a row that never received an item returns null
		// instead of an empty list, and callers must check for that.
		if (rcaReportItems == null) {
			rcaReportItems = new ArrayList<>();
		}
		rcaReportItems.add(item);
	}

	public List<Integer> getRCAReportItems() {
		return rcaReportItems;
	}

	public long getProcessId() {
		return processId;
	}

	public void setProcessId(long processId) {
		this.processId = processId;
	}

	public TaskType getProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(TaskType processStatus) {
		this.processStatus = processStatus;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public double getDurationInms() {
		return durationInms;
	}

	public void setDurationInms(double durationInms) {
		this.durationInms = durationInms;
	}

	public float getCpu() {
		return cpu;
	}

	public void setCpu(float cpu) {
		this.cpu = cpu;
	}

	public float getMemory() {
		return memory;
	}

	public void setMemory(float memory) {
		this.memory = memory;
	}

	/**
	 * Returns the live list, so adding to it has the same effect as calling addCPUStat.
	 */
	public List<DataPoint<Float>> getCpuStats() {
		return cpuStats;
	}

	public List<DataPoint<Float>> getMemoryStats() {
		return memoryStats;
	}
}
