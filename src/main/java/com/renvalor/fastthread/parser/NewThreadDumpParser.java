package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Recognises the start of a HotSpot dump: an optional "yyyy-MM-dd HH:mm:ss" line followed by
 * "Full thread dump <JVM> (<version>):".
 */
public class NewThreadDumpParser {
	private static final Logger s_logger = LogManager.getLogger(NewThreadDumpParser.class);
	public static final String FULL_THREAD_DUMP = "Full thread dump";
	public static final String TIMESTAMP_REGEX = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}";
	public static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static boolean isNewThreadDumpStart(String line) {
		return line != null && line.contains(FULL_THREAD_DUMP);
	}

	/**
	 * Returns a new dump when the line starts one, otherwise null. A timestamp line takes the
	 * "Full thread dump" line after it too, so the caller's next line is the one after the header.
	 */
	public ThreadDump parse(String line, PeekingIterator<String> iterator) {
		try {
			String trimmed = line.trim();
			if (trimmed.matches(TIMESTAMP_REGEX) && iterator.hasNext() && isNewThreadDumpStart(iterator.peek())) {
				ThreadDump threadDump = new ThreadDump();
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(new SimpleDateFormat(TIMESTAMP_PATTERN).parse(trimmed));
				threadDump.setTimestamp(calendar);
				threadDump.setJVMType(jvmType(iterator.next()));
				return threadDump;
			}
			if (isNewThreadDumpStart(line)) {
				ThreadDump threadDump = new ThreadDump();
				threadDump.setJVMType(jvmType(line));
				return threadDump;
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse dump header: " + line + ", because: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	private static String jvmType(String headerLine) {
		String type = ParserUtil.plough(headerLine, FULL_THREAD_DUMP, FULL_THREAD_DUMP.length());
		if (!StringUtil.isValid(type)) {
			return null;
		}
		type = type.trim();
		return type.endsWith(":") ? type.substring(0, type.length() - 1) : type;
	}
}
