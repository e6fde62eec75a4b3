/*
 * Gathers search hits: each call to add updates all four maps and the total together, so the
 * counts stay in step. For example, two hits in dump 2 and then one in dump 1 give dumpStats {1=1,
 * 2=2} and resultCount 3.
 */
package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The threads a search found, per dump, with counts by state, dump and stack size.
 */
public class SearchResult {
	/**
	 * TreeMap keeps dumps in ascending id order. The state and stack size maps are LinkedHashMaps,
	 * so they keep the order in which each key was first seen.
	 */
	private Map<Integer, List<FThread>> matchingThreads = new TreeMap<Integer, List<FThread>>();
	private Map<ThreadState, AtomicInteger> stateStats = new LinkedHashMap<ThreadState, AtomicInteger>();
	private Map<Integer, AtomicInteger> dumpStats = new TreeMap<Integer, AtomicInteger>();
	private Map<StackSize, AtomicInteger> stackSizeStats = new LinkedHashMap<StackSize, AtomicInteger>();
	private int resultCount;

	public void add(int dumpId, FThread thread, StackSize stackSize) {
		matchingThreads.computeIfAbsent(dumpId, k -> new ArrayList<FThread>()).add(thread);
		stateStats.computeIfAbsent(thread.getState(), k -> new AtomicInteger()).incrementAndGet();
		dumpStats.computeIfAbsent(dumpId, k -> new AtomicInteger()).incrementAndGet();
		stackSizeStats.computeIfAbsent(stackSize, k -> new AtomicInteger()).incrementAndGet();
		resultCount++;
	}

	public Map<Integer, List<FThread>> getMatchingThreads() {
		// Returns the live map, not a copy.
		return matchingThreads;
	}

	public int getResultCount() {
		return resultCount;
	}

	public Map<ThreadState, AtomicInteger> getStateStats() {
		return stateStats;
	}

	public Map<Integer, AtomicInteger> getDumpStats() {
		return dumpStats;
	}

	public Map<StackSize, AtomicInteger> getStackSizeStats() {
		return stackSizeStats;
	}
}
