/*
 * Reads the optional time-window parameters of a servlet request and turns them into a
 * TimeFilterInput: either an absolute range from startTime and/or endTime timestamps, or a
 * relative period (a count followed by a unit) from beforeEndTime. parse rejects beforeEndTime
 * mixed with either timestamp, then hands off to the relative or absolute parser. Timestamps go
 * through createCalendar, which retries once after URL-decoding. buildURLSuffix goes the other way
 * and re-encodes whichever of the three parameters are present into a query string.
 */
package com.renvalor.diamondgc.api;

import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeFilterInputParser {
	private static final Logger s_logger = LogManager.getLogger(TimeFilterInputParser.class);
	
	public static final String START_TIME 	= "startTime";
	public static final String END_TIME 	= "endTime";
	public static final String BEFORE_END_TIME = "beforeEndTime";
	
	public static final String INVALID_COMBINATION = "Invalid combination. Allowed Parameters are:startTime or"
													+ END_TIME + " or " + START_TIME
													+ ", " + END_TIME + " or " + BEFORE_END_TIME + ".";
	
	public static final String CORRECT_FORMAT = "It should be of format: 2017-12-25T10:00:00.000-0700";
	public static final String INVALID_TIME = " is invalid Time. " + CORRECT_FORMAT;
	public static final String INVALID_TIME_UNIT = " is invalid Time unit. Allowed values are: " + TimeUnitType.textValues();
	public static final String INVALID_TIME_PERIOD = " is invalid Time Period. It should be an integer. Example: 3, 30, 300, 3000";
	public static final String NO_SUFFIX = "";
	
	/**
	 * Returns null when all three parameters are blank, so callers must treat null as no time
	 * filter. Validation errors are logged and rethrown as IllegalArgumentException. Any other
	 * exception, such as the NullPointerException from a null request, is replaced by a generic
	 * IllegalArgumentException and its cause is dropped.
	 */
	public static TimeFilterInput parse(HttpServletRequest request) {
		TimeFilterInput timeFilters = null;
		
		try {
			String startTime 		= request.getParameter(START_TIME);
			String endTime 			= request.getParameter(END_TIME);
			String beforeEndTime 	= request.getParameter(BEFORE_END_TIME);
			
			
			boolean isStartTime 	= StringUtil.isValid(startTime);
			boolean isEndTime 		= StringUtil.isValid(endTime);
			boolean isBeforeEndTime = StringUtil.isValid(beforeEndTime);
			
			if (!(isStartTime) && !(isEndTime) && !(isBeforeEndTime)) {
				return timeFilters;
			}
			
			// Must run before the branches below. beforeEndTime is tested first, so without this
			// check a timestamp sent alongside it would be silently ignored.
			validateInputCombination(isStartTime, isEndTime, isBeforeEndTime);
			
			if (isBeforeEndTime) {
				return parseBeforeEndTime(beforeEndTime);
			}
			
			if (isStartTime || isEndTime) {
				return parseStartEndTime(startTime, endTime);
			}
			
			
		} catch (IllegalArgumentException e) {
			s_logger.error("IllegalArgumentException: " + e.getMessage());
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to parse time filters");
		}
		
		return timeFilters;
	}

	/**
	 * Either argument may be blank, and the matching calendar is then passed as null, so the
	 * resulting filter can be open on one side.
	 */
	private static TimeFilterInput parseStartEndTime(String startTime, String endTime) {
		
		Calendar startTimeCalendar = null;
		Calendar endTimeCalendar = null;

		if (StringUtil.isValid(startTime)) {
			startTimeCalendar = createCalendar(startTime);
		}
		
		if (StringUtil.isValid(endTime)) {
			endTimeCalendar = createCalendar(endTime);
		}
		
		return new TimeFilterInput(startTimeCalendar, endTimeCalendar);
	}
	
	private static TimeFilterInput parseBeforeEndTime(String beforeEndTime) {
		
		// Separate the time value and time unit value
		int index=0;
		// Stops at the first letter, so "12h" gives index 2, period "12" and unit "h". "h" alone
		// gives an empty period, which fails to parse. There is no range check, so "-5h" or "0h"
		// is accepted.
		for(index=0; index < beforeEndTime.length(); index++) {
			if(Character.isLetter(beforeEndTime.charAt(index))) {
				break;
			}
		}
		
		String timePeriodString = beforeEndTime.substring(0, index);
		String timeUnitString = beforeEndTime.substring(index);
		
		int timePeriod = 0;
		try { 
			timePeriod = Integer.valueOf(timePeriodString.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(timePeriodString + INVALID_TIME_PERIOD);
		}
		
		// An unknown unit comes back as null rather than as an exception, so the check below is
		// what reports it.
		TimeUnitType tu = TimeUnitType.parse(timeUnitString);
		
		if (tu == null) {
			throw new IllegalArgumentException(timeUnitString + INVALID_TIME_UNIT);
		}
		
		return new TimeFilterInput(timePeriod, tu);
	}

	/**
	 * Accepted sets are startTime alone, endTime alone, both of them, or beforeEndTime alone. Any
	 * set that pairs beforeEndTime with a timestamp throws.
	 */
	private static void validateInputCombination(boolean isStartTime, boolean isEndTime, boolean isBeforeEndTime) {
		
		// Only Three Valid Options are:: startTime or endTime or startTime, endTime or beforeEndTime
		
		if (isStartTime && isEndTime && isBeforeEndTime) {
			throw new IllegalArgumentException(INVALID_COMBINATION );
		} else if(isStartTime && isBeforeEndTime) {
			throw new IllegalArgumentException(INVALID_COMBINATION );
		} else if(isEndTime && isBeforeEndTime) {
			throw new IllegalArgumentException(INVALID_COMBINATION );
		} else {
			// Valid combination
		}
	}
	
	/**
	 * Needs millisecond precision and a numeric offset, as in 2017-12-25T10:00:00.000-0700. A new
	 * SimpleDateFormat is built on every call because that class is not thread-safe. On any parse
	 * failure this method falls back to decodeCreateCalendar instead of throwing.
	 */
	public static Calendar createCalendar(String timeStamp){
		 try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			Calendar startCalendar = Calendar.getInstance();
			startCalendar.setTime(formatter.parse(timeStamp));
			return startCalendar;
		} catch (Exception e) {
			s_logger.error("Failed to create Calendar Object: " + ExceptionUtil.getDetails(e));
			return decodeCreateCalendar(timeStamp);
		}
	}
	
	/**
	 * Handles values that still carry URL escapes: a trailing "%2B0530" decodes to "+0530", which
	 * the Z pattern accepts. A failure here is final, and the error reports the undecoded string.
	 */
	private static Calendar decodeCreateCalendar(String timeStamp) {
		try {
			String decodedTimestamp = URLDecoder.decode(timeStamp, "UTF-8");
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			Calendar startCalendar = Calendar.getInstance();
			startCalendar.setTime(formatter.parse(decodedTimestamp));
			return startCalendar;
		} catch (Exception e) {
			s_logger.error("Failed to create Calendar Object: " + ExceptionUtil.getDetails(e));
			throw new IllegalArgumentException(timeStamp + INVALID_TIME);
		}
	}
	
	/**
	 * Emits startTime, endTime and beforeEndTime in that order. Each value is URL-encoded, pairs
	 * are joined by '&', and there is no leading '?' or '&'. Blank parameters are left out and the
	 * combination is not checked. A null request or an encoding failure yields the empty string.
	 */
	public static String buildURLSuffix(HttpServletRequest request) {
		
		try {
			
			if (request == null){
				return NO_SUFFIX;
			}
			
			String startTime 		= request.getParameter(START_TIME);
			String endTime 			= request.getParameter(END_TIME);
			String beforeEndTime 	= request.getParameter(BEFORE_END_TIME);
			
			boolean isStartTime 	= StringUtil.isValid(startTime);
			boolean isEndTime 		= StringUtil.isValid(endTime);
			boolean isBeforeEndTime = StringUtil.isValid(beforeEndTime);
			
			StringBuilder suffix = new StringBuilder();
			
			boolean isParameterBuilt = Boolean.FALSE;
			if (isStartTime) {
				suffix.append(START_TIME).append("=").append(URLEncoder.encode(startTime, "UTF-8"));
				isParameterBuilt = Boolean.TRUE;
			}
			
			if (isEndTime) {
				
				if (isParameterBuilt) {
					suffix.append("&");
				}
				suffix.append(END_TIME).append("=").append(URLEncoder.encode(endTime, "UTF-8"));
				isParameterBuilt = Boolean.TRUE;
			}

			if (isBeforeEndTime) {
				
				if (isParameterBuilt) {
					suffix.append("&");
				}
				suffix.append(BEFORE_END_TIME).append("=").append(URLEncoder.encode(beforeEndTime, "UTF-8"));
				isParameterBuilt = Boolean.TRUE;
			}
			
			return suffix.toString();
			
		} catch (Exception e) {
			s_logger.error("Failed to create Calendar Object: " + ExceptionUtil.getDetails(e));
		}
		return NO_SUFFIX;
	}
}
