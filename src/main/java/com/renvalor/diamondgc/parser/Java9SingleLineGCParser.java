/*
 * Builds a GCLog from a unified JVM log where each collection is written on a single line. Lines
 * that fail the heap-space check are skipped; each remaining line becomes its own GCEvent carrying
 * a timestamp, young or full type, cause, heap sizes and a time whose real part is marked STW or
 * concurrent by whether the line is a full pause. Events that fail GCEvent.isValidEvent are
 * dropped, and a line that throws is logged and skipped.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Java9SingleLineGCParser extends Java9GCParser {

	private static final Logger	s_logger		= LogManager.getLogger(Java9SingleLineGCParser.class);

	private Java9GCLogType		java9GCLogType;

	public static final String	GC_BRACE_ALONE	= "[gc]";

	public Java9SingleLineGCParser(final Java9GCLogType p_java9GCLogType) {
		java9GCLogType = p_java9GCLogType;
	}

	@Override
	public GCLog parse(final List<String> p_lines, final OtherParameters p_oParams) {

		// Null or empty input yields null, not an empty GCLog.
		if ((p_lines == null) || (p_lines.size() == 0)) {
			return null;
		}

		final GCLog gcLog = new GCLog();
		gcLog.setOParams(p_oParams);
		gcLog.setParserType(GCParserType.Java9SingleLineGCParser);

		final Iterator<String> iterator = p_lines.iterator();

		GCEvent gcEvent = null;
		String currentLine = null;

		while (iterator.hasNext()) {
			try {
				currentLine = iterator.next();

				if (!StringUtil.isValid(currentLine)) {
					continue;
				}

				// Trimmed before any matching, so the checks and parsers below see the line
				// without surrounding whitespace.
				currentLine = currentLine.trim();

				if (!Java9MultiLineGCParser.isHeapSpace(currentLine)) {
					continue;
				}

				// Each matching line is a complete event, so no state is carried between lines.
				gcEvent = new GCEvent();

				// timestamps
				gcEvent.setWhen(UniversalTimestampParser.parse(TimestampType.UNIFIED, currentLine, gcLog));

				// Any line without "Young" is recorded as FULL.
				gcEvent.setGcEventType(currentLine.contains("Young") ? GCEventType.YOUNG : GCEventType.FULL);

				gcEvent.setGCCauseType(GCCauseType.findGCCauseType(currentLine));

				Java9MultiLineGCParser.parseOverallHeapSize(currentLine, gcEvent);

				GCTime gcTime = Java9MultiLineGCParser.parseGCTime(currentLine);
				gcEvent.setGcTime(gcTime);

				// setSTWConcurrentTime of the gcTime based on the full pause or not
				Java9MultiLineGCParser
						.setSTWConcurrentTime(gcTime, Java9MultiLineGCParser.isFullPause(currentLine).value());

				// Invalid events are dropped silently rather than logged.
				if (GCEvent.isValidEvent(gcEvent)) {
					gcLog.addGCEvent(gcEvent);
				}

				// end of try
			} catch (Exception e) {
				s_logger.error("Failed to parse the log line: " + currentLine + ", because of: "
						+ ExceptionUtil.getBriefDetails(e));
			}
		}

		return gcLog;
	}

}
