/*
 * Holds the results of analysing top-style process output as a plain mutable bean. It stores
 * single snapshot values (time, uptime, user and task counts, free and used memory and swap,
 * overall CPU, memory and swap figures), series held as lists of DataPoint, breakdowns by CPU
 * type, user and task type, and a table of per-task rows. Callers fill it through the setters, or
 * row by row through addRow, and read it back through the getters. No field has an initializer, so
 * every list stays null and every number zero until set, and nothing here checks that the values
 * agree with each other.
 */
package com.renvalor.ycrash.entity.top.analysis;

import com.renvalor.common.entity.OSType;
import com.renvalor.ycrash.entity.ProcessesByUser;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.top.TaskTypeCount;

import java.util.ArrayList;
import java.util.List;

public class TopAnalysisResult {

	/**
	 * Time and uptime are kept as the text given to the setters; nothing here parses or validates
	 * them.
	 */
	private String time;
	private String upTime;
	/**
	 * Snapshot counts stored as given; they are not derived from the taskCount or userStats
	 * series.
	 */
	private int totalUsers;
	private int totalTasks;
	/**
	 * Memory and swap amounts are stored with no unit conversion; memSwapFormat is carried
	 * alongside as text, and this class never applies it to these numbers.
	 */
	private double freeMemory;
	private double usedMemory;
	private double freeSwap;
	private double usedSwap;
	private String memSwapFormat;
	/**
	 * Per-CPU-type usage list, stored by reference exactly as passed to setCpuStats.
	 */
	private List<CPUTypeUsage> cpuStats;
	/**
	 * Integer lists that this class neither fills nor checks; they are stored and returned as
	 * passed.
	 */
	private List<Integer> rcaReportCPUItems;
	private List<Integer> rcaReportMemSwapItems;
	private List<DataPoint<Integer>> taskCount;
	private List<ProcessesByUser> taskUserCount;
	private List<TaskTypeCount> taskTypeCount;
	private List<Float> loadAverage;
	private List<DataPoint<Integer>> userStats;
	/**
	 * Each overall scalar and its matching Stats series are set separately, so setting one never
	 * updates the other.
	 */
	private float overallCPU;
	private List<DataPoint<Float>> overallCPUStats;
	private float overallMemory;
	private List<DataPoint<Float>> overallMemoryStats;
	/**
	 * Total and used memory and swap series carry Double values while the overall series carry
	 * Float, so the compiler rejects passing one kind to the other's setter.
	 */
	private List<DataPoint<Double>> totalMemoryStats;
	private List<DataPoint<Double>> usedMemoryStats;
	private float overallSwap;
	private List<DataPoint<Float>> overallSwapStats;
	private List<DataPoint<Double>> totalSwapStats;
	private List<DataPoint<Double>> usedSwapStats;
	/**
	 * Null until addRow or setTable is first called, so readers of getTable must handle null.
	 */
	private List<TaskTableRow> table;
	/**
	 * Exposed as the bean property threads through isThreads and setThreads.
	 */
	private boolean isThreads;
	/**
	 * Records which OSType the data came from; this class only stores it and never reads it.
	 */
	private OSType topDataType;
	
	/**
	 * Creates the table lazily on the first row and then appends, so rows keep insertion order and
	 * duplicates are kept; a list passed earlier to setTable is appended to directly.
	 */
	public void addRow(TaskTableRow row) {
		if (table == null) {
			table = new ArrayList<TaskTableRow>();
		}
		table.add(row);
	}
	
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getUpTime() {
		return upTime;
	}
	public void setUpTime(String upTime) {
		this.upTime = upTime;
	}
	public int getTotalUsers() {
		return totalUsers;
	}
	public void setTotalUsers(int totalUsers) {
		this.totalUsers = totalUsers;
	}
	public List<Integer> getRcaReportCPUItems() {
		return rcaReportCPUItems;
	}
	public void setRcaReportCPUItems(List<Integer> rcaReportCPUItems) {
		this.rcaReportCPUItems = rcaReportCPUItems;
	}
	public List<Integer> getRcaReportMemSwapItems() {
		return rcaReportMemSwapItems;
	}
	public void setRcaReportMemSwapItems(List<Integer> rcaReportMemSwapItems) {
		this.rcaReportMemSwapItems = rcaReportMemSwapItems;
	}
	public double getFreeMemory() {
		return freeMemory;
	}
	public void setFreeMemory(double freeMemory) {
		this.freeMemory = freeMemory;
	}
	public double getUsedMemory() {
		return usedMemory;
	}
	public void setUsedMemory(double usedMemory) {
		this.usedMemory = usedMemory;
	}
	public double getFreeSwap() {
		return freeSwap;
	}
	public void setFreeSwap(double freeSwap) {
		this.freeSwap = freeSwap;
	}
	public double getUsedSwap() {
		return usedSwap;
	}
	public void setUsedSwap(double usedSwap) {
		this.usedSwap = usedSwap;
	}
	public String getMemSwapFormat() {
		return memSwapFormat;
	}
	public void setMemSwapFormat(String memSwapFormat) {
		this.memSwapFormat = memSwapFormat;
	}
	public float getOverallCPU() {
		return overallCPU;
	}
	/**
	 * Getters return the stored list itself, so changes a caller makes to it show up in this
	 * object.
	 */
	public List<CPUTypeUsage> getCpuStats() {
		return cpuStats;
	}

