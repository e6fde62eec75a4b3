/*
 * Holds one parsed snapshot of top-style output: timestamp, uptime, user count, load averages,
 * task type counts, CPU type usages, memory and swap totals, and a task list. The list fields
 * start null and are created lazily by the add methods, so each getter returns null until its
 * first add or set. The filter methods read the task list without changing it. The presence checks
 * scan the stored load averages and task type counts using equals.
 */
package com.renvalor.ycrash.entity.top;

import com.renvalor.common.entity.OSType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TopData {
	private Calendar timestamp;
	private String upTime;
	private int users;	
	private List<Float> loadAverages;	
	private int totalTasks;	
	private List<TaskTypeCount> taskTypesCount;	
	/**
	 * Each element is one whole list passed to addCpuTypesUsage, so the outer list grows by one
	 * per call, however long the inner list is.
	 */
	private List<List<CPUTypeUsage>> cpuTypesUsages;

	private TotalUsedFree memStats;
	private TotalUsedFree swapStats;
	private List<TopTask> topTasks;
	/**
	 * Set only through setThreads and read only through isThreads; no other method here consults
	 * it.
	 */
	private boolean isThreads;
	/**
	 * Assigned only by the one-argument constructor; the no-argument constructor leaves it null.
	 */
	private OSType osType;

	public TopData() {
	}

	public TopData(OSType osType) {
		this.osType = osType;
	}
	
	//================================================================================================	
	public void addCpuTypesUsage(List<CPUTypeUsage> cpuTypeStats) {
		// The first call creates the outer list; later calls append to it.
		if(this.cpuTypesUsages == null) {
			this.cpuTypesUsages = new ArrayList<List<CPUTypeUsage>>();
		}
		this.cpuTypesUsages.add(cpuTypeStats);
	}
	
	/**
	 * Returns null, not an empty list, when taskType is null or no task list exists. Otherwise it
	 * returns a new list of matching tasks in stored order, which may be empty.
	 */
	public List<TopTask> filterTasks(TaskType taskType) {
		if(taskType == null) {
			return null;
		}
		if(this.topTasks == null) {
			return null;
		}
		int count =0;
		List<TopTask> resultSet = new ArrayList<TopTask>();
		for(TopTask topTask: this.topTasks) {
			if(taskType.equals(topTask.getTaskType())) {
				resultSet.add(topTask);
			}
		}
		return resultSet;
	}
	
	/**
	 * The complement of filterTasks, with the same null rules; a task whose type is null always
	 * lands here, because taskType.equals(null) is false.
	 */
	public List<TopTask> filterOtherTasks(TaskType taskType) {
		if(taskType == null) {
			return null;
		}
		if(this.topTasks == null) {
			return null;
		}
		List<TopTask> resultSet = new ArrayList<TopTask>();
		for(TopTask topTask: this.topTasks) {
			if(taskType.equals(topTask.getTaskType())==false) {
				resultSet.add(topTask);
			}
		}
		return resultSet;
	}	
	public void addTopTask(TopTask topTask) {
		// Null tasks are dropped silently, so the task list built here never holds null;
		// addLoadAverage below, by contrast, accepts a null value.
		if(topTask == null) {
			return ;
		}
		if(this.topTasks == null) {
			this.topTasks = new ArrayList<TopTask>();
		}
		this.topTasks.add(topTask);
	}		
	public void addLoadAverage(Float loadAverage) {
		if(this.loadAverages == null) {
			this.loadAverages = new ArrayList<Float>();			
		}
		this.loadAverages.add(loadAverage);
	}
	public void addTaskTypeCount(TaskTypeCount ttCount) {
		if(this.taskTypesCount == null) {
			this.taskTypesCount = new ArrayList<TaskTypeCount>(); 
		}
		this.taskTypesCount.add(ttCount);
	}
	public boolean isTaskTypeCountPresent(TaskTypeCount inputTaskTypeCount) {
		if(this.taskTypesCount == null) {
			return Boolean.FALSE;
		}
		for(TaskTypeCount taskTypeCount: this.taskTypesCount) {
			if(taskTypeCount.equals(inputTaskTypeCount)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
	/**
	 * Calls equals on currentAverage, so a null argument throws once the list has elements.
	 * Float.equals compares bit patterns, so 0.0f does not match -0.0f, but NaN does match NaN.
	 */
	public boolean isLoadAveragePresent(Float currentAverage) {
			if(this.loadAverages == null) {
				return Boolean.FALSE;
			}
			for(Float loadAverage: this.loadAverages) {
				if(currentAverage.equals(loadAverage)) {
					return Boolean.TRUE;
				}
			}
			return Boolean.FALSE;
	}	
	//================================================================================================	
	public String getTimestampString() {
		// Formats only the time of day as HH:mm:ss in the JVM default time zone, not the
		// Calendar's own zone: 14:05:09 becomes "14:05:09". Returns an empty string when no
		// timestamp is set or formatting fails, and builds a fresh formatter per call so no
		// formatter is shared between threads.
		if(this.timestamp==null) {
			return "";
		}
		try {
			Date date = this.timestamp.getTime();
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
			return dateFormat.format(date);
		}catch(Exception ex) {
			return "";
		}
	}
	
	//================================================================================================
	/**
	 * @return the timestamp
	 */
	public Calendar getTimestamp() {
		return timestamp;
	}
	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(Calendar timestamp) {
		this.timestamp = timestamp;
	}
	/**
	 * @return the upTime
	 */
	public String getUpTime() {
		return upTime;
	}
	/**
	 * @param upTime the upTime to set
	 */
	public void setUpTime(String upTime) {
		this.upTime = upTime;
	}
	/**
	 * @return the users
	 */
	public int getUsers() {
		return users;
	}
	/**
	 * @param users the users to set
	 */
	public void setUsers(int users) {
		this.users = users;
	}
	/**
	 * @return the loadAverages
	 */
	public List<Float> getLoadAverages() {
		// Returns the stored list itself, so changes the caller makes to it show up in this
		// object.
		return loadAverages;
	}
	/**
	 * @param loadAverage the loadAverages to set
	 */
	public void setLoadAverages(List<Float> loadAverage) {
		this.loadAverages = loadAverage;
	}
	/**
	 * @return the cpuTypesUsages
	 */
	public List<List<CPUTypeUsage>> getCpuTypesUsages() {
		return cpuTypesUsages;
	}
	/**
	 * @param cpuusage the cpuTypesUsages to set
	 */
	public void setCpuTypesUsages(List<List<CPUTypeUsage>> cpuusage) {
		this.cpuTypesUsages = cpuusage;
	}
	/**
	 * @return the topTasks
	 */
	public List<TopTask> getTopTasks() {
		return topTasks;
	}
	/**
	 * @param tasks the topTasks to set
	 */
	public void setTopTasks(List<TopTask> tasks) {
		// Stores the given list as is, so later addTopTask calls append to the caller's list, and
		// passing null resets the list to its lazy state.
		this.topTasks = tasks;
	}
	/**
	 * @return the memStats
	 */
	public TotalUsedFree getMemStats() {
		return memStats;
	}
	/**
	 * @param memStats the memStats to set
	 */
	public void setMemStats(TotalUsedFree memStats) {
		this.memStats = memStats;
	}
	/**
	 * @return the swapStats
	 */
	public TotalUsedFree getSwapStats() {
		return swapStats;
	}
	/**
	 * @param swapStats the swapStats to set
	 */
	public void setSwapStats(TotalUsedFree swapStats) {
		this.swapStats = swapStats;
	}
	/**
	 * @return the totalTasks
	 */
	public int getTotalTasks() {
		return this.totalTasks;
	}
	/**
	 * @param totalTasks the totalTasks to set
	 */
	public void setTotalTasks(int totalTasks) {
		this.totalTasks = totalTasks;
	}
	/**
	 * @return the taskTypesCount
	 */
	public List<TaskTypeCount> getTaskTypesCount() {
		return taskTypesCount;
	}
	/**
	 * @param taskTypeStats the taskTypesCount to set
	 */
	public void setTaskTypesCount(List<TaskTypeCount> taskTypeStats) {
		this.taskTypesCount = taskTypeStats;
	}
	/**
	 * @return the isThreads
	 */
	public boolean isThreads() {
		return this.isThreads;
	}
	/**
	 * @param isThreads the isThreads to set
	 */
	public void setThreads(boolean isThreads) {
		this.isThreads = isThreads;
	}
}
