/*
 * Per-dump report for the API answer: JVMType, timestamp, thread and GC thread counts, plus lists
 * of state, group, repeating-stack, method, blocking, stack-length and resource figures and the
 * problems found. Every list field is set whole by its setter except problem, which addProblems
 * grows.
 */
package com.renvalor.fastthread.api.pojo;

import com.renvalor.framework.api.pojo.Problem;

import java.util.ArrayList;
import java.util.List;

/**
 * What the API reports about one dump.
 */
public class ThreadDumpReport {
	private String JVMType;
	private String timestamp;
	/**
	 * threadCount and gcThreadsCount are ints, so an unset count reads 0, unlike the list fields,
	 * which read null.
	 */
	private int threadCount;
	private List<ThreadsState> threadStates;
	/**
	 * ThreadGroup here is the api.pojo class in this same package, which shadows
	 * java.lang.ThreadGroup without any import.
	 */
	private List<ThreadGroup> threadGroups;
	private List<ThreadsStackTrace> repeatingStackTraces;
	private List<ThreadsMethod> mostUsedMethods;
	private List<BlockedThreads> blockedBlocker;
	private int gcThreadsCount;
	private List<ThreadsLength> stackLength;
	private List<ThreadResource> threadResources;
	private List<Problem> problem;

	public String getJVMType() {
		return JVMType;
	}

	public void setJVMType(String jVMType) {
		JVMType = jVMType;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public List<ThreadsState> getThreadStates() {
		return threadStates;
	}

	public void setThreadStates(List<ThreadsState> threadStates) {
		this.threadStates = threadStates;
	}

	public List<ThreadGroup> getThreadGroups() {
		return threadGroups;
	}

	public void setThreadGroups(List<ThreadGroup> threadGroups) {
		this.threadGroups = threadGroups;
	}

	public List<ThreadsStackTrace> getRepeatingStackTraces() {
		return repeatingStackTraces;
	}

	public void setRepeatingStackTraces(List<ThreadsStackTrace> repeatingStackTraces) {
		this.repeatingStackTraces = repeatingStackTraces;
	}

	public List<ThreadsMethod> getMostUsedMethods() {
		return mostUsedMethods;
	}

	public void setMostUsedMethods(List<ThreadsMethod> mostUsedMethods) {
		this.mostUsedMethods = mostUsedMethods;
	}

	public List<BlockedThreads> getBlockedBlocker() {
		return blockedBlocker;
	}

	public void setBlockedBlocker(List<BlockedThreads> blockedBlocker) {
		this.blockedBlocker = blockedBlocker;
	}

	public int getGcThreadsCount() {
		return gcThreadsCount;
	}

	public void setGcThreadsCount(int gcThreadsCount) {
		this.gcThreadsCount = gcThreadsCount;
	}

	public List<ThreadsLength> getStackLength() {
		return stackLength;
	}

	public void setStackLength(List<ThreadsLength> stackLength) {
		this.stackLength = stackLength;
	}

	public List<ThreadResource> getThreadResources() {
		return threadResources;
	}

	public void setThreadResources(List<ThreadResource> threadResources) {
		this.threadResources = threadResources;
	}

	/**
	 * Same rules as the response's addProblems: null is ignored, the list is created on first use
	 * and entries append with duplicates kept.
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
}
