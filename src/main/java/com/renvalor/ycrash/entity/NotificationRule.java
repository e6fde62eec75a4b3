/*
 * Holds one notification rule with an optional id. The four-argument constructor leaves the id
 * null.
 */
package com.renvalor.ycrash.entity;

import java.util.List;

/**
 * Who is mailed when an incident of a host/application arrives; a blank host or app matches any.
 */
public class NotificationRule {
	private Integer id;
	private String host;
	private String app;
	private List<String> emails;
	private String status;

	public NotificationRule(String host, String app, List<String> emails, String status) {
		this(null, host, app, emails, status);
	}

	public NotificationRule(Integer id, String host, String app, List<String> emails, String status) {
		this.id = id;
		this.host = host;
		this.app = app;
		this.emails = emails;
		this.status = status;
	}

	/**
	 * Status is kept as text. Only "true", in any letter case, counts as active, so null or any
	 * other value is inactive.
	 */
	public boolean isActive() {
		return "true".equalsIgnoreCase(status);
	}

	public Integer getId() {
		return id;
	}

	public String getHost() {
		return host;
	}

	public String getApp() {
		return app;
	}

	public List<String> getEmails() {
		return emails;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Status is the only field that can change after construction.
	 */
	public void setStatus(String status) {
		this.status = status;
	}
}
