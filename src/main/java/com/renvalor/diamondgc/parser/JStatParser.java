/*
 * Turns jstat sampling output into a GCLog of synthetic GC events. isJStatData looks for a header
 * line among the first lines of the content. parse skips everything up to the first header, maps
 * its columns to FieldType values through the lazily built s_fieldNameMap, and reads each later
 * line as one sample. Generation sizes are summed into the sample's GCEvent by addAllocatedSize
 * and addUtilizedSize, while the cumulative GC counters and times are diffed against the previous
 * values kept in JStatMetrics. addEvents then turns each sample into one or more events, splitting
 * the elapsed GC time evenly over the collections that happened between samples.
 */
package com.renvalor.diamondgc.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.GenType;
import com.renvalor.diamondgc.entity.JStatMetrics;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JStatParser {
    private static final Logger s_logger = LogManager.getLogger(JStatParser.class);
    /**
     * Bounds only the header search in isJStatData; parse itself looks for the header across every
     * line.
     */
    public static final int MAX_LINES_TO_INVESTIGATE = 20;

    public static boolean isJStatData(List<String> content) {
        try {
            if (content == null || content.size() == 0) {
                return Boolean.FALSE;
            }

            int n = Math.min(MAX_LINES_TO_INVESTIGATE, content.size());

            for (int counter = 0; counter < n; counter++) {
                String line = content.get(counter);
                if (isJStatHeader(line)) {
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in isJStatData: " + ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }

    /**
     * Known jstat column names, each tagged with the generation its value is added to; columns
     * that are not summed into a generation use GenType.NONE.
     */
    public enum FieldType {
        /**
         * Both header spellings map to the same timestamp column.
         */
        TIMESTAMP(GenType.NONE, new String[]{"Timestamp", "Time"}),
        NGCMN(GenType.YOUNG, new String[]{"NGCMN"}),
        NGCMX(GenType.YOUNG, new String[]{"NGCMX"}),
        S0C(GenType.YOUNG, new String[]{"S0C"}),
        S1C(GenType.YOUNG, new String[]{"S1C"}),
        S0U(GenType.YOUNG, new String[]{"S0U"}),
        S1U(GenType.YOUNG, new String[]{"S1U"}),
        EC(GenType.YOUNG, new String[]{"EC"}),
        EU(GenType.YOUNG, new String[]{"EU"}),
        OC(GenType.OLD, new String[]{"OC"}),
        OU(GenType.OLD, new String[]{"OU"}),
        OGCMN(GenType.OLD, new String[]{"OGCMN"}),
        OGCMX(GenType.OLD, new String[]{"OGCMX"}),
        MC(GenType.METASPACE, new String[]{"MC"}),
        MU(GenType.METASPACE, new String[]{"MU"}),
        MGCMN(GenType.METASPACE, new String[]{"MGCMN"}),
        MGCMX(GenType.METASPACE, new String[]{"MGCMX"}),
        PC(GenType.PERM, new String[]{"PC"}),
        PU(GenType.PERM, new String[]{"PU"}),
        PGCMN(GenType.PERM, new String[]{"PGCMN"}),
        PGCMX(GenType.PERM, new String[]{"PGCMX"}),
        CCSC(GenType.NONE, new String[]{"CCSC"}),
        CCSU(GenType.NONE, new String[]{"CCSU"}),
        YGC(GenType.NONE, new String[]{"YGC"}),
        YGCT(GenType.NONE, new String[]{"YGCT"}),
        FGC(GenType.NONE, new String[]{"FGC"}),
        FGCT(GenType.NONE, new String[]{"FGCT"}),
        GCT(GenType.NONE, new String[]{"GCT"}),
        LGCC(GenType.NONE, new String[]{"LGCC"}),
        GCC(GenType.NONE, new String[]{"GCC"}),
        /**
         * Stands for any header token missing from the map; its column still keeps its position so
         * later tokens stay aligned, and its value is ignored.
         */
        UNKNOWN(GenType.NONE, new String[]{"UNKNOWN"});

        private GenType genType;
        /**
         * Every name here becomes a key of s_fieldNameMap, so a name listed under two constants
         * would keep only the later constant.
         */
        private String[] names;

        FieldType(GenType genType, String[] names) {
            this.genType = genType;
            this.names = names;
        }

    }

    /**
     * The leading spaces mean a token counts only when something precedes it on the line, so a
     * header starting with "S0C" in column 0 gets no match for " S0".
     */
    public static final String[] MATCH_TOKENS = {" S0", " S1", " OC", " GCT"};

    /**
     * Counts how many of MATCH_TOKENS occur in the line and needs at least two; a line like " S0C
     * S1C ... OC ... GCT" matches " S0", " S1", " OC" and " GCT" for a count of four. A null line
     * throws NullPointerException.
     */
    public static boolean isJStatHeader(String line) {
        int matchCount = 0;

        for (String token : MATCH_TOKENS) {
            if (line.contains(token)) {
                matchCount++;
            }
        }

        return matchCount < 2 ? Boolean.FALSE : Boolean.TRUE;
    }

    /**
     * Returns one FieldType per whitespace-separated header token, in column order, so the list
     * index equals the column index of each data row; builds the name map on first use.
     */
    protected static List<FieldType> parseJStatHeader(String currentLine) {
        if (s_fieldNameMap == null) {
            initializeFieldNameMap();
        }

        StringTokenizer tokenizer = new StringTokenizer(currentLine);

        List<FieldType> fieldTypes = new ArrayList<FieldType>();

        while (tokenizer.hasMoreTokens()) {
            String headerElement = tokenizer.nextToken();
            FieldType fieldType = s_fieldNameMap.get(headerElement);

            if (fieldType == null) {
                fieldType = FieldType.UNKNOWN;
            }

            fieldTypes.add(fieldType);
        }

        return fieldTypes;
    }

    private static void initializeFieldNameMap() {
        s_fieldNameMap = new HashMap<>();

        for (FieldType fieldType : FieldType.values()) {
            for (String name : fieldType.names) {
                s_fieldNameMap.put(name, fieldType);
            }
        }
    }

    /**
     * Header name to FieldType lookup, null until parseJStatHeader first runs, then filled once
     * from every FieldType name.
     */
    public static Map<String, FieldType> s_fieldNameMap = null;

    /**
     * Returns null for null or empty input. Each sample's cumulative counters are compared with
     * the values left in jstatMetrics by the previous sample, which is why the metrics are both
     * read and overwritten as columns are visited.
     */
    public GCLog parse(List<String> lines, OtherParameters oParams) {
        if (lines == null || lines.size() == 0) {
            return null;
        }

        JStatMetrics jstatMetrics = new JStatMetrics();
        GCLog gcLog = new GCLog();
        gcLog.setJstatMetrics(jstatMetrics);
        gcLog.setOParams(oParams);
        gcLog.setParserType(GCParserType.JStatParser);

        PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());

        String currentLine = null;

        List<FieldType> fieldTypes = null;

        GCEvent gcEvent = null;
        GCEvent prevGCEvent = null;

        // Per-sample deltas, declared outside the loop so addEvents receives them after every
        // column of the row has been read.
        int ygcCount = 0;
        int newYgcCount = 0;
        float ygcTime = 0;
        float newYgcTime = 0;

        int fgcCount = 0;
        int newFgcCount = 0;
        float fgcTime = 0;
        float newFgcTime = 0;

        boolean isFirstRowProcessed = Boolean.FALSE;

        while (iterator.hasNext()) {
            try {
                currentLine = iterator.next();

                // Only the first header fixes the column layout; lines before it are skipped, and
                // later header lines are read like data rows.
                if (fieldTypes == null && isJStatHeader(currentLine)) { // Parsing the "Header"
                    fieldTypes = parseJStatHeader(currentLine);
                    continue;
                } else if (fieldTypes == null) {
                    continue;
                }

                StringTokenizer tokenizer = new StringTokenizer(currentLine);

                gcEvent = new GCEvent();

                for (FieldType fieldType : fieldTypes) {
                    // Walks header columns, not row tokens: a row with fewer tokens makes
                    // nextToken throw and the whole row is dropped by the catch below, while extra
                    // trailing tokens are ignored.
                    String token = tokenizer.nextToken();

                    switch (fieldType) {
                        case TIMESTAMP:
                            GCEventCalendar timestamp = UniversalTimestampParser.parseTimeStampRelativeFormat(token, currentLine, gcLog);
                            gcEvent.setWhen(timestamp);
                            // Only the first data row records the starting timestamp; every row
                            // overwrites the latest one.
                            if (!isFirstRowProcessed) {
                                jstatMetrics.setFirstTimestamp(Float.valueOf(token));
                            }
                            jstatMetrics.setTimestamp(Float.valueOf(token));
                            break;
                        case S0C:
                        case S1C:
                        case EC:
                        case OC:
                        case MC:
                        case PC:
                            addAllocatedSize(gcEvent, token, fieldType.genType);
                            break;
                        case S0U:
                        case S1U:
                        case EU:
                        case OU:
                        case MU:
                        case PU:
                            addUtilizedSize(gcEvent, token, fieldType.genType);
                            break;
                        case YGC:
                            newYgcCount = Integer.valueOf(token);
                            // Delta against the previous sample's cumulative count, e.g. YGC 12
                            // then 15 gives ygcCount 3; YGCT, FGC and FGCT are diffed the same
                            // way.
                            ygcCount = newYgcCount - jstatMetrics.getYoungGCCount();
                            jstatMetrics.setYoungGCCount(newYgcCount);
                            break;
                        case YGCT:
                            newYgcTime = Float.valueOf(token);
                            ygcTime = newYgcTime - jstatMetrics.getTotalYoungGCTime();
                            jstatMetrics.setTotalYoungGCTime(newYgcTime);
                            break;
                        case FGC:
                            newFgcCount = Integer.valueOf(token);
                            fgcCount = newFgcCount - jstatMetrics.getFullGCCount();
                            jstatMetrics.setFullGCCount(newFgcCount);
                            break;
                        case FGCT:
                            newFgcTime = Float.valueOf(token);
                            fgcTime = newFgcTime - jstatMetrics.getTotalFullGCTime();
                            jstatMetrics.setTotalFullGCTime(newFgcTime);
                            break;
                        case GCT:
                            jstatMetrics.setGCTime(Float.valueOf(token));
                            break;
                        default:
                            // In this case we don't need to do anything
                            break;
                    }
                }

                if (!isFirstRowProcessed) {
                    isFirstRowProcessed = Boolean.TRUE;
                }

                // The returned event becomes prevGCEvent, which lets addEvents tell the first
                // sample from later ones.
                prevGCEvent = addEvents(gcLog, gcEvent, prevGCEvent, ygcCount, ygcTime, fgcCount, fgcTime);
            } catch (Exception e) {
                // Any failure, such as a non-numeric token in a counter or timestamp column, logs
                // the line and skips it; the loop goes on with the next line.
                s_logger.error("Failed to parse line: " + currentLine);
            }
        }

        return gcLog;
    }

    /**
     * Fills in the overall heap size from the young and old generation sums when not already set,
     * then records the sample. The first sample, or one with no collection since the previous
     * sample, is added once as a YOUNG event. Otherwise the sample is copied once per young and
     * once per full collection, each copy carrying its share of the elapsed time; ygcCount 3 with
     * ygcTime 0.06 yields three YOUNG copies of 0.02 each, and the original gcEvent is not added
     * itself.
     */
    protected static GCEvent addEvents(GCLog gcLog, GCEvent gcEvent, GCEvent prevGCEvent, int ygcCount, float ygcTime, int fgcCount, float fgcTime) {
        // First let's create OverallSize
        if (gcEvent.getOverallSize() == null) {
            long yougGenAllocatedSize = 0;
            long yougGenUtilizedSize = 0;

            EventHeapSize youngGenSize = gcEvent.getYoungGenSize();
            if (youngGenSize != null) {
                yougGenAllocatedSize = youngGenSize.getAllocatedSize() != null ? youngGenSize.getAllocatedSize().longValue() : 0;
                yougGenUtilizedSize = youngGenSize.getEndHeapSize() != null ? youngGenSize.getEndHeapSize().longValue() : 0;
            }

            long oldGenAllocatedSize = 0;
            long oldGenUtilizedSize = 0;

            EventHeapSize oldGenSize = gcEvent.getOldGenSize();
            if (oldGenSize != null) {
                oldGenAllocatedSize = oldGenSize.getAllocatedSize() != null ? oldGenSize.getAllocatedSize().longValue() : 0;
                oldGenUtilizedSize = oldGenSize.getEndHeapSize() != null ? oldGenSize.getEndHeapSize().longValue() : 0;
            }

            // Only young and old sizes are summed, leaving metaspace and perm out; young allocated
            // 5120 plus old 10240 gives 15360.
            long allocatedSize = yougGenAllocatedSize + oldGenAllocatedSize;
            long utilizedSize = yougGenUtilizedSize + oldGenUtilizedSize;

            // The utilized size goes in as both start and end size, because a single sample has no
            // before/after pair.
            EventHeapSize overallHeapSize = new EventHeapSize(utilizedSize, utilizedSize, allocatedSize);
            gcEvent.setOverallSize(overallHeapSize);
        }

        if (prevGCEvent == null || (ygcCount + fgcCount) == 0) {
            gcEvent.setGcEventType(GCEventType.YOUNG);
            gcLog.addGCEvent(gcEvent);
            return gcEvent;
        }

        // Stays null when the deltas are nonzero but neither is positive; both loops are then
        // skipped, nothing is added, and the next sample is handled like the first one.
        GCEvent newGCEvent = null;

        // If GC events took place, then we are creating individual GC Events keeping size and capacity the same as the current sample taken.

        if (ygcCount > 0) {
            float perEventGCTime = ygcTime / ygcCount;
            for (int counter = 0; counter < ygcCount; counter++) {
                newGCEvent = gcEvent.copy();
                newGCEvent.setGCTime(new GCTime(perEventGCTime));
                newGCEvent.setGcEventType(GCEventType.YOUNG);
                gcLog.addGCEvent(newGCEvent);
            }
        }

        // Full collections are added after young ones, so when both occur the returned event is
        // the last FULL copy.
        if (fgcCount > 0) {
            float perEventGCTime = fgcTime / fgcCount;
            for (int counter = 0; counter < fgcCount; counter++) {
                newGCEvent = gcEvent.copy();
                newGCEvent.setGCTime(new GCTime(perEventGCTime));
                newGCEvent.setGcEventType(GCEventType.FULL);
                gcLog.addGCEvent(newGCEvent);
            }
        }

        // The last event created becomes the previous event for the next sample
        return newGCEvent;
    }

    /**
     * Parses through Float and truncates toward zero, so "1024.7" becomes 1024; returns null and
     * logs for any token Float.valueOf rejects.
     */
    public static Long parseSize(String token) {
        try {
            Float floatValue = Float.valueOf(token);
            return floatValue.longValue();
        } catch (Exception e) {
            s_logger.error("Failed to parseSize: " + ExceptionUtil.getDetails(e));
        }

        return null;
    }

    /**
     * Adds the column value to the generation's allocated size instead of replacing it, so several
     * columns of one generation sum up: S0C 512, S1C 512 and EC 4096 give a young allocated size
     * of 5120. An unparsable token leaves the size unchanged.
     */
    public static void addAllocatedSize(GCEvent gcEvent, String token, GenType genType) {
        try {
            Long newCapacity = parseSize(token);

            if (newCapacity == null) {
                return;
            }

            EventHeapSize generation = getGenSize(gcEvent, genType);

            Long oldCapacity = generation.getAllocatedSize();
            if (oldCapacity == null) {
                oldCapacity = 0l;
            }

            long totalCapacity = oldCapacity + newCapacity;
            generation.setAllocatedSize(totalCapacity);
        } catch (Exception e) {
            s_logger.error("Failed to addYoungGenAllocatedSize: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Works like addAllocatedSize for usage columns, e.g. S0U 0, S1U 256 and EU 2048 make 2304;
     * the running total is written to both start and end size, and addEvents reads the end size
     * back as the utilized size.
     */
    public static void addUtilizedSize(GCEvent gcEvent, String token, GenType genType) {
        try {
            Long newEndSize = parseSize(token);

            if (newEndSize == null) {
                return;
            }

            EventHeapSize generation = getGenSize(gcEvent, genType);

            Long oldEndSize = generation.getEndHeapSize();
            if (oldEndSize == null) {
                oldEndSize = 0l;
            }

            long totalEndSize = oldEndSize + newEndSize;
            generation.setStartHeapSize(totalEndSize);
            generation.setEndHeapSize(totalEndSize);
        } catch (Exception e) {
            s_logger.error("Failed to addYoungGenAllocatedSize: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Returns the event's holder for the given generation, creating and attaching it on first use
     * so later columns of the same row add to the same object. Any other GenType gives null; parse
     * only routes capacity and usage columns, whose types are all among the four handled here.
     */
    protected static EventHeapSize getGenSize(GCEvent gcEvent, GenType genType) {
        switch (genType) {
            case YOUNG:
                EventHeapSize youngGenSize = gcEvent.getYoungGenSize();
                if (youngGenSize == null) {
                    youngGenSize = new EventHeapSize();
                    gcEvent.setYoungGenSize(youngGenSize);
                }
                return youngGenSize;
            case OLD:
                EventHeapSize oldGenSize = gcEvent.getOldGenSize();
                if (oldGenSize == null) {
                    oldGenSize = new EventHeapSize();
                    gcEvent.setOldGenSize(oldGenSize);
                }
                return oldGenSize;
            case METASPACE:
                EventHeapSize metaspaceSize = gcEvent.getMetaSpaceSize();
                if (metaspaceSize == null) {
                    metaspaceSize = new EventHeapSize();
                    gcEvent.setMetaSpaceSize(metaspaceSize);
                }
                return metaspaceSize;
            case PERM:
                EventHeapSize permGenSize = gcEvent.getPermGenSize();
                if (permGenSize == null) {
                    permGenSize = new EventHeapSize();
                    gcEvent.setPermGenSize(permGenSize);
                }
                return permGenSize;
        }

        return null;
    }
}
