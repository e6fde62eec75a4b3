package com.renvalor.fastthread.entity;

import java.util.Set;

/**
 * Which states and which dumps (1-based ids) a search looks at; an empty set means all.
 */
public class SearchFilter {
	private Set<ThreadState> states;
	private Set<Integer> dumpIds;

	public SearchFilter(Set<ThreadState> states, Set<Integer> dumpIds) {
		this.states = states;
		this.dumpIds = dumpIds;
	}

	public boolean accepts(int dumpId, FThread thread) {
		return (dumpIds.isEmpty() || dumpIds.contains(dumpId)) && (states.isEmpty() || states.contains(thread.getState()));
	}
}
