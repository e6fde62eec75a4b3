/*
 * Mutable holder the caller fills through setters before passing it to a TicketConnector.
 * JiraTicketConnector reads every field, sending assignee and label only when they are non-null.
 */
package com.renvalor.framework.connector.ticket;

/**
 * A ticket to open in the issue tracker about an incident.
 */
public class Ticket {

	/**
	 * Issue types, named as the tracker names them.
	 */
	public enum TYPE {
		/**
		 * Each constant's name() is sent as the issue type name, so renaming one changes what the
		 * tracker receives.
		 */
		Bug
	}

	private String projectKey;
	private String assignedTo;
	/**
	 * Defaults to Bug, so a ticket whose type is never set is still sent as a bug.
	 */
	private TYPE type = TYPE.Bug;
	private String summary;
	private String description;
	private String appName;

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(String assignedTo) {
		this.assignedTo = assignedTo;
	}

	public TYPE getType() {
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
}
