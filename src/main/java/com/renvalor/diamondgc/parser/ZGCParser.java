/*
 * Parses unified ZGC log lines into a GCLog by grouping every line that carries the same " GC(n) "
 * counter into one GCEvent. parse classifies each line by the first ZPhase whose match text it
 * contains, then sends it to a size, metaspace, capacity or phase-timing parser. Capacity is
 * remembered across lines and applied to the next memory-usage size. After all lines are read, the
 * collected map is turned into the log's event list, and each event's GC time and start are then
 * recomputed from its phase details. Allocation stalls bypass the map and go straight onto the
 * log.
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
import com.renvalor.diamondgc.entity.SimpleEvent;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.entity.UCCR;
import com.renvalor.diamondgc.entity.z.ZDetail;
import com.renvalor.diamondgc.entity.z.ZPhase;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reuses the unified-log base parser but replaces parse with a per-line, counter-keyed grouping
 * suited to ZGC output.
 */
public class ZGCParser extends Java9GCParser {
    private static final Logger s_logger = LogManager.getLogger(ZGCParser.class);

    public static final String USING_ZGCParser = "Using ZGCParser";
    public static final String METASPACE_SPACE = "Metaspace ";

    @Override
    public GCLog parse(List<String> lines, OtherParameters oParams) {
        // An empty or missing input produces no log at all rather than an empty one, so callers
        // must handle null.
        if (lines == null || lines.size() == 0) {
            return null;
        }

        GCLog gcLog = new GCLog();
        gcLog.setZGCLog(Boolean.TRUE);
        gcLog.setOParams(oParams);
        gcLog.setParserType(GCParserType.ZGCParser);
        gcLog.setMetaspaceUCCRPresent(Boolean.TRUE);

        PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());
        String currentLine = null;


        // Keyed by the GC cycle counter, so lines from interleaved cycles still land on their own
        // event.
        Map<Integer, GCEvent> gcEventsMap = new HashMap<Integer, GCEvent>();

        // Carries the value from a CAPACITY line to a later MEMORY_USAGE or USED line; 0 means
        // "none known", which leaves the parsed allocated size untouched.
        long capacity = 0;
        while (iterator.hasNext()) {
            try {
                currentLine = iterator.next();

                ZPhase zPhase = whatTypeOfLogLine(currentLine);
                if (zPhase == null) {
                    continue;
                }

                // Stalls are handled before the counter is read and are stored as simple events on
                // the log, not merged into a cycle's event.
                if (zPhase == ZPhase.ALLOCATION_STALL) {
                    GCEventCalendar timestamp = UniversalTimestampParser.parse(TimestampType.UNIFIED, currentLine,
                            gcLog);
                    parseAllocationStall(gcLog, currentLine, timestamp);
                    continue;
                }

                // A line with no readable counter gets null here, and unboxing it to int throws,
                // so that line is logged and skipped by the catch below.
                int eventCount = parseEventCount(currentLine);
                GCEventCalendar timestamp = UniversalTimestampParser.parse(TimestampType.UNIFIED, currentLine,
                        gcLog);

                switch (zPhase) {
                case CAPACITY:
                    capacity = parseCapacity(currentLine);
                    break;

                case MEMORY_USAGE:
                    EventHeapSize overallSize = parseOverallSize(currentLine, capacity);
                    addOverallSize(gcEventsMap, eventCount, timestamp, overallSize);
                    // Reset so a capacity seen for one cycle is not applied to a later cycle's
                    // memory-usage line; USED below does not reset it.
                    capacity = 0;
                    break;

                case USED:
                    EventHeapSize usedOverallSize = parseUsedOverallSize(currentLine, capacity);
                    addOverallSize(gcEventsMap, eventCount, timestamp, usedOverallSize);
                    break;

                case METASPACE:
                    UCCR metaspaceUCCR = parseMetaspaceUCCR(currentLine);
                    addMetaspaceSize(gcEventsMap, eventCount, metaspaceUCCR);
                    break;

                default:
                    // Any other phase is treated as a timed phase and recorded in the event's
                    // ZDetail under that phase.
                    GCTime gcTime = ShenandoahParser.parseGCTime(currentLine);
                    addPhase(gcEventsMap, eventCount, zPhase, timestamp, gcTime);
                    break;
                }

            } catch (Exception e) {
                // Errors are caught per line, so one malformed line never stops the remaining
                // lines from being parsed.
                s_logger.error("Failed to parse the log line: " + currentLine + ", because of: "
                        + ExceptionUtil.getBriefDetails(e));
            }
        }

