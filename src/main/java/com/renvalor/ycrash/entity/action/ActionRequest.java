/*
 * Plain holder for one action call's endpoint, key, action names and waitFor flag. Every field
 * starts null and is set through the setters.
 */
package com.renvalor.ycrash.entity.action;

import java.util.List;

/**
 * A call of the capture agent's action API: where, with which key, which actions.
 */
public class ActionRequest {
	private String endpoint;
	private String key;
	private List<String> actions;
	/**
	 * Boxed, so an unset flag stays null rather than false.
	 */
	private Boolean waitFor;

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<String> getActions() {
		return actions;
	}

	public void setActions(List<String> actions) {
		this.actions = actions;
	}

	public Boolean getWaitFor() {
		return waitFor;
	}

	public void setWaitFor(Boolean waitFor) {
		this.waitFor = waitFor;
	}
}
