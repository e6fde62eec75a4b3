/*
 * Parses unified-logging GC output in which one collection is spread over several lines that share
 * a "GC(n)" counter. parse reads the lines once, classifies each with whatTypeOfLogLine, follows
 * the current counter through extractEventId and gets or creates that counter's GCEvent in a map;
 * each switch branch then fills one part of that event (timestamp, generation sizes, metaspace,
 * CPU times, G1 region counts or G1 phases). When a new collection begins, and again after the
 * last line, calibrateGCEvent settles the event that was being filled. At the end the events are
 * added to the GCLog in counter order, and two AtomicLongs carry the created-bytes running total
 * across lines.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.common.entity.IBoolean;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.entity.UCCR;
import com.renvalor.diamondgc.entity.g1.G1Detail;
import com.renvalor.diamondgc.entity.g1.G1EventHeapSize;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Multi-line parser for unified GC logs; the Java9GCLogType given at construction decides whether
 * G1 region and phase lines are recognised and whether the log is flagged as G1.
 */
public class Java9MultiLineGCParser extends Java9GCParser {

    private static final Logger s_logger = LogManager.getLogger(Java9MultiLineGCParser.class);

    /**
     * Only JAVA9_G1_PARSER is tested; it turns on the G1 branches in parse and the G1-only checks
     * in whatTypeOfLogLine.
     */
    private Java9GCLogType java9GCLogType;

    /**
     * Markers searched for anywhere in a line to choose YOUNG or FULL; CAPACITY is the label of
     * the second value in a metaspace used/capacity/committed/reserved line.
     */
    public static final String YOUNG = "Young";
    public static final String FULL = "Full";
    public static final String CAPACITY = "capacity ";

    public Java9MultiLineGCParser(Java9GCLogType logType) {
        this.java9GCLogType = logType;
    }

    /**
     * Line categories returned by whatTypeOfLogLine; each drives one branch of the switch in
     * parse, and OTHER falls to the default branch and is ignored.
     */
    public static enum LogLineType {
        BEGIN_GC,
        YOUNG_GEN,
        OLD_GEN,
        META_SPACE,
        META_SPACE_UCCR,
        HEAP_SPACE,
        PERM_GEN,
        GC_TIME,
        OTHER,
        CONCURRENT_CYCLE_END,
        HEAP_REGION_SIZE,
        EDEN_REGIONS,
        SURVIVOR_REGIONS,
        OLD_REGIONS,
        HUMONGOUS_REGIONS,
        GC_MARKING,
    }

