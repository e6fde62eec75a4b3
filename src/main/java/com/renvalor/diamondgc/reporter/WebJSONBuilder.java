/*
 * Turns a parsed GC log into chart data text. toHeapUsageJSON and toGCJSON emit comma-terminated
 * point literals such as "{ x: ..., y: ... }," for the caller to wrap in an array, while
 * buildGCDurationJSON and buildGCPauseDurationJSON return whole series objects whose points come
 * from HTMLGCReporter. Both point builders share one x-value scheme: the first event with a valid
 * timestamp decides whether x is a formatted date or a running counter. Each call on an
 * IJSONDataFormatter runs init once before the loop, then maskEvent and date or point building per
 * event. durationTimeUnit picks milliseconds or seconds, and the chosen unit's text is embedded in
 * the duration tooltips.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDateFormat;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.SimpleEvent;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.diamondgc.util.GraphDataFormatter;
import com.renvalor.diamondgc.util.IJSONDataFormatter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebJSONBuilder {
    private static final Logger   s_logger                = LogManager
            .getLogger(HTMLGCReporter.class);

    //Event threshold handed to the data formatter for charts built by toGCJSON (GC duration, reclaimed bytes etc.).
    public static int             NON_CRITICAL_GRAPHS_EVENTS              = 3000;

    //Event threshold handed to the data formatter for the heap usage charts.
    public static int             CRITICAL_GRAPHS_EVENTS              = 10000;
    
    public static final String TRIANGLE = "triangle";
    /**
     * Marker colour for events that buildLegendText labels "Full" because they have no subtype.
     */
    public static final String FULL_GC_COLOR = "#FF0000";

    /**
     * Builds the data points for allocation stall events.
     * 
     * @param gcLog
     * @param tu - unit of time
     * @return JSON object
     */
    public static String toAllocationStallJSON(GCLog gcLog, TimeUnitType tu) {
        try {
            // A null or empty stall list yields an empty string, so the caller gets no points at
            // all rather than malformed text.
            if(gcLog.getAllocationStalls() == null || gcLog.getAllocationStalls().size() == 0) {
                return "";
            }
            IJSONDataFormatter dataFormatter = new GraphDataFormatter();
            StringBuilder builder = new StringBuilder();
            // Each stall becomes "{ x: <date>, y: <time>, markerSize: "12", markerType: "triangle"
            // },"; the trailing comma is left for the caller's array wrapper.
            for (SimpleEvent allocationStallEvent : gcLog.getAllocationStalls()) {
                if (allocationStallEvent != null) {
                    // The inner try means one unusable stall, for example one without a GC time,
                    // is logged and skipped while the remaining stalls are still written.
                    try {
                        GCEventCalendar gcWhen = allocationStallEvent.getGcEventWhen();
                        // Unlike the heap and GC charts, the absolute or relative flag is taken
                        // from each stall's own calendar rather than from the first valid event.
                        boolean isAbsolute = (gcWhen.getDateFormat() == GCEventDateFormat.ABSOLUTE) ? Boolean.TRUE : Boolean.FALSE;
                        // y is the stall's real time converted into the requested unit tu.
                        String yValue = String.valueOf(TimeUnitType.normalize(allocationStallEvent.getGCTime().getRealTime(), tu));
                        String dateString = dataFormatter.buildDateString(gcWhen.getWhen(), isAbsolute);
                        builder.append("{ x: ").append(dateString ).append(", y: ").append(yValue).append(", markerSize: \"12\"");
                        builder.append(", markerType: \"triangle\"");
                        builder.append(" },");
                    }catch (Exception e) {
                        s_logger.error("Failed to build toAllocationStallJSON: " + ExceptionUtil.getDetails(e));
                    }
                }
            }
            return builder.toString();
        } catch (Exception e) {
            // Reached when the log itself fails, for example a null gcLog, in which case the whole
            // chart gets an empty string.
            s_logger.error("Failed to build toAllocationStallJSON: " + ExceptionUtil.getDetails(e));
            return "";
        }
    }
    
    public static String toHeapUsageJSON(GCLog gcLog, boolean isStartHeapSize, BytesFormatter.Format preferedFormat, JVMHeapStats heapStats) {
        // Supplies a new GraphDataFormatter for each call.
        return toHeapUsageJSON( gcLog, isStartHeapSize, new GraphDataFormatter(), preferedFormat, heapStats);
    }
    
    /**
     * Builds the heap usage data points, either before or after GC.
     * 
     * @param gcLog
     * @param isStartHeapSize
     * @param dataBuilder
     * @param preferedFormat
     * @param heapStats
     * @return JSON object
     */
    public static String toHeapUsageJSON(GCLog gcLog, boolean isStartHeapSize, IJSONDataFormatter dataBuilder, BytesFormatter.Format preferedFormat, JVMHeapStats heapStats) {
 
        // With no events there is nothing to plot, so an empty string is returned before the
        // formatter is initialised.
        if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        List<GCEvent> gcEvents = gcLog.getGcEvents();
        int counter = 0;
        // Index of the first event with a valid timestamp; the lookups below use it only when it
        // is zero or more, otherwise they use null.
        int validDateEvent = GCUtil.firstValidTimeStampEventCounter(gcLog);
        GCEventDateFormat lastValidDateFormat = (validDateEvent >= 0) ? gcEvents.get(validDateEvent).getWhenFormat() : null; 
        Calendar lastValidDate = (validDateEvent >= 0) ? gcEvents.get(validDateEvent).getWhen() : null;
        GCEventDateFormat currentDateFormat = null;
        // Fixed once from the first valid event, so every later event's date is formatted with the
        // same absolute or relative flag.
        Boolean isWhenAbsolute = (validDateEvent >= 0) ? gcEvents.get(validDateEvent).isWhenAbsolute() : null;
        // This first formatted date decides the x-axis mode for the whole chart: if the string is
        // valid, points use dates; if not, every point is numbered by counter.
        String dateString = buildDateString(dataBuilder, lastValidDate, isWhenAbsolute);
        String lastValidDateString = dateString;
        boolean isDateStringParsed = StringUtil.isValid(dateString);
        int totalGCEvents   =   (gcEvents != null) ? gcEvents.size() : 0;
   
        // init runs once before any maskEvent call and gets the total event count, the heap-chart
        // threshold and the heap stats.
        dataBuilder.init(totalGCEvents, CRITICAL_GRAPHS_EVENTS, heapStats);
        for (GCEvent gcEvent : gcEvents) {
            try {
                //If we should mask this event.
                if(dataBuilder.maskEvent(gcEvent) ) {
                    continue;
                }
                // heapSize stays null when the event has no overall size; such an event writes no
                // point but still advances the date or counter state.
                Float heapSize = null;
                if (gcEvent.getOverallSize() != null) {
                Long rawHeapSize = null; 
                if (isStartHeapSize) {
                    rawHeapSize = gcEvent.getOverallSize().getStartHeapSize();
                } else {
                    rawHeapSize = gcEvent.getOverallSize().getEndHeapSize();
                }
                // Raw byte counts are converted into the caller's preferred unit before being
                // written as y.
                heapSize    =   BytesFormatter.convertTo(rawHeapSize, preferedFormat);
                }
                // Example: the first valid event is ABSOLUTE, and a later event formats validly
                // but with another date format; its x reuses the last good string, so the point
                // sits at the previous x instead of mixing two date scales.
                if(isDateStringParsed) {
                    dateString = buildDateString(dataBuilder, gcEvent.getWhen(), isWhenAbsolute);
                    currentDateFormat = gcEvent.getWhenFormat();
                    if(StringUtil.isValid(dateString)) {
                        if(lastValidDateFormat != currentDateFormat) {
                            dateString = lastValidDateString;
                        }else {
                            //This date is good.
                            //we document these values bcz later values may have date format different from these values.
                            lastValidDateString = dateString;
                            lastValidDateFormat = currentDateFormat;
                        }
                    }else {
                        dateString = lastValidDateString;
                    }
                }else {
                    // The counter counts unmasked events, including those without a heap size, so
                    // the numbering can have gaps: if the second event has no overall size, the
                    // points are at x=1 and x=3.
                    counter++;
                    dateString = String.valueOf(counter);
                }
                if (heapSize != null)  {
                    builder.append("{ x: ").append(dateString).append(", y: ").append(heapSize);
                    // Marker shape, size, colour and legend label follow the event's subtype or
                    // type.
                    builder.append(buildLegendText(gcLog, gcEvent));
                    builder.append(" },");
                }
            }catch (Exception e) {
                // Every failing event is logged separately here, whereas toGCJSON logs only its
                // first failure.
                s_logger.error("Failed to write: " + gcEvent + ", because: " + ExceptionUtil.getDetails(e));
            }
        }
        return builder.toString();
    }
    /**
     * Builds legend text for Heap Usage After GC and Heap Usage Before GC chart.
     * Highlight Full GC events for "Heap Usage After GC" chart.
     * @param gcLog
     * @param gcEvent
     * @return
     */
    public static StringBuilder buildLegendText(GCLog gcLog, GCEvent gcEvent) {
        // For a null event the empty builder is returned, so the point gets no marker attributes.
        StringBuilder builder = new StringBuilder();
        if(gcEvent == null) {
            return builder;
        }
        //Check and change color here for heap usage after GC
        if(gcEvent.getGCEventSubType() != null) {
            //Hightlight full GC
            if(gcEvent.getGCEventSubType() == GCEventSubType.FULL_GC) {
                // A FULL_GC subtype gets a large triangle of size 12; every other subtype gets a
                // size-6 square.
                builder.append(", markerSize: \"12\"");
                builder.append(", markerType: \"triangle\"");
            }else {
                builder.append(", markerSize: \"6\"");
                builder.append(", markerType: \"square\"");
            }
            // The legend label is the subtype's string form, quoted into the literal.
            builder.append(", legendText: \""+gcEvent.getGCEventSubType()+"\"");
            builder.append(", markerColor: \""+gcEvent.getGCEventSubType().getMarkerColor()+"\"");
            //Return the builder object bcz we received color information in "gcEventSubType" variable.
            return builder;
        }
        
        // Type-based fallback: YOUNG events get small size-3 squares, and any other type,
        // including a null type, is drawn as a red size-12 triangle labelled "Full".
        if(gcEvent.getGcEventType() == GCEventType.YOUNG) {
            // Only this branch reads gcLog; G1 logs in the Java 9 multi-line form get a blank
            // legend label instead of "Young".
            if(gcLog.isG1GCLog() && gcLog.isJava9MultiLineGCLog()) {
                builder.append(", legendText: \"\"");
            }else {
                builder.append(", legendText: \"Young\"");
            }
            builder.append(", markerType: \"square\"");
            builder.append(", markerSize: \"3\"");
        }else {
            builder.append(", legendText: \"Full\"");
            builder.append(", markerType: \"triangle\"");
            builder.append(", markerColor: \"" + FULL_GC_COLOR + "\"");
            builder.append(", markerSize: \"12\"");
        }
        return builder;
    }

    /**
     * Multiple data points.
     * Handles Full and Young GC events.
     * 
     * @param gcLog
     * @return
     */
    public static String toHeapUsageAfterGCJSON(GCLog gcLog, BytesFormatter.Format preferedFormat, JVMHeapStats heapStats) {
        // FALSE selects each event's end heap size, that is the heap after the collection.
        return toHeapUsageJSON(gcLog, Boolean.FALSE, preferedFormat, heapStats);
    }

    /**
     * Multiple data points.
     * Handles Full and Young GC events.
     * 
     * @param gcLog
     * @return
     */
    public static String toHeapUsageBeforeGCJSON(GCLog gcLog, BytesFormatter.Format preferedFormat, JVMHeapStats heapStats) {
        // TRUE selects each event's start heap size, that is the heap before the collection.
        return toHeapUsageJSON(gcLog, Boolean.TRUE, preferedFormat, heapStats);
    }
    public static String buildDateString(IJSONDataFormatter dataBuilder, Calendar when, Boolean isAbsolute) {
        // With no formatter there is no date text, and callers then treat the date as not parsed.
        if(dataBuilder == null) {
            return "";
        }
        return dataBuilder.buildDateString(when, isAbsolute);
    }
    
    /**
     * Handles all GC events Real Time, Full Real Time, Young Real Time, STW. Looks for GC event name, Date and time in GCEvent.
     * Builds JSON String with the values selected by dataType.
     *
     * @param gcLog
     * @param gcEventType
     * @param dataType
     * @return
     */
    public static String toGCJSON(GCLog gcLog, GCEventType gcEventType, HTMLGCReporter.DataType dataType, String formatType, BytesFormatter.Format yAxisScale, JVMHeapStats heapStats) {
        // Applies no subtype filter and no time unit, and uses a new GraphDataFormatter for each
        // call.
        return toGCJSON(gcLog, gcEventType, dataType, formatType, yAxisScale, new GraphDataFormatter(), heapStats, null, null);
    }
    
    /**
     * Handles all GC events Real Time, Full Real Time, Young Real Time, STW. Looks for GC event name, Date and time in GCEvent.
     * Builds JSON String with the values selected by dataType.
     * 
     *
     * @param gcLog
     * @param gcEventType
     * @param dataType
     * @return
     */
    public static String toGCJSON(GCLog gcLog, GCEventType gcEventType, HTMLGCReporter.DataType dataType, String formatType, BytesFormatter.Format yAxisScale, JVMHeapStats heapStats, GCEventSubType gcEventSubType) {
        // Like the overload above, but keeps only events of the given subtype.
        return toGCJSON(gcLog, gcEventType, dataType, formatType, yAxisScale, new GraphDataFormatter(), heapStats, gcEventSubType, null);
    }
    /**
     * 
     * @param gcLog
     * @param gcEventType
     * @param dataType
     * @param formatType
     * @param yAxisScale
     * @param dataBuilder
     * @param heapStats
     * @param gcEventSubType
     * @param tu - Unit of time.
     * @return
     */
    public static String toGCJSON(GCLog gcLog, GCEventType gcEventType, HTMLGCReporter.DataType dataType, String formatType, BytesFormatter.Format yAxisScale, IJSONDataFormatter dataBuilder, JVMHeapStats heapStats, GCEventSubType gcEventSubType, TimeUnitType tu) {
        StringBuilder builder = new StringBuilder();
        List<GCEvent> gcEvents  = (gcLog != null) ? gcLog.getGcEvents() : null;
        // Empty input returns an empty string before the formatter is initialised.
        if (gcLog == null || gcEvents == null || gcEvents.size() == 0) {
            return builder.toString();
        }
        int validDateEvent = GCUtil.firstValidTimeStampEventCounter(gcLog);
        GCEventDateFormat lastValidDateFormat = (validDateEvent >= 0) ? gcEvents.get(validDateEvent).getWhenFormat() : null; 
        Calendar lastValidDate = (validDateEvent >= 0) ? gcEvents.get(validDateEvent).getWhen() : null;
        Boolean isWhenAbsolute = (validDateEvent >= 0) ? gcEvents.get(validDateEvent).isWhenAbsolute() : null;
        GCEventDateFormat currentDateFormat = null;
        String dateString = buildDateString(dataBuilder, lastValidDate, isWhenAbsolute);
        String lastValidDateString = dateString;
        boolean isDateStringParsed = StringUtil.isValid(dateString);
        // Set by the first failure so that at most one error is logged per call, however many
        // events fail.
        boolean isErrorReported = Boolean.FALSE;
        int counter         =   0;
        int totalGCEvents   =   (gcEvents != null) ? gcEvents.size() : 0;
    
        // Uses the non-critical threshold, unlike toHeapUsageJSON, which passes the heap-chart
        // threshold.
        dataBuilder.init(totalGCEvents, NON_CRITICAL_GRAPHS_EVENTS, heapStats);
        for (GCEvent gcEvent : gcEvents) {
            try {
                //If we should mask this event.
                if(dataBuilder.maskEvent(gcEvent) ) {
                    continue;
                }
                // The x value is worked out before the event type and subtype filter below. Events
                // of other types still update the last valid date they would fall back to.
                if(isDateStringParsed) {
                    dateString = buildDateString(dataBuilder, gcEvent.getWhen(), isWhenAbsolute);
                    currentDateFormat = gcEvent.getWhenFormat();
                    if(StringUtil.isValid(dateString)) {
                        if(lastValidDateFormat != currentDateFormat) {
                            dateString = lastValidDateString;
                        }else {
                            //This date is good.
                            //we document these values bcz later values may have date format different from these values.
                            lastValidDateString = dateString;
                            lastValidDateFormat = currentDateFormat;
                        }
                    }else {
                        dateString = lastValidDateString;
                    }
                }else {
                    counter++;
                    dateString = String.valueOf(counter);
                }
                String yValue = "";
                List<String> yValues = new ArrayList<>();
                boolean isDataPointError = Boolean.FALSE;
                // dataType selects which measurement becomes y; a missing value sets
                // isDataPointError, which suppresses the point without stopping the loop.
                switch (dataType) {
                case REAL_TIME:
                    // There is no null check here; an event without a GC time throws, and the
                    // catch below skips it.
                    yValue = String.valueOf(TimeUnitType.normalize(gcEvent.getGcTime().getRealTime(), tu));
                    break;
                case STW_TIME:
                    //No or 0 Stop the world Times
                    if(gcEvent.getGcTime() == null) {
                        isDataPointError = Boolean.TRUE;
                    }
                    
                    if(!isDataPointError && (gcEvent.getGcTime().getSTWTime() == null || gcEvent.getGcTime().getSTWTime() <= 0)
                        && gcEvent.getGcTime().getPhaseSTWTimes() == null) {
                        isDataPointError = Boolean.TRUE;
                    }
                    if(!isDataPointError) {
                        List<Float> phasesSTWTimes = gcEvent.getGcTime().getPhaseSTWTimes();
                        // Each STW phase becomes its own point at the same x, for example phases
                        // [0.01, 0.02] give two points stacked on one date; without phases the
                        // single STW time is used.
                        if (phasesSTWTimes != null && phasesSTWTimes.size() > 0) {
                            //One data point per STW phase
                            for (Float phaseSTWTime : phasesSTWTimes) {
                                yValues.add(String.valueOf(TimeUnitType.normalize(phaseSTWTime, tu)));
                            }
                            
                        }else {
                            yValue = String.valueOf(TimeUnitType.normalize(gcEvent.getGcTime().getSTWTime(), tu));
                        }
                    }
                    
                    break;
                case RECLAIMED_BYTES:
                    // Negative reclaimed bytes give no point, while zero is still plotted.
                    if(gcEvent.getRelcaimedBytes() < 0) {
                        isDataPointError = Boolean.TRUE;
                    }else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getRelcaimedBytes(),yAxisScale));
                    }
                    break;
                case PERMGEN_ALLOCATED:
                    if(gcEvent.getPermGenSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    }else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getPermGenSize().getAllocatedSize(), yAxisScale));
                    }
                    break;
                case PERMGEN_BEFORE_GC:
                    if(gcEvent.getPermGenSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    }else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getPermGenSize().getStartHeapSize(), yAxisScale));
                    }
                    break;
                case PERMGEN_AFTER_GC:
                    if(gcEvent.getPermGenSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    }else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getPermGenSize().getEndHeapSize(), yAxisScale));
                    }
                    break;
                case METASPACE_ALLOCATED:
                    // A log-level flag decides the source: when UCCR data is present the committed
                    // size is plotted, otherwise the allocated metaspace size.
                    if(gcLog.isMetaspaceUCCRPresent()) {
                        if(gcEvent.getMetaSpaceUCCR() == null) {
                            isDataPointError = Boolean.TRUE;
                        }else {
                            yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getMetaSpaceUCCR().getCommitted(), yAxisScale));
                        }
                    }else {
                        if(gcEvent.getMetaSpaceSize() == null) {
                            isDataPointError = Boolean.TRUE;
                        }else {
                            yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getMetaSpaceSize().getAllocatedSize(), yAxisScale));
                        }
                    }
                    break;
                case METASPACE_BEFORE_GC:
                    if(gcEvent.getMetaSpaceSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    }else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getMetaSpaceSize().getStartHeapSize(), yAxisScale));
                    }
                    break;
                case METASPACE_AFTER_GC:
                    // An event is rejected only when both sources are missing; the metaspace end
                    // size is preferred, with UCCR used size as the fallback.
                    if(gcEvent.getMetaSpaceSize() == null && gcEvent.getMetaSpaceUCCR() == null) {
                        isDataPointError = Boolean.TRUE;
                    }else {
                        if(gcEvent.getMetaSpaceSize() != null) {
                            yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getMetaSpaceSize().getEndHeapSize(), yAxisScale));
                        }else if(gcEvent.getMetaSpaceUCCR() != null) {
                            yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getMetaSpaceUCCR().getUsed(), yAxisScale));
                        }
                    }
                    break;
                case YOUNGGEN_ALLOCATED:
                    if(gcEvent.getYoungGenSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    }else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getYoungGenSize().getAllocatedSize(), yAxisScale));
                    }
                    break;
                case YOUNGGEN_BEFORE_GC:
                    if(gcEvent.getYoungGenSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    }else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getYoungGenSize().getStartHeapSize(), yAxisScale));
                    }
                    break;
                case YOUNGGEN_AFTER_GC:
                    if(gcEvent.getYoungGenSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    }else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getYoungGenSize().getEndHeapSize(), yAxisScale));
                    }
                    break;
                case OLDGEN_ALLOCATED:
                    if(gcEvent.getOldGenSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    }else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getOldGenSize().getAllocatedSize(), yAxisScale));
                    }
                    break;
                case OLDGEN_BEFORE_GC:
                    if(gcEvent.getOldGenSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    }else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getOldGenSize().getStartHeapSize(), yAxisScale));
                    }
                    break;
                case OLDGEN_AFTER_GC:
                    if(gcEvent.getOldGenSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    }else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getOldGenSize().getEndHeapSize(), yAxisScale));
                    }
                    break;
                case ALLOCATION_RATE:
                    // The bytes of objects created in this event are plotted as y after scaling;
                    // no division by time is done here.
                    if(gcEvent.getCreatedObjectsSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    }else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getCreatedObjectsSize(), yAxisScale));
                    }
                    break;
                case PROMOTION_RATE:
                    // The bytes of objects promoted in this event are plotted as y after scaling,
                    // like the allocation rate above.
                    if(gcEvent.getPromotedObjectsSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    }else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getPromotedObjectsSize(), yAxisScale));
                    }
                    break;
                default:
                    // Unlisted data types leave yValue empty and yValues empty, so no point is
                    // written.
                    break;
                }
                
                // A null gcEventType or gcEventSubType keeps events of every type or subtype.
                // Otherwise only events whose type and subtype both match exactly are written.
                if(!isDataPointError && (gcEventType == null || gcEvent.getGcEventType() == gcEventType)
                        && (gcEventSubType == null || gcEvent.getGCEventSubType() == gcEventSubType)) {
                    // Per-phase values take precedence over the single yValue; buildDataPoint
                    // formats each pair using formatType.
                    if(yValues.size() > 0) {
                        for (String yValue2 : yValues) {
                            builder.append(dataBuilder.buildDataPoint(dateString, yValue2, formatType));
                        }
                    }else if (StringUtil.isValid(yValue) ){
                        builder.append(dataBuilder.buildDataPoint(dateString, yValue, formatType));
                    }
                }
            }catch (Exception e) {
                // Later failures in the same call are silent, so the log shows only the first bad
                // event.
                if(!isErrorReported) {
                    isErrorReported = Boolean.TRUE;
                    s_logger.error("Failed to build JSON String: " + gcEvent + ", because: " + ExceptionUtil.getBriefDetails(e));
                }
            }
        }
        return builder.toString();
    }

    /**
     * Picks the time unit used for the GC duration charts.
     * @param result
     * @return TimeUnitType
     */
    public static TimeUnitType durationTimeUnit(GCAnalysisResult result) {
        try {
            // Pause statistics are used when the stats say a pause summary exists; otherwise
            // overall GC durations decide the unit.
            if(result.getJVMHeapStats().getGCStats().isPauseGCDurationSummary()) {
                return pauseGCDurationTimeUnit(result);
            }else {
                return GCDurationTimeUnit(result);
            }
        }catch (Exception e) {
             //Not-the-best-programming-practice
        }
        // Any failure, such as missing heap or GC stats, falls back to seconds.
        return TimeUnitType.SECOND;
    }
    
    /**
     * This function returns TimeUnitType object, based on the input data.
     * 
     * @param result
     * @return
     */
    private static TimeUnitType GCDurationTimeUnit(GCAnalysisResult result) {
        try {
            GCStats gcStats = result.getJVMHeapStats().getGCStats();
            // Milliseconds are chosen only when both limits hold: average 0.4 and maximum 3 gives
            // MILLISECOND, while average 0.4 and maximum 6 gives SECOND.
            if (gcStats.getGcAvgTime() < 1 && gcStats.getGCMaxTime() < 5) {
                return TimeUnitType.MILLISECOND;
            }
        } catch (Exception e) {
            //Not-the-best-programming-practice
        }
        return TimeUnitType.SECOND;
    }
    
    /**
     * This function returns TimeUnitType object, based on the input data.
     * 
     * @param result
     * @return
     */
    private static TimeUnitType pauseGCDurationTimeUnit(GCAnalysisResult result) {
        try {
            GCTimeStats pauseGCTimeStats = result.getJVMHeapStats().getGCStats().getPauseGCTimeStats();
            // Same rule as GCDurationTimeUnit, but applied to the pause-time statistics.
            if (pauseGCTimeStats.getAvgTime()  < 1 && pauseGCTimeStats.getMaxTime()  < 5) {
                return TimeUnitType.MILLISECOND;
            }
        } catch (Exception e) {
          //Not-the-best-programming-practice
        }
        return TimeUnitType.SECOND;
    }
    
    /**
     * Handles GC Duration.
     * Handles Single and multiple GC collectors.
     * @param result - GCAnalysis Result object
     * @param tu -  TimeUnitType
     * @return
     */
    public static String buildGCDurationJSON(GCAnalysisResult result, TimeUnitType tu) {
        try {
            // A new reporter supplies the data points; when its x-axis format is a single space,
            // the tooltip shows no x value, otherwise ", {x}" is appended.
            HTMLGCReporter reporter = new HTMLGCReporter();
            String xAxis = reporter.toXaxisFormat(result.getGcLog()).equals(" ")? "": ", {x}";
            // A single-generation log gets one red triangle series named "GC event"; otherwise two
            // comma-joined series are returned, teal squares for Young GC and triangles for Full
            // GC.
            if(result.getGcLog().isSingleGeneration()) {
                return  
                        "{"+
                        "        	type: \"scatter\","+ 
                        "  	name: \"GC event\","+ 
                        " 	markerType: \"triangle\","+ 
                        " 	markerColor: \"#FF0000\","+ 
                        " 	markerSize: \"12\","+ 
                        "    xValueFormatString: \"hh:mm:ss tt\","+
                        " 	toolTipContent: \"<span><strong>{name}</strong></span><br/><strong> Duration</strong></span> {y} " +tu.getText() + xAxis + "\","+
                        "	showInLegend: true,"+ 
                        "  	dataPoints: [" +
                        reporter.toGCDurationJSON(result.getGcLog(), result.getJVMHeapStats(), null, tu)+
                        "	]"+
                        "}	";
            }else {
                return 
                "{"+
                "        	type: \"scatter\","+ 
                "  	markerType: \"square\","+ 
                "    xValueFormatString: \"hh:mm:ss tt\"," + 
                " 	toolTipContent: \"<span><strong>{name}</strong></span><br/><strong> Duration</strong></span> {y} " +tu.getText() + xAxis + "\","+
                "	name: \"Young GC\","+ 
                "   color: \"#15B0A7\","+
                "	showInLegend: true,"+ 
                "  	dataPoints: [" +
                reporter.toYoungGCDurationJSON(result.getGcLog(), result.getJVMHeapStats(), tu)+
                "	]" +
                "}	," +
                "{"+
                "        	type: \"scatter\","+ 
                "     	name: \"Full GC\","+ 
                "   xValueFormatString: \"hh:mm:ss tt\"," + 
                " 	markerType: \"triangle\","+
                "	showInLegend: true," +
                " 	toolTipContent: \"<span><strong>{name}</strong></span><br/><strong> Duration</strong></span> {y} " +tu.getText() + xAxis + "\","+
                "	dataPoints: [" +
                reporter.toFullGCDurationJSON(result.getGcLog(), result.getJVMHeapStats(), tu) +
                "	]"+
                "}		"
                ;
            }
        } catch (Exception e) {
            // Any failure while building, for example a null log, yields an empty string, so the
            // chart gets no series.
            s_logger.error("Failed to buildGCDurationJSON(): " + ExceptionUtil.getDetails(e));
            return "";
        }
    }
    
    /**
     * Handles GC Pause Duration.
     * Handles Single and multiple GC collectors.
     * @param result - GCAnalysis result object
     * @param tu - TimeUnitType
     * @return
     */
    public static String buildGCPauseDurationJSON(GCAnalysisResult result, TimeUnitType tu) {
         try {
             HTMLGCReporter reporter = new HTMLGCReporter();
             // Same x-axis rule as buildGCDurationJSON, but these points come from the reporter's
             // pause-duration builders.
             String xAxis = reporter.toXaxisFormat(result.getGcLog()).equals(" ")? "": ", {x}";
           if(result.getGcLog().isSingleGeneration()) {
               return  
                       "{"+
                       "        	type: \"scatter\","+ 
                       "  	name: \"GC event\","+ 
                       " 	markerType: \"triangle\","+ 
                       " 	markerColor: \"#FF0000\","+ 
                       " 	markerSize: \"12\","+ 
                       "    xValueFormatString: \"hh:mm:ss tt\","+
                       " 	toolTipContent: \"<span><strong>{name}</strong></span><br/><strong> Pause Duration</strong></span> {y} " +tu.getText() + xAxis + "\","+
                       "	showInLegend: true,"+ 
                       "  	dataPoints: [" +
                       reporter.toGCPauseDurationJSON(result.getGcLog(), result.getJVMHeapStats(), null, tu)+
                       "	]"+
                       "}	";
           }else {
               // In the two-series form the tooltips show only the pause duration and leave out
               // the series name.
               return 
                       "{"+
                       "        	type: \"scatter\","+ 
                       "  	markerType: \"square\","+ 
                       "    xValueFormatString: \"hh:mm:ss tt\"," + 
                       " 	toolTipContent: \"<strong>Pause Duration</strong></span> {y} " +tu.getText() + xAxis + "\","+
                       "	name: \"Young GC\","+ 
                       "   color: \"#15B0A7\","+
                       "	showInLegend: true,"+ 
                       "  	dataPoints: [" +
                       reporter.toYoungGCPauseDurationJSON(result.getGcLog(), result.getJVMHeapStats(), tu) +
                       "	]" +
                       "}	," +
                       "{"+
                       "        	type: \"scatter\","+ 
                       "     	name: \"Full GC\","+ 
                       "   xValueFormatString: \"hh:mm:ss tt\"," + 
                       " 	markerType: \"triangle\","+
                       "	showInLegend: true," +
                       " 	toolTipContent: \"<strong>Duration</strong></span> {y} " +tu.getText() + xAxis + "\","+
                       "	dataPoints: [" +
                       reporter.toFullGCPauseDurationJSON(result.getGcLog(), result.getJVMHeapStats(), tu) +
                       "	]"+
                       "}		"
                       ;
           }
        } catch (Exception e) {
            // Errors are logged and an empty string is returned, as in buildGCDurationJSON.
            s_logger.error("Failed to buildGCPauseDurationJSON(): " + ExceptionUtil.getDetails(e));
            return "";
        }
    }
}
