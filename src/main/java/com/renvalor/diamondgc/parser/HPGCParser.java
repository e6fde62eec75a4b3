/*
 * Detects and parses HP-UX verbose GC output. isHPGCLog looks for a line starting with "<GC:"
 * among the first lines. parse splits each such line into blank-separated fields and builds young,
 * old and perm sizes in KB, the overall size, and pause and concurrent times. Lines with too few
 * fields are skipped, and a line that throws is logged and skipped.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * HP-UX -Xverbosegc: one "<GC: %1 %2 ... >" line per collection, fields separated by blanks:
 * %1 GC type (1 scavenge, other values full collections), %2 extra info, %3 uptime (s), %4 GC number,
 * %5 request size, %6 tenuring threshold, %7-%10 eden before/capacity/after/capacity, %11-%14 survivor,
 * %15-%18 old, %19-%22 perm (bytes), %23 stop-the-world time (s), %24 total collection time (s).
 */
public class HPGCParser {
	private static final Logger s_logger = LogManager.getLogger(HPGCParser.class);

	public static final String GC_START = "<GC:";
	/**
	 * The format's field count; shorter lines are ignored, and any extra fields are never read.
	 */
	private static final int FIELD_COUNT = 24;

	public static boolean isHPGCLog(List<String> lines) {
		try {
			// Examines at most TOTAL_LINES_TO_INVESTIGATE lines; leading blanks are trimmed before
			// the prefix test.
			int count = Math.min(lines.size(), DiamondGCParserOrchestrator.TOTAL_LINES_TO_INVESTIGATE);
			for (int i = 0; i < count; i++) {
				if (lines.get(i) != null && lines.get(i).trim().startsWith(GC_START)) {
					return Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed in isHPGCLog: " + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}

	public GCLog parse(List<String> lines, OtherParameters oParams) {
		GCLog gcLog = new GCLog();
		gcLog.setOParams(oParams);
		gcLog.setParserType(GCParserType.HPGCParser);
		for (String line : lines) {
			try {
				if (line == null || !line.trim().startsWith(GC_START)) {
					continue;
				}
				// Cuts the "<GC:" prefix and turns ">" into a blank, so the closing bracket never
				// sticks to the last field.
				String body = line.trim().substring(GC_START.length()).replace(">", " ").trim();
				String[] f = body.split("\\s+");
				if (f.length < FIELD_COUNT) {
					continue;
				}
				GCEvent gcEvent = new GCEvent();
				gcEvent.setWhen(UniversalTimestampParser.parse(TimestampType.HP, line, gcLog));
				// f is zero-based, so field %n is f[n-1]. f[0] is the type, and only "1"
				// (scavenge) counts as young.
				gcEvent.setGcEventType("1".equals(f[0]) ? GCEventType.YOUNG : GCEventType.FULL);
				// young = eden + survivor
				gcEvent.setYoungGenSize(new EventHeapSize(kb(f[6]) + kb(f[10]), kb(f[8]) + kb(f[12]), kb(f[9]) + kb(f[13])));
				// Old size uses %15 before, %17 after and %18 capacity; the capacity before the
				// collection (%16) is not read.
				gcEvent.setOldGenSize(new EventHeapSize(kb(f[14]), kb(f[16]), kb(f[17])));
				gcEvent.setPermGenSize(new EventHeapSize(kb(f[18]), kb(f[20]), kb(f[21])));
				gcEvent.saveOverallHeapSize();
				float stw = Float.parseFloat(f[22]);
				GCTime gcTime = new GCTime(Float.parseFloat(f[23]));
				// Concurrent time is total minus the stop-the-world time, floored at zero: %23 =
				// 0.0123 and %24 = 0.0150 give about 0.0027 s.
				gcTime.setSTWConcurrentTime(stw, Math.max(0f, gcTime.getRealTime() - stw));
				gcEvent.setGcTime(gcTime);
				gcLog.addGCEvent(gcEvent);
			} catch (Exception e) {
				s_logger.error("Failed to parse the log line: " + line + ", because of: " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return gcLog;
	}

	private static long kb(String bytes) {
		// Fields are in bytes; dividing by 1024 and rounding gives KB, so 1536 bytes becomes 2
		// (1.5 rounds up).
		return Math.round(Double.parseDouble(bytes) / 1024d);
	}
}
