package com.renvalor.framework;

import org.apache.logging.log4j.ThreadContext;

/**
 * Technical shortcomings seen while handling a file, logged so that the parsers can be improved
 * (the technical counterpart of BusinessOppurtunity).
 */
public enum TechnicalOppurtunity {

	LESS_EVENTS ("Few GC events were recognised in the log"),
	PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE ("Peak utilization is higher than the allocated size"),
	TOO_MANY_LINES_IGNORED ("Too many lines were ignored");

	public static final String TECHNICAL_OPPURTUNITY = "Technical Oppurtunity: ";

	private String text;

	TechnicalOppurtunity (String text) {
		this.text = text;
	}

	public String logMessage() {
		return TECHNICAL_OPPURTUNITY + text + ", GC File:" + ThreadContext.get("FILE");
	}
}
