/*
 * Keeps a severity, a pattern and a counter, fixed when the object is built, and five texts plus a
 * process error counter that are set afterwards. Each text stays null until its setter runs.
 * ProblemCountDescriptionType picks the API, incident header or report header text from this
 * object.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.framework.entity.Severity;

/**
 * One numbered problem or warning with the texts each place shows it in: inline, report header,
 * detail page, API answer and the incident report header.
 */
public class ProblemCountDescription {
	private Severity severity;
	private Pattern pattern;
	/**
	 * Has no setter, so it keeps the value given to the constructor.
	 */
	private int counter;
	private String description;
	private String headerDescription;
	private String detailedDescription;
	private String apiDescription;
	private String yCHeaderDescription;
	/**
	 * Settable on its own and separate from counter; it starts at zero.
	 */
	private int processErrorCounter;

	/**
	 * counter is unboxed into an int field, so a null value throws NullPointerException here.
	 */
	public ProblemCountDescription(Severity severity, Pattern pattern, Integer counter) {
		this.severity = severity;
		this.pattern = pattern;
		this.counter = counter;
	}

	public Severity getSeverity() {
		return severity;
	}

	public Pattern getPattern() {
		return pattern;
	}

	public int getCounter() {
		return counter;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHeaderDescription() {
		return headerDescription;
	}

	public void setHeaderDescription(String headerDescription) {
		this.headerDescription = headerDescription;
	}

	public String getDetailedDescription() {
		return detailedDescription;
	}

	public void setDetailedDescription(String detailedDescription) {
		this.detailedDescription = detailedDescription;
	}

	public String getApiDescription() {
		return apiDescription;
	}

	public void setApiDescription(String apiDescription) {
		this.apiDescription = apiDescription;
	}

	public String getYCHeaderDescription() {
		return yCHeaderDescription;
	}

	public void setYCHeaderDescription(String yCHeaderDescription) {
		this.yCHeaderDescription = yCHeaderDescription;
	}

	public int getProcessErrorCounter() {
		return processErrorCounter;
	}

	public void setProcessErrorCounter(int processErrorCounter) {
		this.processErrorCounter = processErrorCounter;
	}
}
