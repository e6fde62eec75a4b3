/*
 * A plain record for one uploaded report: owner id, the uploaded file's name and stored path,
 * report type and status, four integer counts, an origin string, two timestamps and an active
 * flag. It is filled either all at once through the fourteen-argument constructor, or field by
 * field after the no-argument constructor through the get/set pairs, one pair per field. No method
 * checks or derives anything: each setter overwrites its field and each getter returns what is
 * stored.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.framework.entity.ReportStatus;

import java.util.Date;

public class FTReport {
	private int id;
	private int userId;
	private String oFileName;// original file name of the threaddump
	private String filePath;
	private ReportType reportType;
	private ReportStatus status;
	private int problems;
	private int threadCount;
	private int threadGroups;
	private int threadDumps;
	private String origin;
	private Date lastUpdated;
	private Date uploadedDate;
	/**
	 * Boxed, so unlike the int counts it can be null, for instance after the no-argument
	 * constructor.
	 */
	private Boolean reportActive;

	public FTReport(int id, int userId, String oFileName,
			String filePath, ReportType reportType, ReportStatus status,
			int problems, int threadCount, int threadGroups,
			int threadDumps, String origin, Date lastUpdated,
			Date uploadedDate, Boolean reportActive) {
		this.id = id;
		this.userId = userId;
		this.oFileName = oFileName;
		this.filePath = filePath;
		this.reportType = reportType;
		this.status = status;
		this.problems = problems;
		this.threadCount = threadCount;
		this.threadGroups = threadGroups;
		this.threadDumps = threadDumps;
		this.origin = origin;
		this.lastUpdated = lastUpdated;
		this.uploadedDate = uploadedDate;
		this.reportActive = reportActive;
	}

	/**
	 * Leaves every int field at 0 and every object field, reportActive included, at null until the
	 * setters run.
	 */
	public FTReport() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * The accessor pair keeps the field's spelling, getoFileName and setoFileName, so callers must
	 * use exactly that name.
	 */
	public String getoFileName() {
		return oFileName;
	}

	public void setoFileName(String oFileName) {
		this.oFileName = oFileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public ReportType getReportType() {
		return reportType;
	}

	public void setReportType(ReportType reportType) {
		this.reportType = reportType;
	}

	public ReportStatus getStatus() {
		return status;
	}

	public void setStatus(ReportStatus status) {
		this.status = status;
	}

	/**
	 * Returns the stored Date itself, so a caller that mutates it changes this record too;
	 * uploadedDate behaves the same way.
	 */
	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public Date getUploadedDate() {
		return uploadedDate;
	}

	public void setUploadedDate(Date uploadedDate) {
		this.uploadedDate = uploadedDate;
	}

	public int getProblems() {
		return problems;
	}

	public void setProblems(int problems) {
		this.problems = problems;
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

	public int getThreadDumps() {
		return threadDumps;
	}

	public void setThreadDumps(int threadDumps) {
		this.threadDumps = threadDumps;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	/**
	 * May return null, and unboxing that result straight into a boolean would then throw a
	 * NullPointerException.
	 */
	public Boolean getReportActive() {
		return reportActive;
	}

	public void setReportActive(Boolean reportActive) {
		this.reportActive = reportActive;
	}

}
