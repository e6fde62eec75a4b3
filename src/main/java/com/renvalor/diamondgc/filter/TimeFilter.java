package com.renvalor.diamondgc.filter;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimeUnitType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps the events inside the user's time window: START_END_TIME keeps [start, end] (an open side is unbounded),
 * BEFORE_END_TIME keeps the last N time units up to the last event. Events without a time are kept.
 */
public class TimeFilter {

	public static GCLog filter(GCLog gcLog, TimeFilterInput tf) {
		if (gcLog == null || tf == null || gcLog.getGcEvents() == null) {
			return gcLog;
		}
		Calendar end = null;
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			if (gcEvent.getWhen() != null && (end == null || gcEvent.getWhen().after(end))) {
				end = gcEvent.getWhen();
			}
		}
		List<GCEvent> kept = new ArrayList<>();
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			if (gcEvent.getWhen() == null || isInWindow(gcEvent.getWhen(), tf, end)) {
				kept.add(gcEvent);
			}
		}
		gcLog.setGcEvents(kept);
		return gcLog;
	}

	/** lastTime is the end of the log, needed by BEFORE_END_TIME. */
	public static boolean isInWindow(Calendar when, TimeFilterInput tf, Calendar lastTime) {
		if (tf.getTimeFilterType() == TimeFilterInput.TimeFilterType.START_END_TIME) {
			return (tf.getStartTime() == null || !when.before(tf.getStartTime()))
					&& (tf.getEndTime() == null || !when.after(tf.getEndTime()));
		}
		if (lastTime == null) {
			return true;
		}
		return when.getTimeInMillis() >= lastTime.getTimeInMillis() - tf.getTimePeriod() * unitMillis(tf.getTimeUnit());
	}

	private static long unitMillis(TimeUnitType tu) {
		if (tu == null) {
			return 1000L;
		}
		switch (tu) {
		case MILLISECOND:
			return 1L;
		case MINUTE:
			return 60 * 1000L;
		case HOUR:
			return 60 * 60 * 1000L;
		case DAY:
			return 24 * 60 * 60 * 1000L;
		default:
			return 1000L;
		}
	}
}
