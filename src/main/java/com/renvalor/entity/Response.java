package com.renvalor.entity;

/**
 * Outcome of a JSON API call, written with Gson.
 */
public class Response {

	private Boolean status;
	private String message;
	private String results;

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setResults(String results) {
		this.results = results;
	}
}