	public void setCpuStats(List<CPUTypeUsage> cpuStats) {
		this.cpuStats = cpuStats;
	}
	public void setOverallCPU(float overallCPU) {
		this.overallCPU = overallCPU;
	}
	public float getOverallMemory() {
		return overallMemory;
	}
	public void setOverallMemory(float overallMemory) {
		this.overallMemory = overallMemory;
	}
	public float getOverallSwap() {
		return overallSwap;
	}
	public void setOverallSwap(float overallSwap) {
		this.overallSwap = overallSwap;
	}
	public List<Float> getLoadAverage() {
		return loadAverage;
	}
	public void setLoadAverage(List<Float> loadAverage) {
		this.loadAverage = loadAverage;
	}
	public List<TaskTableRow> getTable() {
		return table;
	}
	/**
	 * Replaces the whole table, including rows gathered by addRow; passing null resets it so the
	 * next addRow starts a new list.
	 */
	public void setTable(List<TaskTableRow> table) {
		this.table = table;
	}
	public List<DataPoint<Integer>> getUserStats() {
		return userStats;
	}
	public void setUserStats(List<DataPoint<Integer>> userStats) {
		this.userStats = userStats;
	}

	public List<DataPoint<Float>> getOverallCPUStats() {
		return overallCPUStats;
	}

	public void setOverallCPUStats(List<DataPoint<Float>> overallCPUStats) {
		this.overallCPUStats = overallCPUStats;
	}

	public List<DataPoint<Float>> getOverallMemoryStats() {
		return overallMemoryStats;
	}

	public void setOverallMemoryStats(List<DataPoint<Float>> overallMemoryStats) {
		this.overallMemoryStats = overallMemoryStats;
	}

	public List<DataPoint<Float>> getOverallSwapStats() {
		return overallSwapStats;
	}

	public void setOverallSwapStats(List<DataPoint<Float>> overallSwapStats) {
		this.overallSwapStats = overallSwapStats;
	}

	public List<DataPoint<Integer>> getTaskCount() {
		return taskCount;
	}

	public void setTaskCount(List<DataPoint<Integer>> taskCount) {
		this.taskCount = taskCount;
	}

	public List<ProcessesByUser> getTaskUserCount() {
		return taskUserCount;
	}

	public void setTaskUserCount(List<ProcessesByUser> taskUserCount) {
		this.taskUserCount = taskUserCount;
	}

	public List<TaskTypeCount> getTaskTypeCount() {
		return taskTypeCount;
	}

	public void setTaskTypeCount(List<TaskTypeCount> taskTypeCount) {
		this.taskTypeCount = taskTypeCount;
	}


	public int getTotalTasks() {
		return totalTasks;
	}

	public void setTotalTasks(int totalTasks) {
		this.totalTasks = totalTasks;
	}

	public List<DataPoint<Double>> getTotalMemoryStats() {
		return totalMemoryStats;
	}

	public void setTotalMemoryStats(List<DataPoint<Double>> totalMemoryStats) {
		this.totalMemoryStats = totalMemoryStats;
	}

	public List<DataPoint<Double>> getUsedMemoryStats() {
		return usedMemoryStats;
	}

	public void setUsedMemoryStats(List<DataPoint<Double>> usedMemoryStats) {
		this.usedMemoryStats = usedMemoryStats;
	}

	public List<DataPoint<Double>> getTotalSwapStats() {
		return totalSwapStats;
	}

	public void setTotalSwapStats(List<DataPoint<Double>> totalSwapStats) {
		this.totalSwapStats = totalSwapStats;
	}

	public List<DataPoint<Double>> getUsedSwapStats() {
		return usedSwapStats;
	}

	public void setUsedSwapStats(List<DataPoint<Double>> usedSwapStats) {
		this.usedSwapStats = usedSwapStats;
	}

	public boolean isThreads() {
		return isThreads;
	}

	public void setThreads(boolean isThreads) {
		this.isThreads = isThreads;
	}

	public OSType getTopDataType() {
		return topDataType;
	}

	public void setTopDataType(OSType topDataType) {
		this.topDataType = topDataType;
	}
}