    @Override
    public GCLog parse(List<String> lines, OtherParameters oParams) {
        // Null or empty input yields null, not an empty GCLog.
        if (lines == null || lines.size() == 0) {
            return null;
        }
        GCLog gcLog = new GCLog();

        gcLog.setJava9MultiLineGCLog(Boolean.TRUE);
        gcLog.setOParams(oParams);
        gcLog.setParserType(GCParserType.Java9MultiLineGCParser);
        if (java9GCLogType == Java9GCLogType.JAVA9_G1_PARSER) {
            gcLog.setG1GCLog(Boolean.TRUE);
        }
        // Integer.MIN_VALUE means no counter seen yet; extractEventId uses the same sentinel, and
        // getGCEvent returns null for it.
        int currentEventId = Integer.MIN_VALUE;
        Iterator<String> iterator = lines.iterator();
        GCEvent gcEvent = null;
        GCEvent oldGCEvent = null;
        String currentLine = null;
        // Set on each BEGIN_GC line: DETECTED_TRUE when that line contains "Pause", otherwise
        // ASSUMED_FALSE, which a later heap line may replace.
        IBoolean isFullPause = null;

        // Keyed by GC counter, so lines of one collection that are interleaved with lines of
        // another still reach the right event.
        Map<Integer, GCEvent> gcEventsMap = new HashMap<Integer, GCEvent>();
        // totalCreatedBytes sums positive growth between collections; prevEndSize holds the end
        // heap size that the next growth is measured from.
        AtomicLong totalCreatedBytes = new AtomicLong(0);
        AtomicLong prevEndSize = new AtomicLong(0);

        while (iterator.hasNext()) {
            try {
                currentLine = iterator.next();
                if (!StringUtil.isValid(currentLine)) {
                    continue;
                }
                currentLine = currentLine.trim();
                // The type is found before currentEventId is updated, because whatTypeOfLogLine
                // detects a new collection by comparing this line's counter with the previous one;
                // updating first would make them equal.
                LogLineType type = whatTypeOfLogLine(currentLine, currentEventId, gcEventsMap);

                currentEventId = extractEventId(currentLine, currentEventId);
                // Keeps the event of the previous line so BEGIN_GC can settle it before the new
                // event takes over.
                oldGCEvent = gcEvent;
                gcEvent = getGCEvent(currentEventId, gcEventsMap);

                switch (type) {

                    case BEGIN_GC:
                    // On the first collection oldGCEvent is null and calibrateGCEvent just returns
                    // false.
                    calibrateGCEvent(oldGCEvent, gcLog, isFullPause);
                    parseJava9Timestamp(currentLine, gcLog, gcEvent);
                    // For non-G1 logs "Young" anywhere in the line gives YOUNG, otherwise FULL; G1
                    // below tests "Full " instead, so the default there is YOUNG.
                    if (gcLog.isG1GCLog() == false) {
                        gcEvent.setGcEventType(currentLine.contains(YOUNG) ? GCEventType.YOUNG : GCEventType.FULL);
                    }

                    isFullPause = isFullPause(currentLine);
                    gcEvent.setGCCauseType(GCCauseType.findGCCauseType(currentLine));
                    if (gcLog.isG1GCLog()) {
                        gcEvent.setGcEventType(currentLine.contains(FULL + " ") ? GCEventType.FULL : GCEventType.YOUNG);
                        // A G1 begin line ending in "ms" is a one-line summary carrying the heap
                        // transition and duration, so sizes and time are taken from it directly.
                        if (currentLine.endsWith("ms")) {
                            parseOverallHeapSize(currentLine, gcEvent, totalCreatedBytes, prevEndSize);
                            gcEvent.setGcTime(parseGCTime(currentLine));
                            setSTWConcurrentTime(gcEvent.getGcTime(), isFullPause.value());
                        }
                    }
                    break;

                    case YOUNG_GEN:
                    parseJava9Timestamp(currentLine, gcLog, gcEvent);
                    gcEvent.setYoungGenSize(parseGenSize(currentLine));
                    break;

                    case OLD_GEN:
                    parseJava9Timestamp(currentLine, gcLog, gcEvent);
                    gcEvent.setOldGenSize(parseGenSize(currentLine));
                    break;

                    case META_SPACE:
                    parseJava9Timestamp(currentLine, gcLog, gcEvent);
                    gcEvent.setMetaSpaceSize(parseGenSize(currentLine));
                    break;

                    case META_SPACE_UCCR:
                    gcLog.setMetaspaceUCCRPresent(Boolean.TRUE);
                    gcEvent.setMetaSpaceUCCR(parseUCCR(currentLine));
                    break;

                    // Both categories share one path, and only lines carrying a "] GC(" counter
                    // are handled.
                    case CONCURRENT_CYCLE_END:
                    case HEAP_SPACE:
                    if (!currentLine.contains(GC_COUNTER_START)) {
                        break; // only lines carrying a GC counter are handled here
                    }
                    // "Young" is tested before "Full", so a line containing both is typed YOUNG.
                    if (currentLine.contains(YOUNG)) {
                        gcEvent.setGcEventType(GCEventType.YOUNG);
                    } else if (currentLine.contains(FULL)) {
                        gcEvent.setGcEventType(GCEventType.FULL);
                    }
                    // G1 pause and concurrent-cycle lines are stored as phases on the G1Detail and
                    // end the branch; calibrateFromPhases later derives the event's time and sizes
                    // from them.
                    if (currentLine.contains(PAUSE_CLEANUP)) {
                        gcEvent.getOrCreateG1Detail().setCleanup(parsePhaseDetail(currentLine, gcLog));
                        break;
                    }

                    if (currentLine.contains("Pause Remark")) {
                        gcEvent.getOrCreateG1Detail().setRemark(parsePhaseDetail(currentLine, gcLog));
                        break;
                    }

                    if (currentLine.contains("Pause Initial Mark")) {
                        gcEvent.getOrCreateG1Detail().setInitialMark(parsePhaseDetail(currentLine, gcLog));
                        break;
                    }

                    if (currentLine.contains(CONCURRENT_CYCLE)) {
                        gcEvent.getOrCreateG1Detail().setConcurrentCycle(Boolean.TRUE);
                        gcEvent.setGcTime(parseGCTime(currentLine));
                        break;
                    }

                    // Ordinary heap summary line: parseJava9Timestamp keeps an earlier timestamp
                    // if the event already has one.
                    parseJava9Timestamp(currentLine, gcLog, gcEvent);

                    parseOverallHeapSize(currentLine, gcEvent, totalCreatedBytes, prevEndSize);
                    // Stored as transient time; calibrateGCEvent promotes it to the event's GC
                    // time only when no other GC time was set.
                    gcEvent.setTransientTime(parseGCTime(currentLine));
                    if (gcEvent.getGCCauseType() == null) {
                        gcEvent.setGCCauseType(GCCauseType.findGCCauseType(currentLine));
                    }
                    // Only an assumed value is replaced, so a "Pause" already detected on the
                    // begin line stays.
                    if (isFullPause.isAssumed()) {
                        isFullPause = isFullPause(currentLine);
                    }
                    break;

                    // CPU-time line (User/Sys/Real); its real time is split into STW or concurrent
                    // by the pause flag before being added to the event.
                    case GC_TIME:
                    GCTime gcTime = parseGCTime(currentLine);
                    setSTWConcurrentTime(gcTime, isFullPause.value());
                    gcEvent.addGCTime(gcTime);
                    break;

                    // Once the region size is known, events parsed earlier that still hold raw
                    // region counts are rescaled to sizes.
                    case HEAP_REGION_SIZE:
                    gcLog.setHeapRegionSize(parseHeapRegionSize(currentLine));
                    resetPirorEventSizes(gcEventsMap, gcLog.getHeapRegionSize());
                    break;

                    // Eden and survivor both feed addYoungGenSize, so the young size is built from
                    // both region lines.
                    case EDEN_REGIONS:
                    G1EventHeapSize edenSize = parseRegionSize(currentLine, EDEN_REGIONS, EDEN_REGIONS_LEN, gcLog.getHeapRegionSize());
                    gcEvent.addYoungGenSize(edenSize);
                    break;

                    case SURVIVOR_REGIONS:
                    G1EventHeapSize survivorSize = parseRegionSize(currentLine, SURVIVOR_REGIONS, SURVIVOR_REGIONS_LEN, gcLog.getHeapRegionSize());
                    gcEvent.addYoungGenSize(survivorSize);
                    break;

                    case OLD_REGIONS:
                    G1EventHeapSize oldSize = parseRegionSize(currentLine, OLD_REGIONS, OLD_REGIONS_LEN, gcLog.getHeapRegionSize());
                    gcEvent.setOldGenSize(oldSize);
                    break;

                    case HUMONGOUS_REGIONS:
                    G1EventHeapSize humongousSize = parseRegionSize(currentLine, HUMONGOUS_REGIONS, HUMONGOUS_REGIONS_LEN, gcLog.getHeapRegionSize());
                    gcEvent.setHumongousSize(humongousSize);
                    break;

                    // Only marking lines ending in "ms" carry a duration, and "Concurrent Mark ("
                    // lines are skipped; "Root Regions" lines become the root-region-scanning
                    // phase and other lines are added as concurrent-marking phases.
                    case GC_MARKING:
                    if (!currentLine.endsWith("ms")) {
                        break;
                    }
                    if (currentLine.contains("Concurrent Mark (")) {
                        break;
                    } else {
                        GCTime gcTime1 = parseGCTime(currentLine);
                        G1Detail g1Detail = gcEvent.getOrCreateG1Detail();
                        GCPhaseDetail phaseDetail = new GCPhaseDetail(gcTime1);
                        if (g1Detail != null) {
                            if (currentLine.contains("Root Regions")) {
                                g1Detail.setRootRegionScanning(phaseDetail);
                            } else {
                                g1Detail.addConcurrentMarking(phaseDetail);
                            }
                        }
                    }
                    break;

                    default:
                    break;
                }
            } catch (Exception e) {
                // A failure on one line is logged and the loop goes on with the next line, so one
                // bad line does not end the parse.
                s_logger.error("Failed to parse the log line: " + currentLine + ", because of: " + ExceptionUtil.getBriefDetails(e));
            }
        }

        gcLog.setTotalCreatedBytes(totalCreatedBytes.get());

        // The last collection never sees a following BEGIN_GC, so it is settled here.
        calibrateGCEvent(gcEvent, gcLog, isFullPause);
        // Events reach the GCLog only here, sorted by counter.
        transformGCEventsToGCLog(gcEventsMap, gcLog);
        return gcLog;
    }

