/*
 * Detects and parses the compact memory log. isCompactGCLog samples the first lines for a
 * "[memory" tag together with a full pattern match. parse turns each matching line into one event
 * with sizes, pause and duration. Non-matching lines are skipped, and a line that throws is logged
 * and skipped, so the rest still parse.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The compact one-line-per-collection memory log (JRockit -Xverbose:gc / memory module), e.g.
 * "[INFO ][memory ] [YC#1] 0.781-0.786: YC 65536KB->47528KB (65536KB), 0.005 s, sum of pauses 4.846 ms, longest pause 4.846 ms."
 * "[memory ] 1.234-1.456: GC 100000K->50000K (200000K), 222.000 ms"
 * YC is a young collection, OC and GC full ones; the times are uptime seconds at the start and end.
 */
public class CompactFormatParser {
	private static final Logger s_logger = LogManager.getLogger(CompactFormatParser.class);

	/**
	 * Groups: 1-2 start and end uptime, 3 the kind, 4-6 before/after/capacity, 7-8 duration and
	 * unit, 9 the optional sum of pauses in ms. "KB?" accepts both "65536KB" and "65536K".
	 */
	private static final Pattern LINE = Pattern.compile("(\\d+(?:\\.\\d+)?)-(\\d+(?:\\.\\d+)?): (YC|OC|GC) (\\d+)KB?->(\\d+)KB? \\((\\d+)KB?\\), "
			+ "(\\d+(?:\\.\\d+)?) (s|ms)(?:, sum of pauses (\\d+(?:\\.\\d+)?) ms)?");

	public static boolean isCompactGCLog(List<String> lines) {
		try {
			// Examines at most TOTAL_LINES_TO_INVESTIGATE lines, fewer when the list is shorter.
			int count = Math.min(lines.size(), DiamondGCParserOrchestrator.TOTAL_LINES_TO_INVESTIGATE);
			for (int i = 0; i < count; i++) {
				String line = lines.get(i);
				if (line != null && line.contains("[memory") && LINE.matcher(line).find()) {
					return Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed in isCompactGCLog: " + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}

	public GCLog parse(List<String> lines, OtherParameters oParams) {
		GCLog gcLog = new GCLog();
		gcLog.setOParams(oParams);
		gcLog.setParserType(GCParserType.CompactFormatParser);
		for (String line : lines) {
			try {
				// A null line gives a null matcher, which is skipped like a non-matching line.
				Matcher matcher = line == null ? null : LINE.matcher(line);
				if (matcher == null || !matcher.find()) {
					continue;
				}
				GCEvent gcEvent = new GCEvent();
				gcEvent.setWhen(UniversalTimestampParser.parse(TimestampType.COMPACT, line, gcLog));
				gcEvent.setGcEventType("YC".equals(matcher.group(3)) ? GCEventType.YOUNG : GCEventType.FULL);
				gcEvent.setOverallSize(new EventHeapSize(Long.valueOf(matcher.group(4)), Long.valueOf(matcher.group(5)),
						Long.valueOf(matcher.group(6))));
				// Converts the duration to seconds: "222.000 ms" gives 0.222, and "0.005 s" stays
				// 0.005.
				float duration = Float.parseFloat(matcher.group(7)) / ("ms".equals(matcher.group(8)) ? 1000f : 1f);
				// Without a sum of pauses, the whole duration counts as pause and concurrent time
				// is zero. With "4.846 ms", the pause is 0.004846 s and concurrent time is about
				// 0.005 - 0.004846 = 0.000154 s.
				float pause = matcher.group(9) != null ? Float.parseFloat(matcher.group(9)) / 1000f : duration;
				GCTime gcTime = new GCTime(duration);
				gcTime.setSTWConcurrentTime(pause, Math.max(0f, duration - pause));
				gcEvent.setGcTime(gcTime);
				gcLog.addGCEvent(gcEvent);
			} catch (Exception e) {
				s_logger.error("Failed to parse the log line: " + line + ", because of: " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return gcLog;
	}
}
