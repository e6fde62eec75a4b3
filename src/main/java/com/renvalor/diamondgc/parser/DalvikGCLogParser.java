/*
 * Turns one Dalvik GC line into an event. The GC_ reason sets the type, the freed and used/total
 * sizes give the heap change, and the paused and optional total times give the timing.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCTime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * D/dalvikvm( 9050): GC_CONCURRENT freed 2049K, 65% free 3571K/9991K, external 4703K/5261K, paused 2ms+2ms
 * D/dalvikvm: GC_FOR_ALLOC freed 1021K, 13% free 11393K/12999K, paused 23ms, total 23ms
 */
public class DalvikGCLogParser extends AndroidGCLogParser {
	private static final Pattern LINE = Pattern.compile(
			"(GC_[A-Z_]+) freed (\\S+), \\d+% free (\\S+)/([^,\\s]+).*? paused ([^,]+)(?:, total (\\S+))?");

	@Override
	protected GCEvent parseLine(String line) {
		Matcher matcher = LINE.matcher(line);
		if (!matcher.find()) {
			return null;
		}
		GCEvent gcEvent = new GCEvent();
		String type = matcher.group(1);
		gcEvent.setAndroidGCType(type);
		// Only GC_EXPLICIT and GC_BEFORE_OOM count as full; every other reason, such as
		// GC_CONCURRENT, counts as young.
		gcEvent.setGcEventType("GC_EXPLICIT".equals(type) || "GC_BEFORE_OOM".equals(type) ? GCEventType.FULL : GCEventType.YOUNG);
		long end = toKB(matcher.group(3));
		// The start is used plus freed: 3571K + 2049K = 5620 KB.
		gcEvent.setOverallSize(new EventHeapSize(end + toKB(matcher.group(2)), end, toKB(matcher.group(4))));
		float paused = sumSeconds(matcher.group(5));
		// Without a total, total equals paused, so concurrent time is zero. "paused 2ms+2ms" sums
		// to 0.004 s.
		float total = matcher.group(6) != null ? sumSeconds(matcher.group(6)) : paused;
		GCTime gcTime = new GCTime(total);
		gcTime.setSTWConcurrentTime(paused, Math.max(0f, total - paused));
		gcEvent.setGcTime(gcTime);
		return gcEvent;
	}
}
