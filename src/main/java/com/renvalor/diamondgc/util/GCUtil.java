/*
 * Derives summary facts from a parsed GCLog's event list: the first events that carry a time
 * stamp, heap size, perm or metaspace figure, the last time-stamped event or log line, and the JVM
 * run duration. That duration is cached on the GCLog and reused by the duration text, the pretty
 * format and the happy-face check. Scans from the front or the back stop after a small fixed
 * number of events, so a sparse log can yield -1 or null even when a later event holds data. Most
 * methods catch any exception, log it, and fall back to 0, -1, null, an empty string or "n/a"; the
 * add and subtract helpers let exceptions reach the caller instead. isGCLog asks each parser's
 * detector in turn whether the lines are a GC log.
 */
package com.renvalor.diamondgc.util;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDateFormat;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.JStatMetrics;
import com.renvalor.diamondgc.entity.UCCR;
import com.renvalor.diamondgc.entity.g1.G1EventHeapSize;
import com.renvalor.diamondgc.parser.CompactFormatParser;
import com.renvalor.diamondgc.parser.G1GCParser;
import com.renvalor.diamondgc.parser.GCLineParser;
import com.renvalor.diamondgc.parser.IBMGCParser;
import com.renvalor.diamondgc.parser.IBMOldGCParser;
import com.renvalor.diamondgc.parser.UniqueCMSParser;
import com.renvalor.diamondgc.parser.UniversalTimestampParser;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.reporter.ThroughputHTMLBuilder;
import com.renvalor.framework.TechnicalOppurtunity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCUtil {

	private static final Logger s_logger = LogManager.getLogger(GCUtil.class);


	public static final int LINES_REWIND_THRESHOLD = 300;
	/**
	 * Used by lastGCEventTimeStamp and rawJVMDuration as the number of trailing events examined,
	 * from the last back to the fifth from last.
	 */
	public static final int EVENTS_REWIND_THRESHOLD = 5;	// when we have issues like empty Date TimeStamps
	/**
	 * Loops test ++counter <= 5, so they cover six events, indices 0 to 5;
	 * previousValidOverallHeapSize also uses it as the step count for its backward walk.
	 */
	public static final int EVENTS_FORWARD_THRESHOLD = 5;	// when we have issues like empty Date TimeStamps
	/**
	 * Not final, so other code can change it at run time; isHappyFace reads it on every call.
	 * 30*60*1000 is 1,800,000 ms.
	 */
	public static int MEASUREMENT_DURATION_THRESHOLD_MS = 30*60*1000; // 30 minutes
	/**
	 * lastTimeStamp takes the smaller of this and the line count.
	 */
	public static final int LINES_TO_PARSE = 100;
	public static final String HRS = " hrs";
    public static final String MINUTES = " minutes";
    public static final String SECONDS = " seconds";
	/**
	 * All time units are in milliseconds; DAYS_5 is 432,000,000, which still fits in an int.
	 */
	public static final int SECOND = 1000;
	public static final int MINUTE = 60 * SECOND;
	public static final int HOUR = 60 * MINUTE;
	public static final int DAY = 24 * HOUR;
	public static final int DAYS_5 = 5 * DAY;
	/**
	 * Only counts strictly above this make tooManyLinesIgnored log and return true; exactly 600
	 * does not.
	 */
	public static final int LINES_IGNORE_THRESHOLD = 600;

	/**
	 * Three-way answer: FALSE when any passed flag is true, when the duration is 0, when the GC
	 * time percentage is zero or less, or on any exception, including a null result or builder;
	 * null when the run is shorter than MEASUREMENT_DURATION_THRESHOLD_MS; TRUE otherwise. The
	 * flags are checked before the duration, so a detected problem gives FALSE even for a short
	 * run.
	 */
	public static Boolean isHappyFace(GCAnalysisResult result, ThroughputHTMLBuilder throughputHTMLBuilder, boolean...isProblemsDetected) {
		try {
			for (boolean isProblemDetected : isProblemsDetected)
				if (isProblemDetected)
					return Boolean.FALSE;
			// May also store a computed duration on the GCLog, see rawJVMDuration.
			long rawJVMDuration = GCUtil.rawJVMDuration(result.getGcLog());
			if (rawJVMDuration == 0)
				return Boolean.FALSE;
			// Example: a 20-minute run, 1,200,000 ms, is below 1,800,000 and returns null before
			// the GC time is looked at.
			if (rawJVMDuration < GCUtil.MEASUREMENT_DURATION_THRESHOLD_MS)
				return null;
			if (throughputHTMLBuilder.getGCTimePercentage() <= 0.0f)
				return Boolean.FALSE;
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to compute isHappyFace: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}


	/**
	 * Returns the index of the first of events 0 through 5 whose getWhen is non-null, -1 if none
	 * of those six has one, and 0, not -1, for a null or empty log. With fewer than six events and
	 * none time-stamped, get runs past the end and the catch returns -1.
	 */
	public static int firstValidTimeStampEventCounter(GCLog gcLog) {
		try {
			if (gcLog == null || gcLog.getGcEvents() == null || (gcLog.getGcEvents().size() == 0))
				return 0;
			List<GCEvent> gcEvents = gcLog.getGcEvents();
			int forwardCounter = 0;
			Calendar firstGCEventTimeStamp = null;
			do {
				GCEvent event = gcEvents.get(forwardCounter);
				firstGCEventTimeStamp = event.getWhen();
				if (firstGCEventTimeStamp != null)
					return forwardCounter;
			} while (++forwardCounter <= EVENTS_FORWARD_THRESHOLD);
			return -1;
		} catch (Exception e) {
			s_logger.error("Failed to figure out first valid time stamp event" + ExceptionUtil.getDetails(e));;;
		}
		return -1;
	}

	/**
	 * Same six-event scan, but an event qualifies only if it has an overall size with a non-null
	 * end heap size; -1 for a null or empty log, when none qualifies, or when a short list makes
	 * get run past the end.
	 */
	public static int firstValidOverallHeapSizeIndex(GCLog gcLog) {
		try {
			if (gcLog == null || gcLog.getGcEvents() == null || (gcLog.getGcEvents().size() == 0))
				return -1;
			List<GCEvent> gcEvents = gcLog.getGcEvents();
			EventHeapSize overallSize = null;
			int forwardCounter = 0;
			do {
				GCEvent event = gcEvents.get(forwardCounter);
				overallSize = event.getOverallSize();
				if (overallSize != null)
					if (overallSize.getEndHeapSize() != null)
						return forwardCounter;
			} while (++forwardCounter <= EVENTS_FORWARD_THRESHOLD);
			return -1;
		} catch (Exception e) {
			s_logger.error("Failed to figure out first valid overall heap size event" + ExceptionUtil.getDetails(e));
		}
		return -1;
	}

	/**
	 * Reuses the index scan, so it only ever reads the end heap size of one of the first six
	 * events.
	 */
	public static Long firstValidOverallHeapSize(GCLog gcLog) {
		try {
			int index = firstValidOverallHeapSizeIndex(gcLog);
			if (index == -1)
				return null;
			return gcLog.getGcEvents().get(index).getOverallSize().getEndHeapSize();				
		} catch (Exception e) {
			s_logger.error("Failed to figure out firstValidOverallHeapSize" + ExceptionUtil.getDetails(e));
		}
		return null;
	}	

	/**
	 * Passes the list size as the current position so previousValidOverallHeapSize starts at the
	 * last event and walks back.
	 */
	public static Long lastValidOverallHeapSize(GCLog gcLog) {
		try {
			if (gcLog == null || gcLog.getGcEvents() == null || (gcLog.getGcEvents().size() == 0))
				return null;
			return previousValidOverallHeapSize(gcLog.getGcEvents(), gcLog.getGcEvents().size());
		} catch (Exception e) {
			s_logger.error("Failed to figure out first valid overall heap size event" + ExceptionUtil.getDetails(e));
		}
		return null;
	}	
	
	/**
	 * Bounded by the list size rather than a threshold, so every event is checked and the scan
	 * never reads past the end; -1 when no event has a perm gen end size.
	 */
	public static int firstValidPermSize(GCLog gcLog) {
		try {
			if (gcLog == null || gcLog.getGcEvents() == null || (gcLog.getGcEvents().size() == 0))
				return -1;
			List<GCEvent> gcEvents = gcLog.getGcEvents();
			EventHeapSize permGenSize = null;
			int forwardCounter = 0;
			do {
				GCEvent event = gcEvents.get(forwardCounter);
				permGenSize = event.getPermGenSize();
				if (permGenSize != null)
					if (permGenSize.getEndHeapSize() != null)
						return forwardCounter;
			} while (++forwardCounter < gcEvents.size());
			return -1;
		} catch (Exception e) {
			s_logger.error("Failed to figure out first valid permgen event" + ExceptionUtil.getDetails(e));
		}
		return -1;
	}

	/**
	 * Same full-list scan as firstValidPermSize, applied to metaspace.
	 */
	public static int firstValidMetaspaceSize(GCLog gcLog) {
		try {
			if (gcLog == null || gcLog.getGcEvents() == null || (gcLog.getGcEvents().size() == 0))
				return -1;
			List<GCEvent> gcEvents = gcLog.getGcEvents();
			EventHeapSize metaspaceSize = null;
			int forwardCounter = 0;
			do {
				GCEvent event = gcEvents.get(forwardCounter);
				metaspaceSize = event.getMetaSpaceSize();
				if (metaspaceSize != null)
					if (metaspaceSize.getEndHeapSize() != null)
						return forwardCounter;
			} while (++forwardCounter < gcEvents.size());
			return -1;
		} catch (Exception e) {
			s_logger.error("Failed to figure out first valid metaspace event" + ExceptionUtil.getDetails(e));
		}
		return -1;
	}
	
	/**
	 * Returns -1 at once unless the log reports metaspace UCCR data; an event counts only if its
	 * UCCR capacity is above zero, so zero-capacity entries are skipped.
	 */
	public static int firstValidMetaspaceUCCR(GCLog gcLog) {
		try {
			if (gcLog == null || gcLog.getGcEvents() == null || (gcLog.getGcEvents().size() == 0) || !(gcLog.isMetaspaceUCCRPresent()))
				return -1;
			List<GCEvent> gcEvents = gcLog.getGcEvents();
			UCCR metaspaceSize = null;
			int forwardCounter = 0;
			do {
				GCEvent event = gcEvents.get(forwardCounter);
				metaspaceSize = event.getMetaSpaceUCCR();
				if (metaspaceSize != null)
					if (metaspaceSize.getCapacity() > 0)
						return forwardCounter;
			} while (++forwardCounter < gcEvents.size());
			return -1;
		} catch (Exception e) {
			s_logger.error("Failed to figure out first valid metaspace event" + ExceptionUtil.getDetails(e));
		}
		return -1;
	}
	

	/**
	 * Tries positions currentPosition-1 back to currentPosition-6 and returns the first end heap
	 * size found; e.g. currentPosition 10 tries indices 9, 8, 7, 6, 5 and 4. A null list gives
	 * null, and reaching a negative index first, as with a currentPosition of 0, throws inside the
	 * loop and also gives null.
	 */
	public static Long previousValidOverallHeapSize(List<GCEvent> gcEvents, int currentPosition) {
		try {
			if (gcEvents == null)
				return null;
			EventHeapSize overallSize = null;
			int backCounter = 0;
			do {
				GCEvent event = gcEvents.get(currentPosition - (1 + backCounter));
				overallSize = event.getOverallSize();
				if (overallSize != null)
					if (overallSize.getEndHeapSize() != null)
						return overallSize.getEndHeapSize();
			} while (++backCounter <= EVENTS_FORWARD_THRESHOLD);
		} catch (Exception e) {
			s_logger.error("Failed to figure out first valid overall heap size event" + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Reinterprets the calendar's wall-clock fields in the event's own zone string: the time is
	 * formatted without a zone, the zone text is appended, and the result is parsed with the Z
	 * pattern. Example: a calendar showing 10:00:00.000 with zone string "+0530" parses as
	 * 10:00+05:30, which is 04:30 UTC, held in a new calendar in the JVM default zone.
	 */
	public static Calendar getTimeZoneAddedWhen(GCEventCalendar eventWhen) {
		if (eventWhen == null || eventWhen.getWhen() == null)
			return null;
		Calendar when = eventWhen.getWhen();
		String timeZoneStr = eventWhen.getTimeZoneStr();
		try {
			// Without a usable zone string a clone is returned, so callers can change the result
			// without touching the event's calendar.
			if (!(StringUtil.isValid(timeZoneStr)))
				return (Calendar) when.clone();
			
			// Formats in the JVM default zone and omits any offset, so only the local date and
			// time digits carry into the string.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			String whenString = sdf.format(when.getTime()) + timeZoneStr;
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			Calendar timeZoneCalendar = Calendar.getInstance();
			Date whenFinal = formatter.parse(whenString);
			timeZoneCalendar.setTime(whenFinal);
			return timeZoneCalendar;
		} catch (Exception e) {
			s_logger.error("Failed to build getTimezoneAddedWhen(): " + ExceptionUtil.getDetails(e));
		} 
		// On a parse failure the original calendar itself, not a clone, is returned.
		return when;
	}

	/**
	 * Walks back over the last five events, returning the first non-null GCEventCalendar, which
	 * carries a zone string and date format along with the time. With fewer than five events and
	 * none time-stamped, the negative index throws and null is returned.
	 */
	public static GCEventCalendar lastGCEventTimeStamp(GCLog gcLog) {
		try {
			if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0)
				return null;
			List<GCEvent> gcEvents = gcLog.getGcEvents();
			int rewindCounter = 1;
			GCEventCalendar lastGCEventTimeStamp = null;
			do {
				GCEvent event = gcEvents.get(gcEvents.size() - rewindCounter);
				lastGCEventTimeStamp = event.getGcEventWhen();
				if (lastGCEventTimeStamp != null)
					return lastGCEventTimeStamp;
			} while (++rewindCounter <= EVENTS_REWIND_THRESHOLD);
			return null;
		} catch (Exception e) {
			s_logger.error("Failed to compute lastGCEventTimeStamp: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Scans raw lines backward with the log's timestamp type and returns the first that
	 * UniversalTimestampParser can read. The loop stops before index size - linesToParse, so it
	 * checks linesToParse - 1 lines: 99 of a 500-line log, indices 499 down to 401, and none for a
	 * one-line list. A null gcLog throws inside the loop and yields null.
	 */
	public static GCEventCalendar lastTimeStamp(List<String> lines, GCLog gcLog) {
		try {
			if (lines == null || lines.size() == 0)
				return null;
			int linesToParse = Math.min(GCUtil.LINES_TO_PARSE, lines.size());
			for (int counter = lines.size() - 1; counter > lines.size() - linesToParse; --counter) {
				String line = lines.get(counter);
				GCEventCalendar endTimestamp = UniversalTimestampParser.parse(gcLog.getTimestampType(), line, gcLog);
				if (endTimestamp != null)
					return endTimestamp;
			}
			return null;
		} catch (Exception e) {
			s_logger.error("Failed to compute lastGCEventTimeStamp: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}


	/**
	 * Duration in milliseconds, taken in this order: a positive cached value on the GCLog, else
	 * the jstat uptime, else the gap between the earliest start and the latest end time stamp.
	 * Each computed value is stored with setRawJVMDuration; a stored 0 is not treated as cached,
	 * so the work repeats on the next call. Any exception, such as no time stamp at either end,
	 * returns 0.
	 */
	public static long rawJVMDuration(GCLog gcLog) {

		try {

			if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0)
				return 0;

			if (gcLog.getRawJVMDuration() > 0)
				return gcLog.getRawJVMDuration();

			JStatMetrics jstatMetrics = gcLog.getJstatMetrics();
			if (jstatMetrics != null) {

				// jstat timestamp is the JVM uptime in seconds
				long rawJVMDuration = 0;
				// Example: a jstat timestamp of 125.5 seconds gives 125,500 ms; a non-positive
				// timestamp leaves the duration at 0.
				if (jstatMetrics.getTimestamp() > 0)
					rawJVMDuration = (long)(jstatMetrics.getTimestamp() * 1000);
				gcLog.setRawJVMDuration(rawJVMDuration);
				return rawJVMDuration;

			}

			List<GCEvent> gcEvents = gcLog.getGcEvents();
			Calendar firstRawTimeStamp = gcLog.getStartTimeStamp() != null ? gcLog.getStartTimeStamp().getWhen() : null;
			GCEventDateFormat firstRawTimeStampFormat = gcLog.getStartTimeStamp() != null ? gcLog.getStartTimeStamp().getDateFormat() : null;

			int forwardCounter =  0;
			Calendar firstGCEventTimeStamp = null;
			GCEventDateFormat firstGCEventTimeStampFormat = null;
			// Takes the first of events 0 through 5 with a non-null getWhen; if all six are null
			// the loop ends holding event 5's null values.
			do {
				GCEvent event = gcEvents.get(forwardCounter);
				firstGCEventTimeStamp = event.getWhen();
				firstGCEventTimeStampFormat = event.getWhenFormat();
			} while (firstGCEventTimeStamp == null && ++forwardCounter <= EVENTS_FORWARD_THRESHOLD);

			Calendar firstTimeStamp = null;
			GCEventDateFormat firstTimeStampFormat = null;
			// The start is the earlier of the log's start time stamp and the first event time,
			// with the log start winning a tie because after() is false. If only one exists it is
			// used; if both are null, firstTimeStamp stays null and the subtraction below throws.
			if (firstRawTimeStamp != null && firstGCEventTimeStamp != null)
				if (firstRawTimeStamp.after(firstGCEventTimeStamp)) {
					firstTimeStamp = firstGCEventTimeStamp;
					firstTimeStampFormat = firstGCEventTimeStampFormat;
				}
				else {
					firstTimeStamp = firstRawTimeStamp;
					firstTimeStampFormat = firstRawTimeStampFormat;
				}
			else if (firstGCEventTimeStamp != null) {
				firstTimeStamp = firstGCEventTimeStamp;
				firstTimeStampFormat = firstGCEventTimeStampFormat;
			}
			else {
				firstTimeStamp = firstRawTimeStamp;
				firstTimeStampFormat = firstRawTimeStampFormat;
			}

			Calendar lastRawTimeStamp = gcLog.getEndTimeStamp() != null ? gcLog.getEndTimeStamp().getWhen() : null;
			GCEventDateFormat lastRawTimeStampFormat = gcLog.getEndTimeStamp() != null ? gcLog.getEndTimeStamp().getDateFormat() : null;

			int rewindCounter = 1;
			Calendar lastGCEventTimeStamp = null;
			GCEventDateFormat lastGCEventTimeStampFormat = null;
			// Mirror of the forward scan, covering the last five events.
			do {
				GCEvent event = gcEvents.get(gcEvents.size() - rewindCounter);
				lastGCEventTimeStamp = event.getWhen();
				lastGCEventTimeStampFormat = event.getWhenFormat();
			} while (lastGCEventTimeStamp == null && ++rewindCounter <= EVENTS_REWIND_THRESHOLD);

			Calendar lastTimeStamp = null;
			GCEventDateFormat lastTimeStampFormat = null;
			// The later of the log's end time stamp and the last event time wins, the event time
			// on a tie; the else that follows binds to the inner if, so this block has the same
			// shape as the start selection.
			if (lastRawTimeStamp != null && lastGCEventTimeStamp != null)
				if (lastRawTimeStamp.after(lastGCEventTimeStamp)) {
					lastTimeStamp = lastRawTimeStamp;
					lastTimeStampFormat = lastRawTimeStampFormat;
				}
			else {
				lastTimeStamp = lastGCEventTimeStamp;
				lastTimeStampFormat = lastGCEventTimeStampFormat;
			}
			else if (lastGCEventTimeStamp != null) {
				lastTimeStamp = lastGCEventTimeStamp;
				lastTimeStampFormat = lastGCEventTimeStampFormat;
			}
			else {
				lastTimeStamp = lastRawTimeStamp;
				lastTimeStampFormat = lastRawTimeStampFormat;
			}

			long rawJVMDuration = lastTimeStamp.getTimeInMillis() - firstTimeStamp.getTimeInMillis();
			// When start and end come from different formats, sameFormatComparison tries to
			// measure from a start in the end's format; a positive result replaces the plain
			// difference.
			long rawJVMDurationSameFormat = sameFormatComparison(
					firstTimeStamp, lastTimeStamp, firstRawTimeStamp, firstGCEventTimeStamp,
					firstTimeStampFormat, lastTimeStampFormat, firstGCEventTimeStampFormat, firstRawTimeStampFormat
			);

			if (rawJVMDurationSameFormat > 0) {
				gcLog.setRawJVMDuration(rawJVMDurationSameFormat);
				return rawJVMDurationSameFormat;
			}
			gcLog.setRawJVMDuration(rawJVMDuration);
			return rawJVMDuration;

		} catch (Exception e) {
			s_logger.error("Failed to get raw JVM Duration, because: " + ExceptionUtil.getDetails(e));
			return 0;
		}
	}


	/**
	 * Returns 0, meaning no better answer, when the end format already equals the chosen start
	 * format; otherwise it subtracts the log start time stamp if its format matches the end, else
	 * the first event time if that matches. Example: start from the log header at 0 ms in format
	 * A, first event at 2,000 ms and end at 10,000 ms in format B give 8,000 instead of 10,000.
	 * Formats are compared with ==, and any exception, e.g. a null start time stamp whose null
	 * format matches a null end format, gives 0.
	 */
	public static long sameFormatComparison(
			Calendar firstTimeStamp, Calendar lastTimeStamp, Calendar firstRawTimeStamp, Calendar firstGCEventTimeStamp,
			GCEventDateFormat firstTimeStampFormat, GCEventDateFormat lastTimeStampFormat, GCEventDateFormat firstGCEventTimeStampFormat,
			GCEventDateFormat firstRawTimeStampFormat
	) {
		try {
			if (lastTimeStampFormat == firstTimeStampFormat)
				return 0;
			if (lastTimeStampFormat == firstRawTimeStampFormat)
				return lastTimeStamp.getTimeInMillis() - firstRawTimeStamp.getTimeInMillis();
			if (lastTimeStampFormat == firstGCEventTimeStampFormat)
				return lastTimeStamp.getTimeInMillis() - firstGCEventTimeStamp.getTimeInMillis();
			return 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Picks the largest unit with a non-zero whole count, truncating: 5,400,000 ms gives "1 hrs",
	 * 90,000 ms gives "1 minutes", and anything under 1,000 ms, like zero, gives an empty string.
	 */
	public static String toJVMDuration(GCLog gcLog) {
		try {
			long diff = rawJVMDuration(gcLog);
			if (diff == 0)
				return "";
			long hours = TimeUnit.MILLISECONDS.toHours(diff);
			if (hours != 0)
				return hours + HRS;
			long minutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
			if (minutes != 0)
				return minutes + MINUTES;
			long seconds = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS);
			if (seconds != 0)
				return seconds + SECONDS;
			return "";
		} catch (Exception e) {
			s_logger.error("Failed to get JVM Duration, because: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	/**
	 * Returns the second event's time minus the first's, so it is negative when gcEvent2 is
	 * earlier; 0 if either event or either time is missing.
	 */
	public static long timeDiffInMs(GCEvent gcEvent1, GCEvent gcEvent2) {
		try {
			if (gcEvent1 == null || gcEvent2 == null)
				return 0;
			Calendar event1Time = gcEvent1.getWhen();
			Calendar event2Time = gcEvent2.getWhen();
			if (event1Time == null || event2Time == null)
				return 0;
			return event2Time.getTimeInMillis() - event1Time.getTimeInMillis();
		} catch (Exception e) {
			s_logger.error("Failed to timeDiffInMs, because: " + ExceptionUtil.getDetails(e));
			return 0;
		}
	}
	

	/**
	 * When one side is null the other object itself is returned, not a new GCTime.
	 */
	public static GCTime add(GCTime gcTime1, GCTime gcTime2) {
		if (gcTime1 == null && gcTime2 == null)
			return null;
		if (gcTime1 == null)
			return gcTime2;
		if (gcTime2 == null)
			return gcTime1;			
		float userTime = gcTime1.getUserTime() + gcTime2.getUserTime();
		float sysTime = gcTime1.getSysTime() + gcTime2.getSysTime();
		float realTime = gcTime1.getRealTime() + gcTime2.getRealTime();
		return new GCTime(userTime, sysTime, realTime);
	}

	/**
	 * Neither argument may be null; each field goes through add(Long, Long), so a field null on
	 * one side counts as 0 and stays null only when null on both.
	 */
	public static EventHeapSize add(EventHeapSize ehSize1, EventHeapSize ehSize2) {
		Long startHeapSize = GCUtil.add(ehSize1.getStartHeapSize(), ehSize2.getStartHeapSize());
		Long endHeapSize = GCUtil.add(ehSize1.getEndHeapSize() ,ehSize2.getEndHeapSize());
		Long allocatedHeapSize = GCUtil.add(ehSize1.getAllocatedSize() ,ehSize2.getAllocatedSize());
		return new EventHeapSize(startHeapSize, endHeapSize, allocatedHeapSize);
	}

	/**
	 * Region counts are plain int sums; the result is a G1EventHeapSize carrying those counts,
	 * returned under the EventHeapSize type.
	 */
	public static EventHeapSize add(G1EventHeapSize ehSize1, G1EventHeapSize ehSize2) {

		int startRegionCount = ehSize1.getStartRegionCount() + ehSize2.getStartRegionCount();
		int endRegionCount =  ehSize1.getEndRegionCount() + ehSize2.getEndRegionCount();
		int allocatedRegionCount =  ehSize1.getAllocatedRegionCount() + ehSize2.getAllocatedRegionCount();

		Long startHeapSize = GCUtil.add(ehSize1.getStartHeapSize(), ehSize2.getStartHeapSize());
		Long endHeapSize = GCUtil.add(ehSize1.getEndHeapSize() ,ehSize2.getEndHeapSize());
		Long allocatedHeapSize = GCUtil.add(ehSize1.getAllocatedSize() ,ehSize2.getAllocatedSize());
		G1EventHeapSize eventHeapSize = new G1EventHeapSize(startHeapSize, endHeapSize, allocatedHeapSize);
		eventHeapSize.setRegionCounts(startRegionCount, endRegionCount, allocatedRegionCount);
		return eventHeapSize;
	}

	/**
	 * Example: add(null, 5L) gives 5, add(3L, 5L) gives 8, add(null, null) gives null.
	 */
	public static Long add(Long longData1, Long longData2) {
		if (longData1 == null && longData2 == null)
			return null;
		long data1 = (longData1 != null) ? longData1 : 0;
		long data2 = (longData2 != null) ? longData2 : 0;
		return data1 + data2;
	}

	/**
	 * Null sizes return null, but every field of both sizes must be non-null: the subtraction
	 * unboxes them, and a null field throws NullPointerException to the caller.
	 */
	public static EventHeapSize subtract(EventHeapSize size1, EventHeapSize size2) {
		if (size1 == null || size2 == null)
			return null;
		Long startHeapSize = size1.getStartHeapSize() - size2.getStartHeapSize();
		Long endHeapSize = size1.getEndHeapSize() - size2.getEndHeapSize();
		Long allocatedHeapSize = size1.getAllocatedSize() - size2.getAllocatedSize();
		return new EventHeapSize(startHeapSize, endHeapSize, allocatedHeapSize);
	}

	/**
	 * Each field's difference is kept only when both sides have that field; otherwise that field
	 * becomes null rather than failing.
	 */
	public static EventHeapSize subtractIfNotNull(EventHeapSize size1, EventHeapSize size2) {
		if (size1 == null || size2 == null)
			return null;
		Long startHeapSize = null;
		if (size1.getStartHeapSize() != null && size2.getStartHeapSize() != null)
			startHeapSize = size1.getStartHeapSize() - size2.getStartHeapSize();
		Long endHeapSize = null;
		if (size1.getEndHeapSize() != null && size2.getEndHeapSize() != null)
			endHeapSize = size1.getEndHeapSize() - size2.getEndHeapSize();
		Long allocatedHeapSize = null;
		if (size1.getAllocatedSize() != null && size2.getAllocatedSize() != null)
			allocatedHeapSize = size1.getAllocatedSize() - size2.getAllocatedSize();
		return new EventHeapSize(startHeapSize, endHeapSize, allocatedHeapSize);
	}

    public static String toJVMDurationPrettyFormat(GCLog gcLog, boolean isNormalizedUnits) {
		try {
			long ms = GCUtil.rawJVMDuration(gcLog);
			return toJVMDurationPrettyFormat(ms, isNormalizedUnits);
		} catch (Exception e) {
			s_logger.error("Failed to get JVM Duration Pretty Format, because: " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
    }

    /**
     * A zero duration, whether from no events, too few time stamps or a failed computation, is
     * shown as "n/a".
     */
    public static String toJVMDurationPrettyFormat(long ms, boolean isNormalizedUnits) {
		try {
			if (ms == 0)
				return "n/a";
			return DataFormatter.prettyTime(ms, isNormalizedUnits);
		} catch (Exception e) {
			s_logger.error("Failed to get JVM Duration Pretty Format, because: " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
    }


	/**
	 * Above 600 lines it logs the skipped range and the caller's method name at info level and
	 * returns true; acting on that is up to the caller.
	 */
	public static boolean tooManyLinesIgnored(int lineCount, String startLine, String endLine, String method) {
		if (lineCount > GCUtil.LINES_IGNORE_THRESHOLD) {
			s_logger.info(TechnicalOppurtunity.TOO_MANY_LINES_IGNORED.logMessage() + " - no. of lines ignored: " +
					lineCount + " in method - " + method + ", Start line: " + startLine + ", End line: " + endLine);
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Same check, logging only the most recently processed line.
	 */
	public static boolean tooManyLinesIgnored(int lineCount, String currentLine, String method) {
		if (lineCount > GCUtil.LINES_IGNORE_THRESHOLD) {
			s_logger.info(TechnicalOppurtunity.TOO_MANY_LINES_IGNORED.logMessage() + " - no. of lines ignored: " +
					lineCount + " in method - " + method + ", recent processed line: " + currentLine);
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Float division means a zero total does not throw: 0 of 0 gives NaN, cast to 0, and 5 of 0
	 * gives infinity, cast to Integer.MAX_VALUE. Other results are truncated, e.g. 1 of 3 gives
	 * 33.
	 */
	public static int percentage(int number, int total) {
		int percent = 0;
		try {
			percent = (int)(number * 100.0f / total);
		} catch (Exception e) {
			s_logger.error("Failed to compute percentage: " + ExceptionUtil.getDetails(e));
		}
    	return percent;
	}

	/**
	 * Returns true as soon as one detector accepts the lines, trying G1, the unique CMS form, the
	 * compact form, the general line parser and the two IBM forms in that order, so a later
	 * detector runs only if all earlier ones rejected the lines.
	 */
	public static boolean isGCLog(List<String> lines) {
		if (lines == null || lines.size() == 0)
			return Boolean.FALSE;
		if (G1GCParser.isG1GCLog(lines))
			return Boolean.TRUE;
		if (UniqueCMSParser.isUniqueCMSGCLog(lines))
			return Boolean.TRUE;
		if (CompactFormatParser.isCompactGCLog(lines))
			return Boolean.TRUE;
		if (new GCLineParser().canParse(lines))
			return Boolean.TRUE;
		if (IBMGCParser.isIBMGCLog(lines))
			return Boolean.TRUE;
		if (IBMOldGCParser.isIBMOldGCLog(lines))
			return Boolean.TRUE;
		return Boolean.FALSE;
	}

}