    /**
     * In G1 logs, region lines can be parsed before the heap region size is known,
     * in which case the parsed sizes hold region counts instead of actual sizes.
     * Once the region size is known, this converts the sizes of the events parsed
     * so far by multiplying them with the region size.
     */
    private static void resetPirorEventSizes(Map<Integer, GCEvent> gcEventsMap, long regionSize) {
        try {

            if (gcEventsMap == null || gcEventsMap.size() == 0) {
                return;
            }

            // Only the first event in the map's iteration order is inspected to decide whether any
            // rescaling is needed.
            GCEvent firstEvent = gcEventsMap.values().iterator().next();
            if (!isG1EventHeapSize(firstEvent)) {
                return;
            }

            // No region count on that event means its sizes are already in size units, so nothing
            // is rescaled.
            if (!isRegionCountPresent(firstEvent)) {
                return;
            }

            // Each of young, old and humongous sizes is rescaled in place when present.
            for (Integer gcEventId: gcEventsMap.keySet()) {
                GCEvent gcEvent = gcEventsMap.get(gcEventId);

                if (gcEvent.getYoungGenSize() != null) {
                    G1EventHeapSize genSize = (G1EventHeapSize)gcEvent.getYoungGenSize();
                    genSize.computeRegionSize(regionSize);
                }

                if (gcEvent.getOldGenSize() != null) {
                    G1EventHeapSize genSize = (G1EventHeapSize)gcEvent.getOldGenSize();
                    genSize.computeRegionSize(regionSize);
                }

                if (gcEvent.getHumongousSize() != null) {
                    G1EventHeapSize genSize = (G1EventHeapSize)gcEvent.getHumongousSize();
                    genSize.computeRegionSize(regionSize);
                }
            }

        } catch(Exception e) {
            s_logger.error("Failed to resetPirorEventSizes: " + ExceptionUtil.getDetails(e));
        }

    }

