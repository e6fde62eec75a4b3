package com.renvalor.ycrash.entity.m3;

import java.util.Set;

/**
 * Answer to the agent's M3 fin packet: the actions it should take.
 */
public class M3FinResponse {
	private Set<String> actions;

	public void setActions(Set<String> actions) {
		this.actions = actions;
	}
}
