/*
 * Reads the timestamp of one GC log line into a GCEventCalendar. parse() picks a reader by
 * TimestampType, and each reader either builds an absolute calendar from a date in the line or
 * passes seconds-since-start to relative(). relative() is the only place uptime becomes a
 * calendar: it starts from the log's initial timestamp when gcLog has one, otherwise from
 * 1970-01-01 00:00 local time. The class keeps no mutable state, and each call creates its own
 * SimpleDateFormat. Exceptions raised under parse() are logged at debug level and returned as
 * null.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDateFormat;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.util.ExceptionUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the timestamp of one log line in the format its parser uses. A date in the line gives an ABSOLUTE time, kept
 * in the line's own zone (e.g. "+0100"). Uptime alone ("1.992:", "[0.667s]") gives a RELATIVE time counted from
 * 1970-01-01 00:00 local time, or from the initial timestamp the user gave (then ABSOLUTE). Returns null when the
 * line has no timestamp.
 */
public class UniversalTimestampParser {
	private static final Logger s_logger = LogManager.getLogger(UniversalTimestampParser.class);

	// 2019-07-11T15:44:47.888+0100 (the zone may be missing, the millis may be written with a comma)
	private static final Pattern ISO_DATE = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})[.,](\\d{3})([+-]\\d{4}|Z)?");
	// "1.992: " at the start of the line or after a space/bracket/colon
	private static final Pattern CLASSIC_UPTIME = Pattern.compile("(?:^|[\\s\\[:])(\\d+[.,]\\d+): ");
	// [0.667s] [667ms] [667000000ns]
	private static final Pattern UNIFIED_UPTIME = Pattern.compile("\\[(\\d+(?:[.,]\\d+)?)(s|ms|ns)\\]");
	/**
	 * Captures the quoted value of a timestamp attribute, which is tried first as an ISO date and
	 * then against IBM_OLD_DATE_FORMATS.
	 */
	private static final Pattern XML_TIMESTAMP = Pattern.compile("timestamp=\"([^\"]+)\"");
	// logcat: 03-29 14:40:40.570
	private static final Pattern ANDROID_DATE = Pattern.compile("(\\d{2})-(\\d{2}) (\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{3})");
	/**
	 * Skips two whitespace-separated tokens after "<GC:" and captures the number that follows,
	 * e.g. "<GC: a b 3.456" gives 3.456 seconds.
	 */
	private static final Pattern HP_UPTIME = Pattern.compile("<GC:\\s*\\S+\\s+\\S+\\s+(\\d+(?:\\.\\d+)?)");
	/**
	 * Captures only the first number of a "start-end:" pair after a closing bracket, e.g. "]
	 * 12.5-12.7:" gives 12.5.
	 */
	private static final Pattern COMPACT_UPTIME = Pattern.compile("\\]\\s*(\\d+(?:\\.\\d+)?)-\\d+(?:\\.\\d+)?:");
	/**
	 * Tried in order, the first with a weekday name and the second without; both are parsed with
	 * Locale.US, so English month and day names match whatever the default locale is.
	 */
	private static final String[] IBM_OLD_DATE_FORMATS = { "EEE MMM dd HH:mm:ss yyyy", "MMM dd HH:mm:ss yyyy" };

	public static GCEventCalendar parse(TimestampType type, String line, GCLog gcLog) {
		if (type == null || line == null) {
			return null;
		}
		try {
			switch (type) {
			case CLASSIC:
				return parseClassic(line, gcLog);
			case UNIFIED:
				return parseUnified(line, gcLog);
			case IBM:
			case IBM_OLD:
				return parseXMLTimestamp(line);
			case HP:
				return parseUptime(HP_UPTIME, line, gcLog);
			case ANDROID:
				return parseAndroid(line);
			case COMPACT:
				GCEventCalendar when = parseUptime(COMPACT_UPTIME, line, gcLog);
				// If the compact uptime is missing, the line is read as a classic line, which
				// tries an ISO date and then "secs: " uptime.
				return when != null ? when : parseClassic(line, gcLog);
			default:
				return null;
			}
		} catch (Exception e) {
			s_logger.debug("No timestamp in: " + line + ", " + ExceptionUtil.getBriefDetails(e));
			return null;
		}
	}

	/**
	 * The seconds since JVM start given as a token (e.g. jstat's Timestamp column "12.5").
	 */
	public static GCEventCalendar parseTimeStampRelativeFormat(String secondsToken, String line, GCLog gcLog) {
		try {
			// Accepts a comma decimal separator, e.g. " 12,5" gives 12.5 s, which is 12500 ms past
			// the base; a null or non-numeric token ends in the catch.
			return relative(Double.parseDouble(secondsToken.trim().replace(',', '.')), gcLog);
		} catch (Exception e) {
			s_logger.debug("Not a relative timestamp: " + secondsToken + " in " + line);
			return null;
		}
	}

	private static GCEventCalendar parseClassic(String line, GCLog gcLog) {
		// A date anywhere in the line wins over the uptime, so a line carrying both yields an
		// ABSOLUTE calendar; if toAbsolute fails, the uptime is tried.
		GCEventCalendar absolute = parseISODate(line);
		if (absolute != null) {
			return absolute;
		}
		return parseUptime(CLASSIC_UPTIME, line, gcLog);
	}

	private static GCEventCalendar parseUnified(String line, GCLog gcLog) {
		int decorationsEnd = line.indexOf("] ");
		// Only the text up to the first "] " is searched, so bracketed numbers in the message are
		// not read as decorations; when "] " is absent or at index 0, the whole line is searched.
		String decorations = decorationsEnd > 0 ? line.substring(0, decorationsEnd + 1) : line;
		Matcher date = ISO_DATE.matcher(decorations);
		// A date counts only when the decorations start with "["; otherwise the uptime decoration
		// is looked for.
		if (date.find() && decorations.startsWith("[")) {
			return toAbsolute(date);
		}
		Matcher uptime = UNIFIED_UPTIME.matcher(decorations);
		if (!uptime.find()) {
			return null;
		}
		// Converts the value to seconds, e.g. [667ms] and [667000000ns] both become 0.667.
		double value = Double.parseDouble(uptime.group(1).replace(',', '.'));
		if ("ms".equals(uptime.group(2))) {
			value /= 1000d;
		} else if ("ns".equals(uptime.group(2))) {
			value /= 1000000000d;
		}
		return relative(value, gcLog);
	}

	private static GCEventCalendar parseISODate(String line) {
		Matcher matcher = ISO_DATE.matcher(line);
		return matcher.find() ? toAbsolute(matcher) : null;
	}

	private static GCEventCalendar toAbsolute(Matcher matcher) {
		try {
			String zone = matcher.group(3);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			// "+0100" becomes "GMT+01:00", "Z" becomes "GMT", and a missing zone uses the JVM
			// default; the raw zone text, or "" when absent, is what is stored.
			TimeZone timeZone = zone == null ? TimeZone.getDefault()
					: TimeZone.getTimeZone("GMT" + ("Z".equals(zone) ? "" : zone.substring(0, 3) + ":" + zone.substring(3)));
			format.setTimeZone(timeZone);
			// Rejoining the two groups with "." makes "15:44:47,888" parse the same as
			// "15:44:47.888".
			Date date = format.parse(matcher.group(1) + "." + matcher.group(2));
			Calendar calendar = Calendar.getInstance(timeZone);
			calendar.setTime(date);
			return new GCEventCalendar(calendar, GCEventDateFormat.ABSOLUTE, zone == null ? "" : zone);
		} catch (Exception e) {
			// On null, parseClassic and parseXMLTimestamp fall back to their other readers, while
			// parseUnified returns the null as is.
			return null;
		}
	}

	private static GCEventCalendar parseUptime(Pattern pattern, String line, GCLog gcLog) {
		Matcher matcher = pattern.matcher(line);
		if (!matcher.find()) {
			return null;
		}
		return relative(Double.parseDouble(matcher.group(1).replace(',', '.')), gcLog);
	}

	/**
	 * With an initial timestamp of 10:00:00.000 and 1.992 seconds, the result is 10:00:01.992,
	 * ABSOLUTE, with the initial timestamp's zone text; without one it is 1970-01-01 00:00:01.992
	 * local, RELATIVE, with a null zone.
	 */
	private static GCEventCalendar relative(double seconds, GCLog gcLog) {
		GCEventCalendar initial = gcLog != null ? gcLog.getInitialTimeStamp() : null;
		Calendar calendar;
		GCEventDateFormat format;
		String zone;
		if (initial != null && initial.getWhen() != null) {
			// The clone keeps the log's shared initial calendar unchanged; without it, every event
			// would move that calendar and offsets would pile up.
			calendar = (Calendar) initial.getWhen().clone();
			format = GCEventDateFormat.ABSOLUTE;
			zone = initial.getTimeZoneStr();
		} else {
			calendar = Calendar.getInstance();
			// clear() also zeroes the milliseconds, which set(y, m, d, h, min, s) leaves
			// untouched, so the base does not carry the current millisecond.
			calendar.clear();
			calendar.set(1970, Calendar.JANUARY, 1, 0, 0, 0);
			format = GCEventDateFormat.RELATIVE;
			zone = null;
		}
		// Rounded to the nearest millisecond.
		calendar.setTimeInMillis(calendar.getTimeInMillis() + Math.round(seconds * 1000d));
		return new GCEventCalendar(calendar, format, zone);
	}

	private static GCEventCalendar parseXMLTimestamp(String line) {
		Matcher matcher = XML_TIMESTAMP.matcher(line);
		if (!matcher.find()) {
			return null;
		}
		String value = matcher.group(1).trim();
		GCEventCalendar iso = parseISODate(value);
		if (iso != null) {
			return iso;
		}
		for (String pattern : IBM_OLD_DATE_FORMATS) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
				// Non-lenient, so an impossible date such as Feb 30 fails and the next format is
				// tried.
				format.setLenient(false);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(format.parse(value));
				return new GCEventCalendar(calendar, GCEventDateFormat.ABSOLUTE, "");
			} catch (Exception e) {
				// try the next pattern
			}
		}
		return null;
	}

	/** logcat has no year: the current year is taken. */
	private static GCEventCalendar parseAndroid(String line) {
		Matcher matcher = ANDROID_DATE.matcher(line);
		if (!matcher.find()) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		// The year comes from the current clock, and the one-based month in the line becomes
		// Calendar's zero-based month, e.g. "03-29" gives MARCH.
		calendar.set(calendar.get(Calendar.YEAR), Integer.parseInt(matcher.group(1)) - 1, Integer.parseInt(matcher.group(2)),
				Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)), Integer.parseInt(matcher.group(5)));
		// Needed because the six-argument set() keeps the current time's milliseconds from
		// getInstance().
		calendar.set(Calendar.MILLISECOND, Integer.parseInt(matcher.group(6)));
		return new GCEventCalendar(calendar, GCEventDateFormat.ABSOLUTE, "");
	}
}
