/*
 * Turns a multi-line unified JVM log from the CMS collector into a GCLog. parse walks the lines
 * once, classifies each with whatTypeOfLogLine, then uses the event id read from the line to fetch
 * the matching GCEvent from a map and fills in generation sizes, heap totals, CMS phase details
 * and times. State carried across lines (the current event id, the last phase detail and the
 * full-pause flag) ties later lines to the event their id names. Each event is finalised by
 * calibrateCMSGCEvent when the next event begins and once more after the loop, before the map is
 * turned into the log's timeline.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.cms.CMSDetail;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Java9MultiLineCMSGCParser extends Java9GCParser {

	private static final Logger	s_logger	= LogManager.getLogger(Java9MultiLineCMSGCParser.class);

	private Java9GCLogType		java9GCLogType;
	/**
	 * Substring that marks a BEGIN_GC line as a young collection; any other begin line is typed
	 * FULL.
	 */
	public static final String	YOUNG		= "Young";
	public static final String	FULL		= "Full";

	public Java9MultiLineCMSGCParser(final Java9GCLogType p_java9GCLogType) {
		java9GCLogType = p_java9GCLogType;
	}

	public enum LogLineType {
		BEGIN_GC, YOUNG_GEN, OLD_GEN, META_SPACE, META_SPACE_UCCR, HEAP_SPACE, PERM_GEN, GC_TIME, OTHER, GC_MARKING, PAUSE_INITIAL_MARK
	}

	@Override
	public GCLog parse(final List<String> p_lines, final OtherParameters p_oParams) {

		// Null or empty input yields null, not an empty GCLog.
		if ((p_lines == null) || (p_lines.size() == 0)) {
			return null;
		}

		final GCLog gcLog = new GCLog();
		gcLog.setOParams(p_oParams);
		gcLog.setJava9MultiLineGCLog(Boolean.TRUE);
		gcLog.setCMSGCLog(Boolean.TRUE);
		gcLog.setParserType(GCParserType.Java9MultiLineCMSGCParser);

		// Integer.MIN_VALUE means no event id has been seen yet, so the first id found compares as
		// larger in whatTypeOfLogLine.
		int currentEventId = Integer.MIN_VALUE;

		Iterator<String> iterator = p_lines.iterator();

		GCEvent gcEvent = null;
		GCEvent oldGCEvent = null;
		String currentLine = null;
		GCPhaseDetail phaseDetail = null;
		boolean isFullPause = Boolean.FALSE;
		// Events keyed by log id; an id already present here is treated as a continuation line,
		// not a new event.
		Map<Integer, GCEvent> gcEventsMap = new HashMap<Integer, GCEvent>();

		while (iterator.hasNext()) {
			try {
				currentLine = iterator.next();

				if (!StringUtil.isValid(currentLine)) {
					continue;
				}

				// Classification must run before currentEventId is updated, because BEGIN_GC is
				// detected by comparing the line's id with the previous one.
				LogLineType type = whatTypeOfLogLine(currentLine, currentEventId, gcEventsMap);

				// get the current Event Id
				currentEventId = Java9MultiLineGCParser.extractEventId(currentLine, currentEventId);

				// The previous event is kept so a BEGIN_GC line can calibrate it before moving on.
				oldGCEvent = gcEvent;
				gcEvent = Java9MultiLineGCParser.getGCEvent(currentEventId, gcEventsMap);

				switch (type) {

				case BEGIN_GC: {

					// calibrateCMSGCEvent before we lose the old object
					calibrateCMSGCEvent(oldGCEvent, gcLog, isFullPause);

					Java9MultiLineGCParser.parseJava9Timestamp(currentLine, gcLog, gcEvent);

					phaseDetail = null;
					gcEvent.setGcEventType(currentLine.contains(YOUNG) ? GCEventType.YOUNG : GCEventType.FULL);
					// The full-pause flag is reset for each new event from its begin line.
					isFullPause = Java9MultiLineGCParser.isFullPause(currentLine).value();
					gcEvent.setGCCauseType(GCCauseType.findGCCauseType(currentLine));

					// Initial mark and full collections override the young/full choice made from
					// the YOUNG substring.
					if (currentLine.contains("Pause Initial Mark") || currentLine.contains("Full ")) {
						gcEvent.setGcEventType(GCEventType.FULL);
					}
					break;
				}
				case GC_MARKING: {
					// Only lines ending in "ms" carry a phase duration; other concurrent lines are
					// ignored.
					if (!currentLine.endsWith("ms")) {
						break;
					}

					GCTime gcTime = Java9MultiLineGCParser.parseGCTime(currentLine);

					CMSDetail cmsDetail = gcEvent.getOrCreateCMSDetail();

					// Kept so a following GC_TIME line is credited to this phase rather than to
					// the event.
					phaseDetail = new GCPhaseDetail(gcTime);

					if (cmsDetail != null) {

						// " Abortable Preclean " must be tested before " Preclean ", since any
						// line containing the first also contains the second.
						if (currentLine.contains(" Mark ")) {
							cmsDetail.setConcurrentMark(phaseDetail);
						} else if (currentLine.contains(" Abortable Preclean ")) {
							cmsDetail.setConcurrentAbortablePreClean(phaseDetail);
						} else if (currentLine.contains(" Preclean ")) {
							cmsDetail.setConcurrentPreclean(phaseDetail);
						} else if (currentLine.contains(" Sweep ")) {
							cmsDetail.setConcurrentSweep(phaseDetail);
						} else if (currentLine.contains(" Reset ")) {
							cmsDetail.setConcurrentReset(phaseDetail);
						}

					}

					break;
				}
				case YOUNG_GEN: {

					Java9MultiLineGCParser.parseJava9Timestamp(currentLine, gcLog, gcEvent);

					gcEvent.setYoungGenSize(Java9MultiLineGCParser.parseGenSize(currentLine));
					break;
				}
				case OLD_GEN: {

					Java9MultiLineGCParser.parseJava9Timestamp(currentLine, gcLog, gcEvent);

					gcEvent.setOldGenSize(Java9MultiLineGCParser.parseGenSize(currentLine));
					break;
				}
				case META_SPACE: {

					Java9MultiLineGCParser.parseJava9Timestamp(currentLine, gcLog, gcEvent);

					gcEvent.setMetaSpaceSize(Java9MultiLineGCParser.parseGenSize(currentLine));
					break;
				}
				case META_SPACE_UCCR: {

					gcLog.setMetaspaceUCCRPresent(Boolean.TRUE);

					gcEvent.setMetaSpaceUCCR(Java9MultiLineGCParser.parseUCCR(currentLine));
					break;
				}
				case HEAP_SPACE: {

					// Pause Initial Mark
					if (currentLine.contains("Pause Initial Mark")) {
						// Pause lines become CMS phase details; the phaseDetail variable is reused
						// so a following GC_TIME line sets their time.
						phaseDetail = Java9MultiLineGCParser.parsePhaseDetail(currentLine, gcLog);

						gcEvent.getOrCreateCMSDetail().setPauseInitMark(phaseDetail);

					} else if (currentLine.contains("Pause Remark")) {
						phaseDetail = Java9MultiLineGCParser.parsePhaseDetail(currentLine, gcLog);

						gcEvent.getOrCreateCMSDetail().setPauseFinalReMark(phaseDetail);

					} else {

						Java9MultiLineGCParser.parseJava9Timestamp(currentLine, gcLog, gcEvent);

						Java9MultiLineGCParser.parseOverallHeapSize(currentLine, gcEvent);

						GCTime transientGCTime = Java9MultiLineGCParser.parseGCTime(currentLine);
						if (transientGCTime != null) {
							gcEvent.setTransientTime(transientGCTime);

							// Once set for the event, the flag stays true; a later heap line
							// cannot clear it.
							if (!isFullPause) {
								isFullPause = Java9MultiLineGCParser.isFullPause(currentLine).value();
							}
						}
					}

					break;
				}
				case GC_TIME: {
					GCTime gcTime = Java9MultiLineGCParser.parseGCTime(currentLine);

					// With no pending phase the time goes to the event, its real time counted as
					// STW for a full pause or as concurrent otherwise; e.g. Real=0.05 on a young
					// event becomes 0.05 concurrent time.
					if (phaseDetail != null) {
						phaseDetail.setGcTime(gcTime);
					} else {
						if (isFullPause) {
							gcTime.setSTWTime(gcTime.getRealTime());
						} else {
							gcTime.setConcurrentTime(gcTime.getRealTime());
						}

						gcEvent.addGCTime(gcTime);
					}
					break;
				}
				case OTHER: {
					break;
				}
				default: {

					break;
				}

				}

				// end of try
			} catch (Exception e) {
				s_logger.error("Failed to parse the log line: " + currentLine + ", because of: "
						+ ExceptionUtil.getBriefDetails(e));
			}
		}

		// push the last event
		calibrateCMSGCEvent(gcEvent, gcLog, isFullPause);

		// build the final GC timeline
		Java9MultiLineGCParser.transformGCEventsToGCLog(gcEventsMap, gcLog);

		return gcLog;
		// end of parse()
	}

	/**
	 * Returns false only for a null event. When no explicit time was recorded, the transient time
	 * from the heap line is used, split into STW or concurrent only if the flag is non-null; phase
	 * totals are then applied by CMSParserHelper.
	 */
	public static boolean calibrateCMSGCEvent(final GCEvent p_gcEvent, final GCLog p_gcLog, final Boolean p_isFullPause) {
		if (p_gcEvent == null) {
			return Boolean.FALSE;
		}

		if (p_gcEvent.getGcTime() == null && p_gcEvent.getTransientTime() != null) {
			p_gcEvent.setGcTime(p_gcEvent.getTransientTime());

			if(p_isFullPause != null) {
				Java9MultiLineGCParser.setSTWConcurrentTime(p_gcEvent.getGcTime(), p_isFullPause);	
			}
			
		}
		
		CMSParserHelper.calibrateFromPhasesJava9(p_gcEvent);

		return Boolean.TRUE;
	}

	/**
	 * Checks run in a fixed order and the first match wins, so a line that contains both " Real="
	 * and "->" is GC_TIME, not HEAP_SPACE.
	 */
	private LogLineType whatTypeOfLogLine(final String p_currentLine, final int p_currentEventCount,
			final Map<Integer, GCEvent> p_gcEventsMap) {

		// search for new event count
		int newEventCount = Java9MultiLineGCParser.extractEventId(p_currentLine);
		// A line starts an event only if its id is valid, greater than the current id and not yet
		// mapped; e.g. current id 4 and a line with id 5 gives BEGIN_GC, and a second id-5 line
		// falls through to the other checks.
		if ((newEventCount != Integer.MIN_VALUE) && (newEventCount > p_currentEventCount)
				&& (p_gcEventsMap.get(newEventCount) == null)) {
			// we are starting a new GC event
			return LogLineType.BEGIN_GC;
		}

		if (p_currentLine.contains("New: ")) {
			return LogLineType.YOUNG_GEN;
		}

		if (Java9MultiLineGCParser.isOldGenLine(p_currentLine)) {
			return LogLineType.OLD_GEN;
		}

		if (p_currentLine.contains("Metaspace")) {
			// A Metaspace line with neither ": " nor "used " falls through to the checks below.
			if (p_currentLine.contains(": ")) {
				return LogLineType.META_SPACE;
			} else if (p_currentLine.contains("used ")) {
				return LogLineType.META_SPACE_UCCR;
			}
		}

		// GC Time
		if (p_currentLine.contains(" Real=")) {
			return LogLineType.GC_TIME;
		}

		// Needs an arrow and a trailing "s", as in a size change followed by a time such as
		// "12.3ms".
		if (p_currentLine.contains("->") && p_currentLine.endsWith("s")) {
			return LogLineType.HEAP_SPACE;
		}

		// GC Marking
		if (p_currentLine.contains(" Concurrent ")) {
			return LogLineType.GC_MARKING;
		}

		return LogLineType.OTHER;
	}
}
