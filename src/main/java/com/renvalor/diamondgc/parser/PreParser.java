package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.filter.TimeFilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Prepares the lines for a parser: drops the lines outside the time window, read with the parser's timestamp format.
 * A line without a timestamp goes with the timestamped line before it, so a multi-line event stays whole; lines
 * before the first timestamp (headers, JVM flags) are kept. Without a window the input comes back unchanged.
 */
public class PreParser {

	public static List<String> parse(List<String> lines, GCParserType parserType, TimeFilterInput tf) {
		if (lines == null || tf == null || parserType == null) {
			return lines;
		}
		TimestampType type = parserType.getTimestampType();
		GCLog gcLog = new GCLog();
		Calendar last = null;
		for (int i = lines.size() - 1; i >= 0 && last == null; i--) {
			GCEventCalendar when = UniversalTimestampParser.parse(type, lines.get(i), gcLog);
			last = when != null ? when.getWhen() : null;
		}
		if (last == null) {
			return lines;
		}
		List<String> kept = new ArrayList<>(lines.size());
		boolean keep = true;
		for (String line : lines) {
			GCEventCalendar when = UniversalTimestampParser.parse(type, line, gcLog);
			if (when != null) {
				keep = TimeFilter.isInWindow(when.getWhen(), tf, last);
			}
			if (keep) {
				kept.add(line);
			}
		}
		return kept;
	}
}
