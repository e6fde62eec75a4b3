package com.renvalor.ycrash.entity.m3;

import java.util.Set;
import java.util.TreeSet;

/**
 * Actions taken for one device, stored as JSON in m3-action-history.txt.
 */
public class M3ActionsHistory {
	private Set<M3Action> actions = new TreeSet<M3Action>();

	public Set<M3Action> getActions() {
		return actions;
	}

	public void addActions(Set<M3Action> newActions) {
		if (actions == null) {
			actions = new TreeSet<M3Action>();
		}
		actions.addAll(newActions);
	}
}