        // Must run before consolidatePhases, which reads the event list this call fills on the
        // log.
        Java9MultiLineGCParser.transformGCEventsToGCLog(gcEventsMap, gcLog);
        consolidatePhases(gcLog);

        gcLog.setUnifiedGCLog(Boolean.TRUE);

        return (gcLog);
    }

    /**
     * The length constants let plough skip past each marker to the text that follows it.
     */
    public static final int METASPACE_SPACE_LEN = "Metaspace ".length();
    public static final String METASPACE_COLON_SPACE = "Metaspace: ";
    public static final int METASPACE_COLON_SPACE_LEN = "Metaspace: ".length();
    public static final String SPACE = " ";
    public static final int SPACE_LEN = " ".length();

    /**
     * Chooses the format by whether "Metaspace: " (with colon) is present; any failure, such as
     * fewer than four comma-separated parts, is logged and yields null.
     */
    public static UCCR parseMetaspaceUCCR(String currentLine) {
        try {
            String content = ParserUtil.plough(currentLine, METASPACE_COLON_SPACE, METASPACE_COLON_SPACE_LEN);
            if (content != null) {
                return parseMetaspaceUCCRFormat1(content);
            }
            return parseMetaspaceUCCRFormat2(currentLine);
        } catch (Exception e) {
            s_logger.error("Failed to parse UCCR: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Each token has the size first and the label after the last space, so "134,953,240B used"
     * gives "134,953,240B"; tokens are read in fixed order used, capacity, committed, reserved.
     */
    private static UCCR parseMetaspaceUCCRFormat1(String content) {
        // Example: 134,953,240B used, 136,490,662B capacity, 139,116,559B committed,
        // 587,202,560B reserved
        String[] tokens = content.split(", ");

        String usedString = ParserUtil.ploughBeforeLastIndex(tokens[0], SPACE, SPACE_LEN);
        long used = G1GCParser.getProcessedSizeInKB(usedString);

        String capacityString = ParserUtil.ploughBeforeLastIndex(tokens[1], SPACE, SPACE_LEN);
        long capacity = G1GCParser.getProcessedSizeInKB(capacityString);

        String committedString = ParserUtil.ploughBeforeLastIndex(tokens[2], SPACE, SPACE_LEN);
        long committed = G1GCParser.getProcessedSizeInKB(committedString);

        String reservedString = ParserUtil.ploughBeforeLastIndex(tokens[3], SPACE, SPACE_LEN);
        long reserved = G1GCParser.getProcessedSizeInKB(reservedString);

        return new UCCR(used, capacity, committed, reserved);
    }

    /**
     * If "Metaspace " is also absent, content is null and split throws, which the caller turns
     * into a null UCCR.
     */
    private static UCCR parseMetaspaceUCCRFormat2(String currentLine) {
        // Line without a colon after 'Metaspace'; each size is taken after the last space of its token
        String content = ParserUtil.plough(currentLine, METASPACE_SPACE, METASPACE_SPACE_LEN);
        String[] tokens = content.split(", ");

        String usedString = ParserUtil.ploughFromLast(tokens[0], SPACE, SPACE_LEN);
        long used = G1GCParser.getProcessedSizeInKB(usedString);

        String capacityString = ParserUtil.ploughFromLast(tokens[1], SPACE, SPACE_LEN);
        long capacity = G1GCParser.getProcessedSizeInKB(capacityString);

        String committedString = ParserUtil.ploughFromLast(tokens[2], SPACE, SPACE_LEN);
        long committed = G1GCParser.getProcessedSizeInKB(committedString);

        String reservedString = ParserUtil.ploughFromLast(tokens[3], SPACE, SPACE_LEN);
        long reserved = G1GCParser.getProcessedSizeInKB(reservedString);

        return new UCCR(used, capacity, committed, reserved);
    }

    /**
     * A stall line whose duration cannot be parsed is silently dropped; any other error is logged
     * and nothing is added.
     */
    public static void parseAllocationStall(GCLog gcLog, String currentLine, GCEventCalendar timestamp) {
        try {
            GCTime gcTime = ShenandoahParser.parseGCTime(currentLine);
            if (gcTime == null) {
                return;
            }

            gcLog.addAllocationStall(new SimpleEvent(timestamp, gcTime));
        } catch (Exception e) {
            s_logger.error("Failed to do addAllocationStall: " + ExceptionUtil.getDetails(e));
        }
    }

    public static final int CAPACITY_LEN = "Capacity:".length();
    public static final String CAPACITY = "Capacity:";
    public static final String USED = "Used: ";

    /**
     * Reads every size listed after "Capacity:" and returns the largest in KB, or 0 if none parses
     * or anything throws.
     */
    public static long parseCapacity(String currentLine) {
        try {
            String textAfterCapacity = ParserUtil.plough(currentLine, CAPACITY, CAPACITY_LEN);
            String[] tokens = textAfterCapacity.split(" ");

            List<String> validTokens = new ArrayList<String>();
            for (String token : tokens) {
                if (!StringUtil.isValid(token)) {
                    continue;
                }

                // Tokens containing a percentage are skipped whole, so only bare sizes take part
                // in the maximum.
                if (token.contains("%")) {
                    continue;
                }

                validTokens.add(token);
            }

            // Select Max Capacity
            long max = 0;
            // Starting from 0 means a line with no usable sizes returns 0, which downstream
            // callers treat as "no capacity".
            for (String capacityToken : validTokens) {
                long currentSize = G1GCParser.getProcessedSizeInKB(capacityToken);
                if (currentSize > max) {
                    max = currentSize;
                }
            }

            return (max);
        } catch (Exception e) {
            s_logger.error("Failed to parseCapacity: " + ExceptionUtil.getDetails(e));
        }

        return (0);
    }

    /**
     * Overwrites each event's GC time and timestamp with values computed from its collected phase
     * details.
     */
    public static void consolidatePhases(GCLog gcLog) {
        try {
            List<GCEvent> events = gcLog.getGcEvents();
            if (events == null || events.size() == 0) {
                return;
            }

            for (GCEvent gcEvent : events) {
                try {
                    // An event built only from size or metaspace lines may have no usable detail;
                    // the resulting exception is logged and that event keeps the values it already
                    // had.
                    ZDetail zDetail = gcEvent.getZDetail();

                    gcEvent.setGcTime(zDetail.computeGCTime());

                    gcEvent.setWhen(zDetail.computeStartTimeStamp());

                } catch (Exception e) {
                    s_logger.error("Failed to analyze particular ZPhaseDetail: " + ExceptionUtil.getDetails(e));
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to analyze particular consolidatePhases: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Only lines with a "before->after" form are parsed; others give null, which is stored as the
     * event's overall size.
     */
    public static EventHeapSize parseOverallSize(String line, long capacity) {
        try {
            if (!line.contains("->")) {
                return null;
            }

            // e.g. 38M->1M(102400M)
            String heapSizeString = ShenandoahParser.ploughHeapSizeString(line);

            EventHeapSize overallSize = G1GCParser.parseGenSizeString(heapSizeString);
            // A positive capacity from the preceding Capacity line replaces the allocated size
            // parsed from the parentheses, e.g. with capacity 104857600 KB the value in
            // "(102400M)" is overridden.
            if (capacity > 0) {
                overallSize.setAllocatedSize(capacity);
            }

            return (overallSize);
        } catch (Exception e) {
            s_logger.error("Failed to compute parseEventHeapSize: " + ExceptionUtil.getDetails(e));
        }

        return (null);
    }

    public static final int USED_LEN = "Used: ".length();
    public static final String GC_START = " GC(";
    public static final int GC_START_LEN = " GC(".length();
    public static final String GC_END = ") ";

    /**
     * Splits the text after "Used: " on spaces, dropping empty tokens, and takes the 1st and 7th
     * sizes as before and after usage; fewer than seven tokens throws, is logged and gives null.
     */
    public static EventHeapSize parseUsedOverallSize(String line, long capacity) {
        try {
            String content = ParserUtil.plough(line, USED, USED_LEN);
            if (content == null) {
                return null;
            }

            String[] tokens = content.split(" ");
            List<String> validTokens = new ArrayList<String>();
            for (String aToken : tokens) {
                if (StringUtil.isValid(aToken)) {
                    validTokens.add(aToken);
                }
            }

            // Index 0 holds the initial used size, index 6 the final used size
            long intialSize = G1GCParser.getProcessedSizeInKB(validTokens.get(0));
            long finalSize = G1GCParser.getProcessedSizeInKB(validTokens.get(6));

            // The allocated size is the carried capacity as given, which may be 0 if no Capacity
            // line came first.
            return (new EventHeapSize(intialSize, finalSize, capacity));
        } catch (Exception e) {
            s_logger.error("Failed to compute parseEventHeapSize: " + ExceptionUtil.getDetails(e));
        }

        return (null);
    }

    // [1824.306s][info][gc,heap ] GC(254) Heap before GC invocations=255
    // (full 0): ZHeap used 1348M, capacity 102400M, max capacity
    // 102400M
    // [446.504s][info][gc,heap ] GC(0) Min Capacity:
    // 102400M(100%)
    public static Integer parseEventCount(String currentLine) {
        try {
            // Takes the text between " GC(" and ") ", so "GC(254) Heap" yields 254; non-numeric
            // text throws, is logged, and null is returned.
            String counter = ParserUtil.plough(currentLine, GC_START, GC_START_LEN, GC_END);

            return Integer.valueOf(counter);
        } catch (Exception e) {
            s_logger.error("Failed to compute parseEventCount: " + ExceptionUtil.getDetails(e));
        }

        return (null);
    }

    /**
     * Get-or-create lookup, so every line with the same counter mutates one shared GCEvent.
     */
    public static GCEvent getGCEvent(Map<Integer, GCEvent> gcEventsMap, int eventCount) {
        GCEvent gcEvent = gcEventsMap.get(eventCount);
        if (gcEvent == null) {
            gcEvent = new GCEvent();
            gcEventsMap.put(eventCount, gcEvent);
        }

        return (gcEvent);
    }

    public static void addOverallSize(Map<Integer, GCEvent> gcEventsMap, int eventCount, GCEventCalendar timestamp,
            EventHeapSize overallSize) {
        GCEvent gcEvent = getGCEvent(gcEventsMap, eventCount);
        gcEvent.setOverallSize(overallSize);
        // Sets a provisional start time that consolidatePhases replaces when the event's phase
        // details can compute one.
        gcEvent.setWhen(timestamp);
    }

    public static void addMetaspaceSize(Map<Integer, GCEvent> gcEventsMap, int eventCount, UCCR metaSpaceUCCR) {
        GCEvent gcEvent = getGCEvent(gcEventsMap, eventCount);
        // A null UCCR from a failed metaspace parse is stored as-is, replacing any earlier value
        // for that cycle.
        gcEvent.setMetaSpaceUCCR(metaSpaceUCCR);
    }

    /**
     * Repeats the get-or-create lookup inline, then adds the timed phase to the event's lazily
     * created ZDetail under its phase.
     */
    public static void addPhase(Map<Integer, GCEvent> gcEventsMap, int eventCount, ZPhase phase,
            GCEventCalendar timestamp, GCTime gcTime) {
        GCEvent gcEvent = gcEventsMap.get(eventCount);
        if (gcEvent == null) {
            gcEvent = new GCEvent();
            gcEventsMap.put(eventCount, gcEvent);
        }

        GCPhaseDetail phaseDetail = new GCPhaseDetail(timestamp, gcTime);

        ZDetail zDetail = gcEvent.getOrCreateZDetail();
        zDetail.addPhaseDetail(phase, phaseDetail);
    }

    /**
     * Blank or invalid lines return null and are skipped by parse.
     */
    protected static ZPhase whatTypeOfLogLine(String currentLine) {
        if (!StringUtil.isValid(currentLine)) {
            return (null);
        }

        // The first match in ZPhase declaration order wins, so reordering the enum can change how
        // an overlapping line is classified.
        for (ZPhase logLineType : ZPhase.values()) {
            if (currentLine.contains(logLineType.getMatchText())) {
                return (logLineType);
            }
        }

        return (null);
    }

}
