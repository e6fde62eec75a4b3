/*
 * Lists the supported time units, each with a short text form used for parsing and display. parse
 * maps user text back to a constant, textValues builds and caches the list of accepted forms, and
 * the two normalize methods scale float times between units.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.parser.PostParser;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum TimeUnitType {
	
	MILLISECOND("ms"),
	SECOND("sec"),
	MINUTE("min"),
	HOUR("hr"),
	DAY("day");
	
	private String text;
	
	private static final Logger s_logger = LogManager.getLogger(PostParser.class);
	
	private TimeUnitType(String text) {
		this.text = text; 
	}
	
	/**
	 * Matches the trimmed text against each constant's short form ignoring case, so " Sec " gives
	 * SECOND. Text that StringUtil.isValid rejects, an unknown form, or any exception all give
	 * null, so callers must handle null.
	 */
	public static TimeUnitType parse(String text) {
		try {
			if (!StringUtil.isValid(text)) {
				return null;
			}
			
			text = text.trim();
			for (TimeUnitType tu : values()) {
				if (tu.text.equalsIgnoreCase(text)) {
					return tu;
				}
			}
			
			return null;
		} catch(Exception e) {
			return null;
		}
	}
		
	
	public String getText() {
		return text;
	}
	
	@Override
	public String toString() {
		return text;
	}
	
	/**
	 * Cache for textValues, built on the first call; later calls return the stored "ms, sec, min,
	 * hr, day".
	 */
	private static String s_textValue;
	public static String textValues() {
		if (StringUtil.isValid(s_textValue)) {
			return s_textValue;
		}
		boolean isFirst = true;
		StringBuilder sb = new StringBuilder();
		for (TimeUnitType tu : values()) {
			if (!isFirst) {
				sb.append(", ");
			}
			sb.append(tu.getText());
			isFirst = false;
		}
		
		s_textValue = sb.toString();
		return s_textValue;
	}
	
	/**
	 * For MILLISECOND the time is multiplied by 1000 (2.5 gives 2500.0); every other unit, null
	 * included, returns the time unchanged.
	 */
	public static float normalize(float time, TimeUnitType tu) {
		try {
			if (tu == MILLISECOND) {
				return time * 1000f;
			}
			
			return time;
		}catch(Exception ex) {
			s_logger.error("Failed to normalize: " + ExceptionUtil.getDetails(ex));
			return 0f;
		}
	}
	
	/**
	 * Only SECOND passes through unchanged; every other unit, null included, is divided by 1000,
	 * so 1500 with MILLISECOND gives 1.5.
	 */
	public static float normalizeToSeconds(float time, TimeUnitType tu) {
		try {
			if (tu == SECOND) {
				return time;
			}
			
			return time/1000f;
		}catch(Exception ex) {
			s_logger.error("Failed to normalizeToSeconds: " + ExceptionUtil.getDetails(ex));
			return 0f;
		}
	}
}
