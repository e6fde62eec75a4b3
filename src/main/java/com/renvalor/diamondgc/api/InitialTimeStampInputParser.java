package com.renvalor.diamondgc.api;

import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDateFormat;
import com.renvalor.util.StringUtil;

import java.net.URLEncoder;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The optional "initialTimestamp" parameter: the wall-clock time the JVM started, e.g. 2017-12-25T10:00:00.000-0700,
 * so that a log with uptime stamps only is shown in real time.
 */
public class InitialTimeStampInputParser {
	private static final Logger s_logger = LogManager.getLogger(InitialTimeStampInputParser.class);

	public static final String INITIAL_TIMESTAMP = "initialTimestamp";
	public static final String NO_SUFFIX = "";

	/** null without the parameter; IllegalArgumentException when it is not a valid time. */
	public static GCEventCalendar parse(HttpServletRequest request) {
		String value = request.getParameter(INITIAL_TIMESTAMP);
		if (!StringUtil.isValid(value)) {
			return null;
		}
		Calendar calendar = TimeFilterInputParser.createCalendar(value.trim());
		String zone = value.trim().replace("%2B", "+");
		zone = zone.length() >= 5 ? zone.substring(zone.length() - 5) : "";
		s_logger.info(INITIAL_TIMESTAMP + ": " + value);
		return new GCEventCalendar(calendar, GCEventDateFormat.ABSOLUTE, zone);
	}

	public static String buildURLSuffix(HttpServletRequest request) {
		try {
			String value = request == null ? null : request.getParameter(INITIAL_TIMESTAMP);
			if (!StringUtil.isValid(value)) {
				return NO_SUFFIX;
			}
			return INITIAL_TIMESTAMP + "=" + URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return NO_SUFFIX;
		}
	}
}
