/*
 * Turns Shenandoah GC log lines into a GCLog of GCEvents. parse walks the lines with a peeking
 * iterator and classifies each one through whatTypeOfLogLine. For a phase line it calls
 * parseShenandoahPhase, which reads ahead until it has a timestamp, a duration and a heap size, or
 * until the next classified line. Each phase is stored in the ShenandoahDetail of the event being
 * built. Pause Init Mark and Pause Degenerated GC lines close that event and open a new one, while
 * Pause Full yields a separate event from parseShenandoahEvent. addGCEvent keeps an event when
 * calibrateFromPhases can fill it from its phases, or otherwise when GCEvent.isValidEvent accepts
 * it.
 */
package com.renvalor.diamondgc.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.entity.shenandoah.ShenandoahDetail;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShenandoahParser extends Java9GCParser {
    private static final Logger s_logger = LogManager.getLogger(ShenandoahParser.class);
    public static final String USING_SHENANDOAH = "Using Shenandoah";

    /**
     * Line kinds that whatTypeOfLogLine can report, each marking the start of a phase or of a full
     * pause. A line matching none of them is reported as null and is either skipped or read as a
     * continuation of the phase above it.
     */
    public static enum LogLineType {
        PAUSE_FULL,
        PAUSE_DEGENERATED_GC,
        PAUSE_INIT_MARK,
        CONCURRENT_MARKING,
        PAUSE_FINAL_MARK,
        CONCURRENT_CLEANUP,
        CONCURRENT_EVACUATION,
        PAUSE_INIT_UPDATE,
        CONCURRENT_UPDATE,
        PAUSE_FINAL_UPDATE,
        CONCURRENT_RESET_BITMAPS
    }

    @Override
    public GCLog parse(List<String> lines, OtherParameters oParams){
        // A null or empty input gives null, not an empty GCLog.
        if(lines == null || lines.size() == 0){
            return null;
        }
        GCLog gcLog = new GCLog();
        gcLog.setShenandoahGCLog(Boolean.TRUE);
        gcLog.setOParams(oParams);
        gcLog.setParserType(GCParserType.ShenandoahParser);
        // Peeking lets the phase parsers stop in front of the next classified line without
        // consuming it, so this loop still sees and handles that line.
        PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());
        // The event under construction: phases found between one init mark or degenerated line and
        // the next are collected here. Phases that come before any such line attach to this
        // initial empty event.
        GCEvent gcEvent = new GCEvent();
        String currentLine = null;
        while (iterator.hasNext()) {
            try {
                currentLine = iterator.next();
                LogLineType type = whatTypeOfLogLine(currentLine);
                // Unclassified lines reach this point only when no phase parser has already taken
                // them as continuation lines, so they are dropped.
                if (type == null) {
                    continue;
                }
                GCPhaseDetail gcPhaseDetail;
                switch (type) {
                    case PAUSE_FULL:
                        // The open event is flushed first so that events enter the log in the
                        // order their lines appear.
                        addGCEvent(gcEvent, gcLog);
                        // A full pause is built straight from its own lines and has no
                        // ShenandoahDetail. calibrateFromPhases therefore returns false for it,
                        // and isValidEvent alone decides whether it is kept.
                        // It is added at once, so later phase lines attach to a fresh event instead.
                        addGCEvent(ShenandoahParser.parseShenandoahEvent(currentLine, iterator, gcLog), gcLog);
                        gcEvent = new GCEvent();
                        break;
                    case PAUSE_DEGENERATED_GC:
                        // A degenerated GC starts a fresh event
                        addGCEvent(gcEvent, gcLog);
                        gcEvent = new GCEvent();
                        // The new event is empty, so getOrCreateShenandoahDetail creates its
                        // detail here.
                        ShenandoahDetail shenandoahDetail = gcEvent.getOrCreateShenandoahDetail();
                        gcPhaseDetail = ShenandoahParser.parseShenandoahPhase(currentLine, iterator, gcLog);
                        shenandoahDetail.setPauseDegeneratedGC(gcPhaseDetail);
                        break;
                    case PAUSE_INIT_MARK:
                        addGCEvent(gcEvent, gcLog);
                        gcEvent = new GCEvent();
                        ShenandoahDetail shenandoahDetail0 = gcEvent.getOrCreateShenandoahDetail();
                        gcPhaseDetail = ShenandoahParser.parseShenandoahPhase(currentLine, iterator, gcLog);
                        shenandoahDetail0.setPauseInitMark(gcPhaseDetail);
                        break;
                    // This case and the other non-starting phases do not open a new event. They
                    // attach to whatever event is open, which may be the empty event left after a
                    // Pause Full.
                    case CONCURRENT_EVACUATION:
                        ShenandoahDetail shenandoahDetail1 = gcEvent.getOrCreateShenandoahDetail();
                        gcPhaseDetail = ShenandoahParser.parseShenandoahPhase(currentLine, iterator, gcLog);
                        shenandoahDetail1.setConcurrentEvacuation(gcPhaseDetail);
                        break;
                    case CONCURRENT_MARKING:
                        ShenandoahDetail shenandoahDetail2 = gcEvent.getOrCreateShenandoahDetail();
                        gcPhaseDetail = ShenandoahParser.parseShenandoahPhase(currentLine, iterator, gcLog);
                        shenandoahDetail2.setConcurrentMarking(gcPhaseDetail);
                        break;
                    case CONCURRENT_RESET_BITMAPS:
                        ShenandoahDetail shenandoahDetail3 = gcEvent.getOrCreateShenandoahDetail();
                        gcPhaseDetail = ShenandoahParser.parseShenandoahPhase(currentLine, iterator, gcLog);
                        shenandoahDetail3.setConcurrentReset(gcPhaseDetail);
                        break;
                    case PAUSE_FINAL_MARK:
                        ShenandoahDetail shenandoahDetail4 = gcEvent.getOrCreateShenandoahDetail();
                        gcPhaseDetail = ShenandoahParser.parseShenandoahPhase(currentLine, iterator, gcLog);
                        shenandoahDetail4.setPauseFinalMark(gcPhaseDetail);
                        break;
                    case PAUSE_INIT_UPDATE:
                        ShenandoahDetail shenandoahDetail5 = gcEvent.getOrCreateShenandoahDetail();
                        gcPhaseDetail = ShenandoahParser.parseShenandoahPhase(currentLine, iterator, gcLog);
                        shenandoahDetail5.setPauseInitUpdate(gcPhaseDetail);
                        break;
                    case CONCURRENT_UPDATE:
                        ShenandoahDetail shenandoahDetail6 = gcEvent.getOrCreateShenandoahDetail();
                        gcPhaseDetail = ShenandoahParser.parseShenandoahPhase(currentLine, iterator, gcLog);
                        shenandoahDetail6.setConcurrentUpdate(gcPhaseDetail);
                        break;
                    case PAUSE_FINAL_UPDATE:
                        ShenandoahDetail shenandoahDetail7 = gcEvent.getOrCreateShenandoahDetail();
                        gcPhaseDetail = ShenandoahParser.parseShenandoahPhase(currentLine, iterator, gcLog);
                        shenandoahDetail7.setPauseFinalUpdate(gcPhaseDetail);
                        break;
                    case CONCURRENT_CLEANUP:
                        ShenandoahDetail shenandoahDetail8 = gcEvent.getOrCreateShenandoahDetail();
                        gcPhaseDetail = ShenandoahParser.parseShenandoahPhase(currentLine, iterator, gcLog);
                        shenandoahDetail8.handleConcurrentCleanup(gcPhaseDetail);
                        break;
                    default:
                        break;
                }
            } catch (Exception e){
                String eMsg = "Failed to parse the log line: " + currentLine + ", because of: " + ExceptionUtil.getBriefDetails(e);
                s_logger.error(eMsg);
            }
        }
        // gcEvent is never null at this point. The check still runs the final flush, which is
        // needed because the last event has no following start line to close it.
        if (gcEvent != null){
            addGCEvent(gcEvent, gcLog);
        }
        return gcLog;
    }

    /**
     * Null is ignored. Calibration is tried first, and isValidEvent is consulted only when
     * calibration reports false.
     */
    public static void addGCEvent(GCEvent gcEvent, GCLog gcLog){
        if (gcEvent == null){
            return;
        }
        if (calibrateFromPhases(gcEvent)){
            gcLog.addGCEvent(gcEvent);
        }
        else if (GCEvent.isValidEvent(gcEvent)){
            gcLog.addGCEvent(gcEvent);
        }
    }

    /* This method just tries to populate certain important fields of the gc event from the phases */
    public static boolean calibrateFromPhases(GCEvent gcEvent){
        // Returns true when the event carries a ShenandoahDetail and at least one of the
        // timestamp, start size, end size or allocated size can be drawn from its phases. Events
        // without a detail, such as full pauses, return false at once.
        if (gcEvent == null){
            return Boolean.FALSE;
        }
        if (gcEvent.getShenandoahDetail() == null){
            return Boolean.FALSE;
        }

        // Set the `when` property
        GCEventCalendar when = gcEvent.getShenandoahDetail().getFirstAvailableTimeStamp();
        // The timestamp is written before the all-null check. So even when the method returns
        // false, the event's when has already been replaced, possibly with null, before addGCEvent
        // falls back to isValidEvent.
        gcEvent.setWhen(when);

        // Three heap figures are gathered from the detail's phases and combined into the event's
        // overall size.
        Long startHeapSize = gcEvent.getShenandoahDetail().getFirstAvailableStartHeapSize();
        Long endHeapSize   = gcEvent.getShenandoahDetail().getMinimumEndHeapSize();
        Long allocatedHeapSize = gcEvent.getShenandoahDetail().getMaximumAllocatedHeapSize();
        // False is returned only when all four values are null. If any one of them is present, the
        // event counts as calibrated and addGCEvent keeps it without calling isValidEvent.
        if (when == null && startHeapSize == null && endHeapSize == null && allocatedHeapSize == null){
            return Boolean.FALSE;
        }
        EventHeapSize overallSize = new EventHeapSize(startHeapSize, endHeapSize, allocatedHeapSize);
        gcEvent.setOverallSize(overallSize);

        GCTime gcTime = gcEvent.getShenandoahDetail().computeGCTime();
        gcEvent.setGcTime(gcTime);

        return Boolean.TRUE;

    }

    /**
     * The start line gives the first try at each field. Later unclassified lines fill only the
     * fields still null, so the first value found for a field is the one kept. For example,
     * "[11368ms] GC(293) Pause Init Mark 0.515ms" sets when and time but no size because it has no
     * "->". A following line holding "112M->112M(128M)" then supplies the size.
     */
    public static GCPhaseDetail parseShenandoahPhase(String line, PeekingIterator<String> iterator, GCLog gcLog){
        GCPhaseDetail phase = new GCPhaseDetail();
        phase.setWhen(UniversalTimestampParser.parse(TimestampType.UNIFIED, line, gcLog));
        phase.setGcTime(parseGCTime(line));
        phase.setOverallSize(parseEventHeapSize(line));
        while (iterator.hasNext()){
            // The check sits at the top of the loop, so once all three fields are set no further
            // line is consumed, even when the start line alone supplied them.
            if (phase.getWhen() != null && phase.getGcTime() != null && phase.getOverallSize() != null){
                return phase;
            }
            line = iterator.peek();
            LogLineType logLineType = whatTypeOfLogLine(line);
            // Returning without next() leaves the classified line in the iterator for parse's loop
            // to handle.
            if (logLineType != null){
                return phase;
            }
            line = iterator.next();
            if (phase.getWhen() == null) phase.setWhen(UniversalTimestampParser.parse(TimestampType.UNIFIED, line, gcLog));
            if (phase.getGcTime() == null) phase.setGcTime(parseGCTime(line));
            if (phase.getOverallSize() == null) phase.setOverallSize(parseEventHeapSize(line));
        }
        return phase;
    }


    /**
     * Works like parseShenandoahPhase but builds a GCEvent directly and reads durations through
     * parseFullGCTime.
     */
    public static GCEvent parseShenandoahEvent(String line, PeekingIterator<String> iterator, GCLog gcLog){
        GCEvent gcEvent = new GCEvent();
        gcEvent.setWhen(UniversalTimestampParser.parse(TimestampType.UNIFIED, line, gcLog));
        gcEvent.setGcTime(parseFullGCTime(line));
        gcEvent.setOverallSize(parseEventHeapSize(line));
        while (iterator.hasNext()){
            if (gcEvent.getWhen() != null && gcEvent.getGcTime() != null && gcEvent.getOverallSize() != null){
                return gcEvent;
            }
            line = iterator.peek();
            LogLineType logLineType = whatTypeOfLogLine(line);
            if (logLineType != null){
                return gcEvent;
            }
            line = iterator.next();
            if (gcEvent.getWhen() == null) gcEvent.setWhen(UniversalTimestampParser.parse(TimestampType.UNIFIED, line, gcLog));
            if (gcEvent.getGcTime() == null) gcEvent.setGcTime(parseFullGCTime(line));
            if (gcEvent.getOverallSize() == null) gcEvent.setOverallSize(parseEventHeapSize(line));
        }
        return gcEvent;
    }

    /**
     * Reads the duration in seconds with DataFormatter.parseTime and records the same value as
     * both total and stop-the-world time. A null result or a logged exception gives null, which
     * makes the caller keep scanning later lines.
     */
    public static GCTime parseFullGCTime(String line){
        try {
            Float timeInSeconds = DataFormatter.parseTime(line);
            if (timeInSeconds == null){
                return null;
            }
            GCTime gcTime = new GCTime(timeInSeconds);
            gcTime.setSTWTime(timeInSeconds);
            return gcTime;
        } catch (Exception e){
            s_logger.error("Failed to parseTime" + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Same as parseFullGCTime except that no stop-the-world time is set. Null means no duration
     * was found on this line.
     */
    public static GCTime parseGCTime(String line){
        try {
            Float timeInSeconds = DataFormatter.parseTime(line);
            if (timeInSeconds == null){
                return null;
            }
            return new GCTime(timeInSeconds);
        } catch (Exception e){
            s_logger.error("Failed to parseTime" + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    public static EventHeapSize parseEventHeapSize(String line){
        try {
            // Lines without "->" are rejected before the token is cut out. A null line throws
            // here, and the exception is caught and logged, giving null.
            if (!line.contains("->")){
                return null;
            }
            String heapSizeString = ploughHeapSizeString(line);
            // The token cut from the line is parsed with the size-string parser shared with
            // G1GCParser.
            return G1GCParser.parseGenSizeString(heapSizeString);
        } catch (Exception e){
            String eMsg = "Failed to compute parseEventHeapSize: " + ExceptionUtil.getDetails(e);
            s_logger.error(eMsg);
        }
        return null;
    }


    // "[11368ms] GC(293) Pause Cleanup 112M->112M(128M) 0.515ms"
    public static String ploughHeapSizeString(String line){
        // The token is found from the first "->" by scanning outward to the nearest space on each
        // side. For "[11368ms] GC(293) Pause Cleanup 112M->112M(128M) 0.515ms", the backward scan
        // stops at the space before "112M" and the forward scan stops at the space before
        // "0.515ms", which gives "112M->112M(128M)".
        int arrowIndex = line.indexOf("->");
        if (arrowIndex == -1){
            return null;
        }
        int startIndex = arrowIndex;
        // If no space lies before the arrow, startIndex ends at -1 and the substring starts at 0.
        // If none lies after it, endIndex ends at the line length and the token runs to the end of
        // the line.
        while(startIndex >= 0){
            if(line.charAt(startIndex) == ' '){
                break;
            }
            startIndex--;
        }

        int endIndex = arrowIndex;
        while(endIndex < line.length()){
            if(line.charAt(endIndex) == ' '){
                break;
            }
            endIndex++;
        }
        return line.substring(startIndex + 1, endIndex);
    }

    /**
     * Checks run in a fixed order and the first match wins. Matching is by case-sensitive
     * substring anywhere in the line. A null line throws a NullPointerException, which parse's
     * per-line catch logs.
     */
    public static LogLineType whatTypeOfLogLine(String currentLine) {
        // Lines containing ",stats" are never classified, even when they name a phase. Inside a
        // phase parser they therefore count as continuation lines.
        if(currentLine.contains(",stats")){
            return null;
        }
        if(currentLine.contains("Pause Init Mark")){
            return LogLineType.PAUSE_INIT_MARK;
        }
        if(currentLine.contains("Concurrent marking")){
            return LogLineType.CONCURRENT_MARKING;
        }
        if(currentLine.contains("Pause Final Mark")){
            return LogLineType.PAUSE_FINAL_MARK;
        }
        if(currentLine.contains("Concurrent cleanup")){
            return LogLineType.CONCURRENT_CLEANUP;
        }
        if(currentLine.contains("Concurrent evacuation")){
            return LogLineType.CONCURRENT_EVACUATION;
        }
        if(currentLine.contains("Pause Init Update")){
            return LogLineType.PAUSE_INIT_UPDATE;
        }
        if(currentLine.contains("Concurrent update")){
            return LogLineType.CONCURRENT_UPDATE;
        }
        if(currentLine.contains("Pause Final Update")){
            return LogLineType.PAUSE_FINAL_UPDATE;
        }
        if(currentLine.contains("Concurrent reset bitmaps")){
            return LogLineType.CONCURRENT_RESET_BITMAPS;
        }
        // Full and degenerated pauses are tested last. A line that starts with the phrase itself,
        // with no prefix before it, is not classified as such a pause.
        if(currentLine.contains("Pause Full") && !currentLine.startsWith("Pause Full")){
            return LogLineType.PAUSE_FULL;
        }
        if(currentLine.contains("Pause Degenerated GC") && !currentLine.startsWith("Pause Degenerated GC")){
            return LogLineType.PAUSE_DEGENERATED_GC;
        }
        return null;
    }
}
