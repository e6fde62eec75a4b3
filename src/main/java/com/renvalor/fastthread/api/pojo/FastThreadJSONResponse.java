/*
 * Collects the per-dump ThreadDumpReport objects and the cross-dump findings for one API answer.
 * Reports and problems are appended one call at a time through addReport and addProblems, while
 * each of the four same-state lists is replaced whole by its setter.
 */
package com.renvalor.fastthread.api.pojo;

import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.api.pojo.Problem;

import java.util.ArrayList;
import java.util.List;

/**
 * The thread-dump API answer: one report per dump, the problems found across dumps and the
 * threads that stay in the same state over the dumps.
 */
public class FastThreadJSONResponse extends BaseJSONResponse {
	/**
	 * Null until the first addReport, so a response with no dumps returns null, not an empty list,
	 * from its getter.
	 */
	private List<ThreadDumpReport> threadDumpReport;
	private List<Problem> problem;
	/**
	 * These four lists stay null until their setter runs, and each setter keeps the caller's list
	 * reference as given.
	 */
	private List<ThreadsMethod> threadsLoopingInRunnableState;
	private List<ThreadsMethod> threadsStuckInBlockedState;
	private List<ThreadsMethod> threadsRemainingInWaitingState;
	private List<ThreadsMethod> threadsRemainingInTimedWaitingState;

	public void addReport(ThreadDumpReport report) {
		if (threadDumpReport == null) {
			threadDumpReport = new ArrayList<ThreadDumpReport>();
		}
		threadDumpReport.add(report);
	}

	public List<ThreadDumpReport> getThreadDumpReport() {
		return threadDumpReport;
	}

	/**
	 * A null argument is ignored; otherwise items are appended in order with duplicates kept, and
	 * the list is created on first use, so getProblem stays null until a non-null list arrives.
	 */
	public void addProblems(List<Problem> problems) {
		if (problems == null) {
			return;
		}
		if (problem == null) {
			problem = new ArrayList<Problem>();
		}
		problem.addAll(problems);
	}

	public List<Problem> getProblem() {
		return problem;
	}

	public List<ThreadsMethod> getThreadsLoopingInRunnableState() {
		return threadsLoopingInRunnableState;
	}

	public void setThreadsLoopingInRunnableState(List<ThreadsMethod> threadsLoopingInRunnableState) {
		this.threadsLoopingInRunnableState = threadsLoopingInRunnableState;
	}

	public List<ThreadsMethod> getThreadsStuckInBlockedState() {
		return threadsStuckInBlockedState;
	}

	public void setThreadsStuckInBlockedState(List<ThreadsMethod> threadsStuckInBlockedState) {
		this.threadsStuckInBlockedState = threadsStuckInBlockedState;
	}

	public List<ThreadsMethod> getThreadsRemainingInWaitingState() {
		return threadsRemainingInWaitingState;
	}

	public void setThreadsRemainingInWaitingState(List<ThreadsMethod> threadsRemainingInWaitingState) {
		this.threadsRemainingInWaitingState = threadsRemainingInWaitingState;
	}

	public List<ThreadsMethod> getThreadsRemainingInTimedWaitingState() {
		return threadsRemainingInTimedWaitingState;
	}

	public void setThreadsRemainingInTimedWaitingState(List<ThreadsMethod> threadsRemainingInTimedWaitingState) {
		this.threadsRemainingInTimedWaitingState = threadsRemainingInTimedWaitingState;
	}
}