    /**
     * True when any of the young, old or humongous sizes is a G1EventHeapSize; an exception is
     * logged and gives false.
     */
    private static boolean isG1EventHeapSize(GCEvent firstEvent) {
        try {
            if (firstEvent.getYoungGenSize() != null) {
                if (firstEvent.getYoungGenSize() instanceof G1EventHeapSize) {
                    return Boolean.TRUE;
                }
            }

            if (firstEvent.getOldGenSize() != null) {
                if (firstEvent.getOldGenSize() instanceof G1EventHeapSize) {
                    return Boolean.TRUE;
                }
            }

            if (firstEvent.getHumongousSize() != null) {
                if (firstEvent.getHumongousSize() instanceof G1EventHeapSize) {
                    return Boolean.TRUE;
                }
            }

            return Boolean.FALSE;
        } catch(Exception e) {
            s_logger.error("Failed to compute isG1EventHeapSize: " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    /**
     * True when any of the three sizes reports a region count; the casts take the sizes as
     * G1EventHeapSize, and a failure is logged and gives false.
     */
    private static boolean isRegionCountPresent(GCEvent firstEvent) {
        try {
            if (firstEvent.getYoungGenSize() != null) {
                if (((G1EventHeapSize)firstEvent.getYoungGenSize()).isRegionCountPresent()) {
                    return Boolean.TRUE;
                }
            }

            if (firstEvent.getOldGenSize() != null) {
                if (((G1EventHeapSize)firstEvent.getOldGenSize()).isRegionCountPresent()) {
                    return Boolean.TRUE;
                }
            }

            if (firstEvent.getHumongousSize() != null) {
                if (((G1EventHeapSize)firstEvent.getHumongousSize()).isRegionCountPresent()) {
                    return Boolean.TRUE;
                }
            }

            return Boolean.FALSE;
        } catch(Exception e) {
            s_logger.error("Failed to compute isRegionCountPresent: " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    public static final int CAPACITY_LEN = CAPACITY.length();

    public static final String COMMITTED = "committed ";
    public static final int COMMITTED_LEN = COMMITTED.length();

    public static final String RESERVED = "reserved ";
    public static final int RESERVED_LEN = RESERVED.length();

    public static final String PAUSE_CLEANUP = "Pause Cleanup";

    /**
     * Marks where the counter starts, right after the closing bracket of the line's decorations;
     * GC_COUNTER_END closes it.
     */
    public static final String GC_COUNTER_START = "] GC(";


    /**
     * The text ParserUtil.plough returns for the "used " label is split on ", " and read as four
     * tokens in fixed order used, capacity, committed, reserved, each converted by
     * getProcessedSizeInKB; fewer tokens or a bad value is logged and gives null.
     */
    public static UCCR parseUCCR(String currentLine) {
        try {
            String content = ParserUtil.plough(currentLine, USED_SPACE);
            String[] tokens = content.split(", ");
            String usedString = ParserUtil.plough(tokens[0], USED_SPACE, USED_SPACE_LEN);
            long used = G1GCParser.getProcessedSizeInKB(usedString);

            String capacityString = ParserUtil.plough(tokens[1], CAPACITY, CAPACITY_LEN);
            long capacity = G1GCParser.getProcessedSizeInKB(capacityString);

            String committedString = ParserUtil.plough(tokens[2], COMMITTED, COMMITTED_LEN);
            long committed = G1GCParser.getProcessedSizeInKB(committedString);

            String reservedString = ParserUtil.plough(tokens[3], RESERVED, RESERVED_LEN);
            long reserved = G1GCParser.getProcessedSizeInKB(reservedString);

            return new UCCR(used, capacity, committed, reserved);
        } catch (Exception e) {
            s_logger.error("Failed to parse UCCR: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Value after "Heap region size: " converted by getProcessedSizeInKB; a failure gives 0, and a
     * 0 region size makes parseRegionSize keep raw counts.
     */
    public static long parseHeapRegionSize(String currentLine) {
        try {
            String sizeString = ParserUtil.plough(currentLine, HEAP_REGION_SIZE, HEAP_REGION_SIZE_LEN);
            return G1GCParser.getProcessedSizeInKB(sizeString);
        } catch (Exception e) {
            s_logger.error("Failed to parseHeapRegionSize: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
            return 0;
        }
    }

    /**
     * "Pause" anywhere in the line gives DETECTED_TRUE; otherwise ASSUMED_FALSE, which parse may
     * later replace.
     */
    public static IBoolean isFullPause(String currentLine) {
        try {
            if (currentLine.contains("Pause")) {
                return IBoolean.DETECTED_TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute isFullPause: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
        }
        return IBoolean.ASSUMED_FALSE;
    }


    /**
     * A line without a counter keeps the current id, so untagged lines attach to the latest event.
     */
    public static int extractEventId(String currentLine, int currentEventCount) {
        int newEventCount = extractEventId(currentLine);
        return newEventCount != Integer.MIN_VALUE ? newEventCount : currentEventCount;
    }

    /**
     * Reads the digits between "] GC(" and ")", e.g. "[0.123s][info][gc] GC(7) Pause ..." gives 7;
     * a missing or non-numeric counter gives Integer.MIN_VALUE.
     */
    public static int extractEventId(String currentLine) {
        try {
            String count = ParserUtil.plough(currentLine, GC_COUNTER_START, GC_COUNTER_START_LEN, GC_COUNTER_END);
            return Integer.valueOf(count);
        } catch (Exception e) {
            // no event id on this line
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Real time goes to STW for a pause and to concurrent otherwise, and the other part is set to
     * 0 if still null; e.g. real 0.02 on a pause gives STW 0.02 and concurrent 0.
     */
    public static void setSTWConcurrentTime(GCTime gcTime, boolean isFullPause) {
        if (isFullPause) {
            gcTime.setSTWTime(gcTime.getRealTime());
        } else {
            gcTime.setConcurrentTime(gcTime.getRealTime());
        }
        if (gcTime.getSTWTime() == null) {
            gcTime.setSTWTime(0f);
        }
        if (gcTime.getConcurrentTime() == null) {
            gcTime.setConcurrentTime(0f);
        }
    }

    public static final int GC_COUNTER_START_LEN = GC_COUNTER_START.length();

    public static final String GC_COUNTER_END =  ")";

    public static final String USER = "User";
    public static final String SYS = "Sys";
    public static final String REAL = "Real";

    public static final String GC_SPACE = "[gc ";
    public static final String GC_START = "[gc,start";
    public static final String GC_CPU = "[gc,cpu";
    public static final String GC_MARKING = "[gc,marking";
    public static final String CONCURRENT_CYCLE = "Concurrent Cycle";

    public static final String NEW_COLON = "New: ";
    public static final String PS_YOUNG_GEN_COLON = "PSYoungGen: ";

    public static final String TENURED_COLON = "Tenured: ";
    public static final String PAR_OLD_COLON = "ParOldGen: ";
    public static final String CMS_COLON = "CMS: ";
    public static final String OLD_COLON = "Old: ";
    public static final String METASPACE = "Metaspace";
    public static final String COLON_SPACE = ": ";

    public static final String USED_SPACE = "used ";

    /**
     * Handles two forms. A line ending in "ms" takes the token after the last space, strips "ms"
     * and divides by 1000 to get seconds, e.g. "12.5ms" gives 0.0125. Otherwise the text after the
     * first ") " is split into key=value tokens whose last character is dropped, e.g. "User=0.01s
     * Sys=0.00s Real=0.02s" gives user 0.01, sys 0.0, real 0.02.
     */
    public static GCTime parseGCTime(String currentLine) {
        try {
            String trimmedLine = currentLine.trim();
            if (trimmedLine.endsWith("ms")) {
                int startIndex = trimmedLine.lastIndexOf(" ");
                String timeString = trimmedLine.substring(startIndex + 1, trimmedLine.length() - 2);
                float time = GCLineParser.getFloatValueOf(timeString);
                time = time / 1000;
                GCTime gcTime = new GCTime(time);
                return gcTime;
            }

            int startIndex = currentLine.indexOf(") ");
            // A line with neither form yields null, not an empty GCTime.
            if (startIndex == -1) {
                return null;
            }
            String timeString = currentLine.substring(startIndex + 2);

            String[] times = timeString.split(" ");
            GCTime gcTime = new GCTime();
            for (String time : times) {
                String[] timeType = time.split("=");
                String timeTypeString = timeType[1].substring(0, timeType[1].length() - 1);
                if (USER.equals(timeType[0])) {
                    gcTime.setUserTime(GCLineParser.getFloatValueOf(timeTypeString));
                } else if (SYS.equals(timeType[0])) {
                    gcTime.setSysTime(GCLineParser.getFloatValueOf(timeTypeString));
                } else if (REAL.equals(timeType[0])) {
                    gcTime.setRealTime(GCLineParser.getFloatValueOf(timeTypeString));
                }
            }
            return gcTime;
        } catch (Exception e) {
            s_logger.error("Failed to parseGCTime: " + currentLine + ", exception: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Reads "start->end" or "start->end(allocated)" region counts after the label and multiplies
     * them by the region size when it is known; e.g. "Eden regions: 12->0(14)" with region size
     * 1024 gives 12288, 0 and 14336.
     */
    public static G1EventHeapSize parseRegionSize(String currentLine, String regionString, int regionStringLength, long regionSize) {
        try {
            String counterString = ParserUtil.plough(currentLine, regionString, regionStringLength);
            String[] counters = counterString.split("->");
            String startCountString = counters[0];
            int startCount = Integer.valueOf(startCountString);
            int endCount = 0;
            int allocatedCount = 0;
            int startBraceIndex = counters[1].indexOf('(');
            int endBraceIndex = counters[1].indexOf(')');

            if (startBraceIndex != -1 && endBraceIndex != -1) {
                String endCountString = counters[1].substring(0, startBraceIndex);
                String allocatedCountString = counters[1].substring(startBraceIndex + 1, endBraceIndex);

                startCount = Integer.valueOf(startCountString);
                endCount = Integer.valueOf(endCountString);
                allocatedCount = Integer.valueOf(allocatedCountString);
            } else {
                // Without parentheses the allocated count stays 0.
                endCount = Integer.valueOf(counters[1]);
            }

            // The int count times the long region size is computed as a long; with region size 0
            // the raw counts are stored and later rescaled by resetPirorEventSizes.
            if (regionSize != 0) {
                return new G1EventHeapSize(Long.valueOf(startCount * regionSize), Long.valueOf(endCount * regionSize), Long.valueOf(allocatedCount * regionSize));
            }

            return new G1EventHeapSize(startCount, endCount, allocatedCount);
        } catch (Exception e) {
            s_logger.error("Failed to parseRegionSize: " + currentLine + ", exception: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * The size text starts after the first ": ", or, when there is none, at the space before "->";
     * it ends at the last ")", e.g. "24M->4M(256M)", and is handed to
     * G1GCParser.parseGenSizeString.
     */
    public static EventHeapSize parseGenSize(String currentLine) {
        try {
            int startIndex = currentLine.indexOf(COLON_SPACE);
            if (startIndex == -1) {
                // walk back from "->" to the preceding space
                startIndex = currentLine.indexOf("->");
                // Steps back from "->" until it reaches a space or index 0, leaving startIndex on
                // that space.
                do {
                    if (startIndex == 0) {
                        break;
                    }
                    if (currentLine.charAt(--startIndex) != ' ') {
                        continue;
                    }
                    break;
                } while (true);
            } else {
                startIndex += COLON_SPACE.length();
            }

            int endIndex = currentLine.lastIndexOf(")");
            if (startIndex == -1 || endIndex == -1) {
                return null;
            }
            String generationSizeString = currentLine.substring(startIndex, endIndex + 1);
            return G1GCParser.parseGenSizeString(generationSizeString);
        } catch (Exception e) {
            s_logger.error("Failed to parse Generational Size: " + currentLine + ", exception: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * The first timestamp set on an event wins; later lines of the same event return null and
     * leave it unchanged.
     */
    public static GCEventCalendar parseJava9Timestamp(String currentLine, GCLog gcLog, GCEvent gcEvent) {
        try {
            if (gcEvent.getWhen() != null) {
                return null;
            }
            GCEventCalendar gcEventCalendar = UniversalTimestampParser.parse(TimestampType.UNIFIED, currentLine, gcLog);
            gcEvent.setWhen(gcEventCalendar);
            return gcEventCalendar;
        } catch (Exception e) {
            s_logger.error("Failed to parseJava9Timestamp: " + currentLine + ", exception: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Created bytes are this event's start heap size minus prevEndSize, counted only when
     * positive; e.g. prevEndSize 4096 and start 24576 adds 20480 and moves prevEndSize to this
     * event's end size. A zero or negative difference changes neither total.
     */
    public static EventHeapSize parseOverallHeapSize(String currentLine, GCEvent gcEvent, AtomicLong totalCreatedBytes, AtomicLong prevEndSize) {
        EventHeapSize overallSize = parseOverallHeapSize(currentLine, gcEvent);
        if (gcEvent != null
            && gcEvent.getOverallSize() != null
            && gcEvent.getOverallSize().getStartHeapSize() != null
            && gcEvent.getOverallSize().getStartHeapSize() > 0) {
                long createdBytes = (gcEvent.getOverallSize().getStartHeapSize() - prevEndSize.get());
                if (createdBytes > 0) {
                    totalCreatedBytes.addAndGet(createdBytes);
                    prevEndSize.set(gcEvent.getOverallSize().getEndHeapSize());
                }
        }
        return overallSize;
    }

    /**
     * The event's overall size is replaced only when parseGenSize succeeds; otherwise any earlier
     * value stays.
     */
    public static EventHeapSize parseOverallHeapSize(String currentLine, GCEvent gcEvent) {
        try {
            EventHeapSize overallSize = parseGenSize(currentLine);
            if (overallSize == null) {
                return null;
            }
            gcEvent.setOverallSize(overallSize);
            return overallSize;
        } catch (Exception e) {
            s_logger.error("Failed to parseOverallHeapSize: " + currentLine + ", exception: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Collects timestamp, duration and heap transition from one phase line; returns null only when
     * all three are missing.
     */
    public static GCPhaseDetail parsePhaseDetail(String currentLine, GCLog gcLog) {
        try {
            GCEventCalendar when = UniversalTimestampParser.parse(TimestampType.UNIFIED, currentLine, gcLog);
            GCTime gcTime = parseGCTime(currentLine);
            EventHeapSize overallSize = parseGenSize(currentLine);
            if (when == null && gcTime == null && overallSize == null) {
                return null;
            }
            return new GCPhaseDetail(when, gcTime, overallSize);
        } catch (Exception e) {
            s_logger.error("Failed to parse PhaseDetail: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Get-or-create by counter; the MIN_VALUE sentinel gives null and creates nothing.
     */
    public static GCEvent getGCEvent(int currentEventId, Map<Integer, GCEvent> gcEventsMap) {
        if (currentEventId == Integer.MIN_VALUE) {
            return null;
        }
        GCEvent gcEvent = gcEventsMap.get(currentEventId);
        if (gcEvent != null) {
            return gcEvent;
        }
        gcEvent = new GCEvent();
        gcEventsMap.put(currentEventId, gcEvent);
        return gcEvent;
    }

    /**
     * Keys are sorted ascending so events are added in counter order, not HashMap order.
     */
    public static void transformGCEventsToGCLog(Map<Integer, GCEvent> gcEventsMap, GCLog gcLog) {
        if (gcEventsMap == null || gcEventsMap.size() == 0) {
            return;
        }
        List<Integer> sortedList = new ArrayList<Integer>(gcEventsMap.keySet());
        Collections.sort(sortedList);
        for (Integer eventId: sortedList) {
            gcLog.addGCEvent(gcEventsMap.get(eventId));
        }
    }


    /**
     * Falls back to the transient time from a heap line when no GC time was set, splitting it by
     * the pause flag when one is known; G1 events are then rebuilt from their phases. Returns
     * false only for a null event.
     */
    public static boolean calibrateGCEvent(GCEvent gcEvent, GCLog gcLog, IBoolean isFullPause) {
        if (gcEvent == null) {
            return Boolean.FALSE;
        }

        if (gcEvent.getGcTime() == null && gcEvent.getTransientTime() != null) {
            gcEvent.setGcTime(gcEvent.getTransientTime());
            if (isFullPause != null) {
                setSTWConcurrentTime(gcEvent.getGcTime(), isFullPause.value());
            }
        }


        if (gcLog.isG1GCLog()) {
            calibrateFromPhases(gcEvent);
        }

        return Boolean.TRUE;
    }

    /**
     * Does nothing without a G1Detail; otherwise the timestamp, time split and overall size are
     * all taken from the recorded phases.
     */
    public static void calibrateFromPhases(GCEvent gcEvent) {
        try {
            if (gcEvent == null) {
                return;
            }

            if (gcEvent.getG1Detail() == null) {
                return;
            }

            if (gcEvent.getWhen() == null) {
                GCEventCalendar when = gcEvent.getG1Detail().getFirstAvailableTimeStamp();
                gcEvent.setWhen(when);
            }


            // An existing GC time keeps its user, sys and real values but its STW and concurrent
            // parts are replaced by the phase totals.
            GCTime calibratedGCTime = gcEvent.getG1Detail().computeGCTime();
            if (gcEvent.getGcTime() == null) {
                gcEvent.setGcTime(calibratedGCTime);
            } else {
                gcEvent.getGcTime().setSTWTime(calibratedGCTime.getSTWTime());
                gcEvent.getGcTime().setConcurrentTime(calibratedGCTime.getConcurrentTime());
            }

            // For a concurrent cycle whose phases gave no concurrent time, real time beyond STW is
            // booked as a catch-all concurrent phase; e.g. real 0.5 and STW 0.03 gives 0.47.
            if (gcEvent.getG1Detail().isConcurrentCycle() && gcEvent.getGcTime().getConcurrentTime() == 0
                    && gcEvent.getGcTime().getSTWTime() != 0
                    && gcEvent.getGcTime().getRealTime() > gcEvent.getGcTime().getSTWTime()) {
                float concurrentTime = gcEvent.getGcTime().getRealTime() - gcEvent.getGcTime().getSTWTime();
                GCPhaseDetail catchAllConcurrentPhase = new GCPhaseDetail(new GCTime(concurrentTime));
                gcEvent.getOrCreateG1Detail().setCatchAllConcurrent(catchAllConcurrentPhase);
                gcEvent.getGcTime().setConcurrentTime(concurrentTime);
            }

            // Overall size is rebuilt from the first phase start size, the last phase end size and
            // the largest allocated size, overwriting any value set earlier.
            Long startHeapSize = gcEvent.getG1Detail().getFirstAvailableStartHeapSize();
            Long endHeapSize = gcEvent.getG1Detail().getLastAvaialbleEndHeapSize();
            Long allocatedHeapSize = gcEvent.getG1Detail().getMaximumAllocatedHeapSize();
            EventHeapSize overallSize = new EventHeapSize(startHeapSize, endHeapSize, allocatedHeapSize);
            gcEvent.setOverallSize(overallSize);
        } catch (Exception e) {
            s_logger.error("Failed to calibrate from phases: " + ExceptionUtil.getDetails(e));
        }
    }

    public static final int USED_SPACE_LEN = USED_SPACE.length();
    /**
     * A line containing " Real=" is classed as a CPU-time line.
     */
    public static final String SPACE_REAL_EQUALS = " Real=";
    public static final String HEAP_REGION_SIZE = "Heap region size: ";

    public static final String EDEN_REGIONS = "Eden regions: ";
    public static final String SURVIVOR_REGIONS = "Survivor regions: ";
    public static final String OLD_REGIONS = "Old regions: ";
    public static final String HUMONGOUS_REGIONS = "Humongous regions: ";

    public static final int HEAP_REGION_SIZE_LEN = HEAP_REGION_SIZE.length();

    public static final int EDEN_REGIONS_LEN = EDEN_REGIONS.length();
    public static final int SURVIVOR_REGIONS_LEN = SURVIVOR_REGIONS.length();
    public static final int OLD_REGIONS_LEN = OLD_REGIONS.length();
    public static final int HUMONGOUS_REGIONS_LEN = HUMONGOUS_REGIONS.length();

    /**
     * Collector-specific old-generation labels; any one of them marks the line as old-gen sizes.
     */
    public static boolean isOldGenLine(String currentLine) {
        return currentLine.contains(TENURED_COLON)
        || currentLine.contains(CMS_COLON)
        || currentLine.contains(OLD_COLON)
        || currentLine.contains(PAR_OLD_COLON);
    }

    public static boolean isYoungGenLine(String currentLine) {
        return currentLine.contains(NEW_COLON)
        || currentLine.contains(PS_YOUNG_GEN_COLON);
    }

    /**
     * A line with a "->" transition that ends in "s", which also covers lines ending in "ms".
     */
    public static boolean isHeapSpace(String currentLine) {
        return currentLine.contains("->") && currentLine.endsWith("s");
    }

    /**
     * Order of checks matters. First, a counter above the current one that has no event yet starts
     * a collection, e.g. current 6 and an unseen GC(7); a lower or already-seen counter does not.
     * Then come generation labels, metaspace, CPU time and "[gc " lines, and G1-only markers come
     * last.
     */
    private LogLineType whatTypeOfLogLine(String currentLine, int currentEventCount, Map<Integer, GCEvent> gcEventsMap) {
        int newEventCount = extractEventId(currentLine);
        if (newEventCount != Integer.MIN_VALUE && newEventCount > currentEventCount && gcEventsMap.get(newEventCount) == null) {
            return LogLineType.BEGIN_GC;
        }

        if (isYoungGenLine(currentLine)) {
            return LogLineType.YOUNG_GEN;
        } else if (isOldGenLine(currentLine)) {
            return LogLineType.OLD_GEN;
        }

        if (currentLine.contains(METASPACE)) {
            // A metaspace line with ": " carries a size transition, while one with "used " carries
            // used/capacity/committed/reserved values.
            if (currentLine.contains(COLON_SPACE)) {
                return LogLineType.META_SPACE;
            } else if (currentLine.contains(USED_SPACE)) {
                return LogLineType.META_SPACE_UCCR;
            }
        }

        if (currentLine.contains(SPACE_REAL_EQUALS)) {
            return LogLineType.GC_TIME;
        } else if (currentLine.contains(GC_SPACE)) {
            // A "[gc " line begins a collection when its counter differs from the current one and
            // is absent or not yet in the map; otherwise it is a heap line of the current event.
            if (newEventCount != currentEventCount && (newEventCount == Integer.MIN_VALUE || gcEventsMap.get(newEventCount) == null)) {
                return LogLineType.BEGIN_GC;
            }
            return LogLineType.HEAP_SPACE;
        } else if (isHeapSpace(currentLine)) {
            return LogLineType.HEAP_SPACE;
        }

        if (java9GCLogType == Java9GCLogType.JAVA9_G1_PARSER) {
            if (currentLine.contains(EDEN_REGIONS)) {
                return LogLineType.EDEN_REGIONS;
            }

            if (currentLine.contains(SURVIVOR_REGIONS)) {
                return LogLineType.SURVIVOR_REGIONS;
            }

            if (currentLine.contains(OLD_REGIONS)) {
                return LogLineType.OLD_REGIONS;
            }

            if (currentLine.contains(HUMONGOUS_REGIONS)) {
                return LogLineType.HUMONGOUS_REGIONS;
            }

            if (currentLine.contains(HEAP_REGION_SIZE)) {
                return LogLineType.HEAP_REGION_SIZE;
            }

            // Tested before the marking check, so any line with "Concurrent Cycle" is classed
            // CONCURRENT_CYCLE_END rather than GC_MARKING.
            if (currentLine.contains(CONCURRENT_CYCLE)) {
                return LogLineType.CONCURRENT_CYCLE_END;
            }

            if (currentLine.contains(GC_MARKING) || currentLine.contains(" Concurrent ")) {
                return LogLineType.GC_MARKING;
            }
        }

        return LogLineType.OTHER;
    }

}
