/*
 * Gathers what comes out of analysing several thread dumps together: the per-dump AnalysisResult
 * list and a separately held filtered list, maps from a String key to thread lists for looping,
 * blocked, waiting and timed-waiting threads, a map from Lock to BlockerBlocked, bottom-up and
 * top-down call trees, a TableView, a file path, a comparative HTML builder and an error flag.
 * Apart from addAnalysisResult and isForcedDump, members just store and return references, so the
 * holder fills whichever fields it needs in any order. isForcedDump alone derives a value, and it
 * reads analysisResults only, never the filtered list.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.reporter.PatternsComparativeHTMLBuilder;
import com.renvalor.framework.tree.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultiDumpAnalysisResult {

	private List<Pattern> allAppliedPatterns;
	private List<AnalysisResult> analysisResults;
	/**
	 * Kept apart from analysisResults; nothing here derives one list from the other.
	 */
	private List<AnalysisResult> filteredAnalysisResults;
	private Map<String, List<FThread>> loopingThreads;
	private Map<String, List<FThread>> blockedThreads;
	private Map<String, List<FThread>> waitingThreads;
	private Map<String, List<FThread>> timedWaitingThreads;
	private Map<Lock, BlockerBlocked> newlyBlockedThreads;
	private Node<CallTreeLine> callTreeBottomUp;
	private Node<CallTreeLine> callTreeTopDown;
	private TableView tv;
	private String oneLineFilePath;

	private PatternsComparativeHTMLBuilder comparativeHtmlContent;
	/**
	 * Boxed and not initialised, so isErrorInComparativeAndChildReports returns null until its
	 * setter is called.
	 */
	private Boolean isErrorInComparativeAndChildReports;

	/**
	 * If any of the analysisResults are forced
	 */
	public boolean isForcedDump() {
		// Walks the results in order and stops at the first whose ThreadDump is flagged forced;
		// with three results where only the second is forced, it returns true after checking two.
		// A null or empty list gives false.
		try {
			if (analysisResults == null || analysisResults.size() == 0) {
				return Boolean.FALSE;
			}

			for (AnalysisResult ar : analysisResults) {
				if (ar.getThreadDump().isForcedThreadDump()) {
					return Boolean.TRUE;
				}
			}

			return Boolean.FALSE;
		} catch (Exception e) {

		}

		// Reached only when the loop throws, for example if getThreadDump returns null; the
		// exception is swallowed, so a failure partway through yields false instead of
		// propagating.
		return Boolean.FALSE;
	}

	/**
	 * Creates the list on first use, and null arguments are appended as they are.
	 */
	public void addAnalysisResult(AnalysisResult analysisResult) {
		if (this.analysisResults == null) {
			analysisResults = new ArrayList<AnalysisResult>();
		}
		analysisResults.add(analysisResult);
	}

	public List<AnalysisResult> getAnalysisResults() {
		return this.analysisResults;
	}

	/**
	 * Stores the given list itself, so later addAnalysisResult calls append to the caller's list,
	 * and passing null makes the next add create a fresh one.
	 */
	public void setAnalysisResults(List<AnalysisResult> threadDumpsAnalysisResult) {
		this.analysisResults = threadDumpsAnalysisResult;
	}

	public void setNewlyBlockedThreads(Map<Lock, BlockerBlocked> newlyBlockedThreads) {
		this.newlyBlockedThreads = newlyBlockedThreads;
	}

	public Map<Lock, BlockerBlocked> getNewlyBlockedThreads() {
		return this.newlyBlockedThreads;
	}

	public Map<String, List<FThread>> getTimedWaitingThreads() {
		return timedWaitingThreads;
	}

	public void setTimedWaitingThreads(Map<String, List<FThread>> timedWaitingThreads) {
		this.timedWaitingThreads = timedWaitingThreads;
	}

	public List<Pattern> getAllAppliedPatterns() {
		return allAppliedPatterns;
	}

	public void setAllAppliedPatterns(List<Pattern> allAppliedPatterns) {
		this.allAppliedPatterns = allAppliedPatterns;
	}

	public Map<String, List<FThread>> getLoopingThreads() {
		return loopingThreads;
	}

	public void setLoopingThreads(Map<String, List<FThread>> loopingThreads) {
		this.loopingThreads = loopingThreads;
	}

	public Map<String, List<FThread>> getBlockedThreads() {
		return blockedThreads;
	}

	public void setBlockedThreads(Map<String, List<FThread>> blockedThreads) {
		this.blockedThreads = blockedThreads;
	}

	public Map<String, List<FThread>> getWaitingThreads() {
		return waitingThreads;
	}

	public void setWaitingThreads(Map<String, List<FThread>> waitingThreads) {
		this.waitingThreads = waitingThreads;
	}

	public String getOneLineFilePath() {
		return oneLineFilePath;
	}

	public void setOneLineFilePath(String oneLineFilePath) {
		this.oneLineFilePath = oneLineFilePath;
	}

	public PatternsComparativeHTMLBuilder getComparativeHtmlContent() {
		return comparativeHtmlContent;
	}

	public void setComparativeHtmlContent(PatternsComparativeHTMLBuilder comparativeHtmlContent) {
		this.comparativeHtmlContent = comparativeHtmlContent;
	}

	public Boolean isErrorInComparativeAndChildReports() {
		return isErrorInComparativeAndChildReports;
	}

	public void setIsErrorInComparativeAndChildReports(Boolean isErrorInComparativeAndChildReports) {
		this.isErrorInComparativeAndChildReports = isErrorInComparativeAndChildReports;
	}
	
	public List<AnalysisResult> getFilteredAnalysisResults() {
		return filteredAnalysisResults;
	}

	public void setFilteredAnalysisResults(List<AnalysisResult> filteredAnalysisResults) {
		this.filteredAnalysisResults = filteredAnalysisResults;
	}

	public Node<CallTreeLine> getCallTreeBottomUp() {
		return callTreeBottomUp;
	}

	public void setCallTreeBottomUp(Node<CallTreeLine> callTreeBottomUp) {
		this.callTreeBottomUp = callTreeBottomUp;
	}

	public Node<CallTreeLine> getCallTreeTopDown() {
		return callTreeTopDown;
	}

	public void setCallTreeTopDown(Node<CallTreeLine> callTreeTopDown) {
		this.callTreeTopDown = callTreeTopDown;
	}

	public TableView getTv() {
		return tv;
	}

	public void setTv(TableView tv) {
		this.tv = tv;
	}


}
