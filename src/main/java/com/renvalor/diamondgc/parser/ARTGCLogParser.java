/*
 * Turns one ART GC line into an event. The collector name sets the type, the freed, current and
 * total sizes give the heap change, and the paused and total times give the pause/concurrent
 * split.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCTime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * I/art: Background sticky concurrent mark sweep GC freed 12345(1MB) AllocSpace objects, 3(60KB) LOS objects,
 * 20% free, 10MB/12MB, paused 1.234ms total 45.678ms
 */
public class ARTGCLogParser extends AndroidGCLogParser {
	private static final Pattern LINE = Pattern.compile(
			"(?:art\\s*:|I/art[^:]*:)\\s*(.+?) GC freed \\d+\\((\\S+?)\\).*?\\d+% free, (\\S+)/([^,\\s]+), paused (.+?) total (\\S+)");

	@Override
	protected GCEvent parseLine(String line) {
		Matcher matcher = LINE.matcher(line);
		if (!matcher.find()) {
			return null;
		}
		GCEvent gcEvent = new GCEvent();
		String type = matcher.group(1).trim();
		gcEvent.setAndroidGCType(type);
		String lower = type.toLowerCase();
		// Sticky or partial collections count as young and anything else as full, so "Background
		// sticky concurrent mark sweep" becomes YOUNG.
		gcEvent.setGcEventType(lower.contains("sticky") || lower.contains("partial") ? GCEventType.YOUNG : GCEventType.FULL);
		long end = toKB(matcher.group(3));
		// The start size is rebuilt as end plus freed: 10MB and 1MB give 10240 + 1024 = 11264 KB.
		// The total after the slash, 12MB, becomes 12288.
		gcEvent.setOverallSize(new EventHeapSize(end + toKB(matcher.group(2)), end, toKB(matcher.group(4))));
		float paused = sumSeconds(matcher.group(5));
		float total = sumSeconds(matcher.group(6));
		GCTime gcTime = new GCTime(total);
		// Concurrent time is total minus pause, floored at zero: 45.678ms and 1.234ms give
		// 0.044444 s.
		gcTime.setSTWConcurrentTime(paused, Math.max(0f, total - paused));
		gcEvent.setGcTime(gcTime);
		return gcEvent;
	}
}
