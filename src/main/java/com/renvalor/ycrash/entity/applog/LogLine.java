package com.renvalor.ycrash.entity.applog;

import com.renvalor.framework.entity.Severity;

/**
 * A line of the application log with how serious it is.
 */
public class LogLine {
	private String line;
	private Severity severity;

	public LogLine(String line, Severity severity) {
		this.line = line;
		this.severity = severity;
	}

	public String getLine() {
		return line;
	}

	public Severity getSeverity() {
		return severity;
	}
}
