/*
 * Carries one stored GC report: its owner, the uploaded file, how it was submitted, its status,
 * headline throughput and pause figures, and the problems found. It has only plain accessors, and
 * lastUpdated and reportActive have setters only.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.framework.entity.ReportStatus;

import java.sql.Timestamp;
import java.util.List;

/** One row of gc_report. */
public class GCReport {
    private int id;
    private int userId;
    private String fileName;
    private String filePath;
    private ReportType reportType;
    private ReportStatus status;
    private float throughput;
    private float avgPauseTime;
    private float maxPauseTime;
    private String origin;
    /**
     * When filled from GCProblemType.parseText, this is null for a NULL column and can be an empty
     * list when every stored name is unknown, so check for both.
     */
    private List<GCProblemType> problems;
    /**
     * java.sql.Timestamp, so it maps directly onto a SQL timestamp column, as uploadedDate does.
     */
    private Timestamp lastUpdated;
    private Timestamp uploadedDate;
    private boolean reportActive;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public ReportType getReportType() { return reportType; }
    public void setReportType(ReportType reportType) { this.reportType = reportType; }
    public ReportStatus getStatus() { return status; }
    public void setStatus(ReportStatus status) { this.status = status; }
    public float getThroughput() { return throughput; }
    public void setThroughput(float throughput) { this.throughput = throughput; }
    public float getAvgPauseTime() { return avgPauseTime; }
    public void setAvgPauseTime(float avgPauseTime) { this.avgPauseTime = avgPauseTime; }
    public float getMaxPauseTime() { return maxPauseTime; }
    public void setMaxPauseTime(float maxPauseTime) { this.maxPauseTime = maxPauseTime; }
    public String getOrigin() { return origin; }
    public void setOrigin(String origin) { this.origin = origin; }
    public List<GCProblemType> getProblems() { return problems; }
    public void setProblems(List<GCProblemType> problems) { this.problems = problems; }
    public void setLastUpdated(Timestamp lastUpdated) { this.lastUpdated = lastUpdated; }
    public Timestamp getUploadedDate() { return uploadedDate; }
    public void setUploadedDate(Timestamp uploadedDate) { this.uploadedDate = uploadedDate; }
    public void setReportActive(boolean reportActive) { this.reportActive = reportActive; }
}
