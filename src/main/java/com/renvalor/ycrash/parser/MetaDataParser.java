/*
 * Turns lines of "key=value" text into a MetaData object that holds a host name, process id and
 * app name. parse splits each line with getKey and getValue and maps the key to a LineType. It
 * then calls the matching setter, so a repeated key overwrites the earlier value. An exception
 * inside the loop is logged, and the partly filled object is still returned.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.metadata.MetaData;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetaDataParser {

	private static final Logger s_logger = LogManager.getLogger(MetaDataParser.class);

	public static final String EQUALS = "=";

	public enum LineType {
		HOSTNAME("hostName"), PID("processId"), APPNAME("appName");

		private String text;

		LineType(String text) {
			this.text = text;
		}

		/**
		 * A constant matches when its text contains the input, checked in declaration order. So
		 * "Name" gives HOSTNAME, an empty input also gives HOSTNAME, and a null input makes
		 * contains throw.
		 */
		public static LineType fromText(String input) {
			for (LineType lineType : LineType.values()) {
				if (lineType.text.contains(input)) {
					return lineType;
				}
			}
			return null;
		}

		public String getText() {
			return text;
		}
	}

	public static MetaData parse(List<String> content) {
		MetaData data = new MetaData();
		try {
			for (String line : content) {
				String key = getKey(line);
				String value = getValue(line);
				// A null type from an unknown key is skipped so the remaining lines are still parsed.
				LineType lineType = computeLineType(key);
				if (lineType == null) {
					continue;
				}
				switch (lineType) {
				case HOSTNAME:
					data.setHostName(value);
					break;
				case PID:
					data.setProcessId(value);
					break;
				case APPNAME:
					data.setAppName(value);
					break;
				default:
				}
			}

		} catch (Exception e) {
			s_logger.error("Failed to parse metadata: " + ExceptionUtil.getDetails(e));
		}
		return data;
	}

	public static LineType computeLineType(String value) {
		return LineType.fromText(value);
	}

	public static final int EQUALS_LEN = EQUALS.length();

	/**
	 * Returns null instead of throwing when ploughing fails or yields null, because trim on null
	 * throws inside the try; getValue below works the same way.
	 */
	public static String getKey(String line) {
		try {
			String key = ParserUtil.ploughFromStart(line, EQUALS);
			return key.trim();
		} catch (Exception e) {
		}
		return null;
	}

	public static String getValue(String line) {
		try {
			String value = ParserUtil.plough(line, EQUALS, EQUALS_LEN);
			return value.trim();
		} catch (Exception e) {
		}
		return null;
	}

}
