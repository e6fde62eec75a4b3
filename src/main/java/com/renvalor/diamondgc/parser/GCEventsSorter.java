package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Puts the events in time order. An event without a time keeps its place after the event before it (it sorts with
 * that event's time); the sort is stable, so events of the same time keep their log order.
 */
public class GCEventsSorter {

	public static void sort(GCLog gcLog) {
		if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() < 2) {
			return;
		}
		List<GCEvent> events = gcLog.getGcEvents();
		List<long[]> keys = new ArrayList<>(events.size());
		long last = Long.MIN_VALUE;
		for (int i = 0; i < events.size(); i++) {
			Calendar when = events.get(i).getWhen();
			if (when != null) {
				last = when.getTimeInMillis();
			}
			keys.add(new long[] { last, i });
		}
		keys.sort((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
		List<GCEvent> sorted = new ArrayList<>(events.size());
		for (long[] key : keys) {
			sorted.add(events.get((int) key[1]));
		}
		gcLog.setGcEvents(sorted);
	}
}
