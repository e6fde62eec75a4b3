/*
 * Carries one row of the paginated report table, filled by PaginationDAO: string fields hold
 * display text built by PaginationUtility, dataOrder fields hold raw values kept beside that text,
 * and the three thread counts apply only to thread-dump reports. GC rows leave the thread counts
 * at 0, and thread-dump rows leave throughput, the pause-time fields and their dataOrder values
 * null.
 */
package com.renvalor.common.pagination.entity;

public class PaginationTableRow {

	 private String checkBox;
     private String date;
     private String origin;
     private String fileName;
     private String throughput;
     private String avgPauseTime;
     private String maxPauseTime;
     private String status;
     private String deleteBttn;
     /**
      * Unformatted average pause time copied from the avg_pause_time column, kept beside the
      * display string avgPauseTime; stays null on thread-dump rows.
      */
     private Float dataOrderAvgPauseTime;
     private Float dataOrderMaxPauseTime;
     /**
      * Computed by PaginationUtility.getDataOrderStatus from the report status and problems,
      * separate from the display string in status.
      */
     private String dataOrderStatus;
     /**
      * Set from total_thread_dumps via PaginationUtility; ints default to 0, so GC rows report 0
      * rather than null.
      */
     private int threadDumps;
     private int threadCount;
     private int threadGroups;
     
	/**
	 * No-argument constructor used by PaginationDAO, which fills the row through setters.
	 */
	public PaginationTableRow() {}
     
     /**
      * Assigns all fifteen fields in one call; arguments are positional, so the order checkBox,
      * date, origin, fileName, throughput, avgPauseTime, maxPauseTime, status, deleteBttn, then
      * the three dataOrder values and the three thread counts must be kept.
      */
     public PaginationTableRow(String checkBox, String date, String origin, String fileName, String throughput,
			String avgPauseTime, String maxPauseTime, String status, String deleteBttn,Float dataOrderAvgPauseTime, 
			Float dataOrderMaxPauseTime, String dataOrderStatus, int threadDumps,int threadCount,int threadGroups) {
		super();
		this.checkBox = checkBox;
		this.date = date;
		this.origin = origin;
		this.fileName = fileName;
		this.throughput = throughput;
		this.avgPauseTime = avgPauseTime;
		this.maxPauseTime = maxPauseTime;
		this.status = status;
		this.deleteBttn = deleteBttn;
    	this.dataOrderAvgPauseTime= dataOrderAvgPauseTime;
		this.dataOrderMaxPauseTime = dataOrderMaxPauseTime;
		this.dataOrderStatus = dataOrderStatus;
		this.threadDumps = threadDumps;
		this.threadCount = threadCount;
		this.threadGroups = threadGroups;
	}
	
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getThroughput() {
		return throughput;
	}

	public void setThroughput(String throughput) {
		this.throughput = throughput;
	}

	public String getAvgPauseTime() {
		return avgPauseTime;
	}

	public void setAvgPauseTime(String avgPauseTime) {
		this.avgPauseTime = avgPauseTime;
	}

	public String getMaxPauseTime() {
		return maxPauseTime;
	}

	public void setMaxPauseTime(String maxPauseTime) {
		this.maxPauseTime = maxPauseTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCheckBox() {
		return checkBox;
	}

	public void setCheckBox(String checkBox) {
		this.checkBox = checkBox;
	}

	public String getDeleteBttn() {
		return deleteBttn;
	}

	public void setDeleteBttn(String deleteBttn) {
		this.deleteBttn = deleteBttn;
	}

	public Float getDataOrderAvgPauseTime() {
		return dataOrderAvgPauseTime;
	}

	public void setDataOrderAvgPauseTime(Float dataOrderAvgPauseTime) {
		this.dataOrderAvgPauseTime = dataOrderAvgPauseTime;
	}

	public Float getDataOrderMaxPauseTime() {
		return dataOrderMaxPauseTime;
	}

	public void setDataOrderMaxPauseTime(Float dataOrderMaxPauseTime) {
		this.dataOrderMaxPauseTime = dataOrderMaxPauseTime;
	}

	public String getDataOrderStatus() {
		return dataOrderStatus;
	}

	public void setDataOrderStatus(String dataOrderStatus) {
		this.dataOrderStatus = dataOrderStatus;
	}

	public int getThreadDumps() {
		return threadDumps;
	}

	public void setThreadDumps(int threadDumps) {
		this.threadDumps = threadDumps;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public int getThreadGroups() {
		return threadGroups;
	}

	public void setThreadGroups(int threadGroups) {
		this.threadGroups = threadGroups;
	}
}
