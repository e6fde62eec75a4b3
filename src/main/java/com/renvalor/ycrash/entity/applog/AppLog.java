/*
 * Holds an analysed application log as a list of lines, each with its severity.
 */
package com.renvalor.ycrash.entity.applog;

import java.util.List;

/**
 * The analysed application log.
 */
public class AppLog {
	private List<LogLine> lines;

	public AppLog(List<LogLine> lines) {
		this.lines = lines;
	}

	public List<LogLine> getLines() {
		return lines;
	}
}
