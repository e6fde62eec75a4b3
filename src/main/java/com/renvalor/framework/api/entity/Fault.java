package com.renvalor.framework.api.entity;

/**
 * The reason and details of a failed API request, part of the error response (JSON via Gson,
 * XML via org.json, which reads the getters).
 */
public class Fault {

	private String reason;
	private String details;

	public Fault(String reason, String details) {
		this.reason = reason;
		this.details = details;
	}

	public String getReason() {
		return reason;
	}

	public String getDetails() {
		return details;
	}
}
