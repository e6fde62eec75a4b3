/*
 * Collects the per-section comparisons of a baseline incident and a benchmark incident, plus links
 * to both reports. Each section is an independent field that stays null until set. The network
 * section has its own CompareReportNetstat type, while process, storage, GC, thread and heap each
 * use a CompareTable whose rows hold the baseline and benchmark values.
 */
package com.renvalor.ycrash.entity.compare;

import com.renvalor.ycrash.entity.netstat.compare.CompareReportNetstat;

/**
 * Comparison of two incidents, section by section, with links to both reports; read by the compare report page.
 */
public class CompareReport {
	private CompareReportNetstat compareReportNetwork;
	/**
	 * Each CompareTable section carries its own row list, so sections can have different row
	 * counts.
	 */
	private CompareTable compareReportProcess;
	private CompareTable compareReportStorage;
	private CompareTable compareReportGC;
	private CompareTable compareReportThread;
	private CompareTable compareReportHeap;
	/**
	 * The links to the two incident reports are stored as given, with no building or checking
	 * here.
	 */
	private String baseLineHyperLink;
	private String benchMarkHyperLink;

	public CompareReportNetstat getCompareReportNetwork() {
		return compareReportNetwork;
	}

	public void setCompareReportNetwork(CompareReportNetstat compareReportNetwork) {
		this.compareReportNetwork = compareReportNetwork;
	}

	public CompareTable getCompareReportProcess() {
		return compareReportProcess;
	}

	public void setCompareReportProcess(CompareTable compareReportProcess) {
		this.compareReportProcess = compareReportProcess;
	}

	public CompareTable getCompareReportStorage() {
		return compareReportStorage;
	}

	public void setCompareReportStorage(CompareTable compareReportStorage) {
		this.compareReportStorage = compareReportStorage;
	}

	public CompareTable getCompareReportGC() {
		return compareReportGC;
	}

	public void setCompareReportGC(CompareTable compareReportGC) {
		this.compareReportGC = compareReportGC;
	}

	public CompareTable getCompareReportThread() {
		return compareReportThread;
	}

	public void setCompareReportThread(CompareTable compareReportThread) {
		this.compareReportThread = compareReportThread;
	}

	public CompareTable getCompareReportHeap() {
		return compareReportHeap;
	}

	public void setCompareReportHeap(CompareTable compareReportHeap) {
		this.compareReportHeap = compareReportHeap;
	}

	public String getBaseLineHyperLink() {
		return baseLineHyperLink;
	}

	public void setBaseLineHyperLink(String baseLineHyperLink) {
		this.baseLineHyperLink = baseLineHyperLink;
	}

	public String getBenchMarkHyperLink() {
		return benchMarkHyperLink;
	}

	public void setBenchMarkHyperLink(String benchMarkHyperLink) {
		this.benchMarkHyperLink = benchMarkHyperLink;
	}
}
