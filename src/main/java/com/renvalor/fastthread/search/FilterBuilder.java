package com.renvalor.fastthread.search;

import com.renvalor.fastthread.entity.SearchFilter;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.HashSet;
import java.util.Set;

/**
 * Builds the search filter from the comma-separated states and dump numbers the page selected;
 * nothing selected means all. Values that name no state or number are skipped.
 */
public class FilterBuilder {
	private String threadStateValues;
	private String threadDumpValues;

	public FilterBuilder(String threadStateValues, String threadDumpValues) {
		this.threadStateValues = threadStateValues;
		this.threadDumpValues = threadDumpValues;
	}

	public SearchFilter buildFilter() {
		Set<ThreadState> states = new HashSet<ThreadState>();
		for (String value : split(threadStateValues)) {
			for (ThreadState state : ThreadState.values()) {
				if (state.name().equalsIgnoreCase(value)) {
					states.add(state);
				}
			}
		}
		Set<Integer> dumpIds = new HashSet<Integer>();
		for (String value : split(threadDumpValues)) {
			try {
				dumpIds.add(Integer.valueOf(value));
			} catch (NumberFormatException e) {
				// not a dump number
			}
		}
		return new SearchFilter(states, dumpIds);
	}

	private static String[] split(String values) {
		return values == null || values.trim().isEmpty() ? new String[0] : values.trim().split("\\s*,\\s*");
	}
}
