/*
 * Turns the lines of a Zing GC log into a GCLog. isZingGCLog spots the format from a GCHH header
 * marker. parse walks the lines, sorts each one with whatTypeOfLogLine, and sends it to a handler.
 * GC lines go to parseGCLine, which splits the line on colons and hands the segments to helpers
 * that fill one GCEvent. GCHH lines fill the CommandLineFlags of the shared GCLog, and start-time
 * lines also add a GCEvent that holds only a timestamp. Every handler catches and logs its own
 * exceptions, so one bad line never stops the whole parse.
 */
package com.renvalor.diamondgc.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.CommandLineFlags;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCycleType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDateFormat;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parser for Zing GC logs.
 */
public class ZingGCParser {

    private static final Logger s_logger = LogManager.getLogger(ZGCParser.class);

    public static final String USING_ZGCParser = "Using ZingGCParser";

    /**
     * Only this many lines from the start of the list are checked for the GCHH marker.
     */
    public static final int TOTAL_LINES_TO_INVESTIGATE = 100;
    
    public static final String COLON = ":";
    
    /**
     * Returns true if one of the first lines contains a GCHH header line.
     */
    public static boolean isZingGCLog(final List<String> linesToInvestigate) {
        try {
        	// A null or empty list is rejected before the scan, so both give false without
        	// touching the logger.
        	if (linesToInvestigate == null) {
        		return false;
        	}
        	if (linesToInvestigate.size() == 0) {
        		return false;
        	}
        	
            // Lists shorter than the cap are scanned in full; for example, 40 lines gives a bound
            // of 40, and 500 lines gives 100.
            int investigationLineCount = Math.min(linesToInvestigate.size(), TOTAL_LINES_TO_INVESTIGATE);
            
            for (int counter = 0; counter < investigationLineCount; counter++) {
                final String line = linesToInvestigate.get(counter);
                // A null line throws here; the catch logs it, and the method returns false even if
                // a later line holds the marker.
                if (line.contains(ZingLogLineType.GCHH.getMatchText())) {
                    return Boolean.TRUE;
                }
            }
            
        } catch (Exception e) {
            s_logger.error("Failed in isZingGCLog() method: " + ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }
    
    /**
     * Returns null only for null or empty input; otherwise it returns a GCLog, which may hold no
     * events.
     */
    public GCLog parse(List<String> logLines) {
        if (logLines == null || logLines.size() == 0) {
            return null;
        }
        
        String currentLine = null;
        
        GCLog gcLog = new GCLog();
        gcLog.setParserType(GCParserType.ZingGCParser);
        
        final PeekingIterator<String> logLineIter = Iterators.peekingIterator(logLines.iterator());
        
        ZingLogLineType zingLogLineType = null;
        while (logLineIter.hasNext()) {
            try {
	            // currentLine is assigned before any work that can throw, so the catch below can
	            // log the line that failed.
	            currentLine = logLineIter.next();
	            
	            // Blank lines and lines that contain neither marker come back as null and are
	            // skipped.
	            zingLogLineType = whatTypeOfLogLine(currentLine);
	            
	            if (zingLogLineType == null) {
	                continue;
	            }
	            
	            switch (zingLogLineType) {
	                case GC :{
	                    GCEvent gcEvent = parseGCLine(currentLine, gcLog);
	                    // Only events that pass GCEvent.isValidEvent are kept, so a line that
	                    // parsed only in part is dropped here.
	                    if (GCEvent.isValidEvent(gcEvent)) {
	                        gcLog.addGCEvent(gcEvent);	                    
	                    }	                    
	                    break;
	                }
	                    
	                case GCHH : {
	                    // Every header line updates the same GCLog, so flags build up across all
	                    // GCHH lines.
	                    parseCmdLineFlags(currentLine, gcLog);
	                    break;
	                }
	                
	                default : {
	                }
	            }
            } catch (Exception e) {
                s_logger.error("Failed to parse the log line: " + currentLine 
                		+ ", because of: " + ExceptionUtil.getBriefDetails(e));
            }
        }
        
        GCEvent firstEvent = null;
        // parseStartTime adds its timestamp-only event without the validity check, so the first
        // event is checked again here. Only index 0 is examined and removed.
        if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
        	firstEvent = gcLog.getGcEvents().get(0);
        	if (!GCEvent.isValidEvent(firstEvent)) {
        		gcLog.getGcEvents().remove(0);        		
        	}
        }
        
        return gcLog;
    }
    
    public static final int COLON_LEN = COLON.length();

    /**
     * Always returns a new GCEvent, even when parsing fails; fields set before a failure stay on
     * it. Each helper catches its own errors, so a bad segment leaves only its own fields unset.
     */
    public static GCEvent parseGCLine(String line, GCLog gcLog) {
        
        GCEvent gcEvent = new GCEvent();
        try {
            // The timestamp is read from the unmasked line, before maskAbsoluteTimestampString
            // drops its prefix.
            GCEventCalendar timestamp = UniversalTimestampParser.parse(GCParserType.ZingGCParser.getTimestampType(), line, gcLog);
            gcEvent.setWhen(timestamp);
            
            // The colons inside the leading absolute timestamp would shift the segment indexes
            // below, so that prefix is removed first.
            line = maskAbsoluteTimestampString(line);
            
            // Segment 1 holds the cycle, 2 the overall sizes, 3 the generation sizes and 9 the
            // durations. A line with fewer segments throws an index error that the catch absorbs.
            final String[] segments = line.split(COLON);
            
            parseGCCycle(segments[1], gcEvent);
            parseOverallSize(segments[2], gcEvent);
            parseGenSize(segments[3], gcEvent);
            parseGCDuration(segments[9], gcEvent);
            
        } catch (Exception e) {
            s_logger.error("Failed to parseGCLine: " + ExceptionUtil.getDetails(e));
        }
        
        return gcEvent;
    }

    /**
     * When the first 'T' sits at index 10, the first 30 characters are dropped; otherwise the line
     * is returned unchanged. A matching line shorter than 30 characters throws, which parseGCLine
     * catches.
     */
    protected static String maskAbsoluteTimestampString(String line) {
        int index = line.indexOf('T');
        if (index != 10) {            
            return line;
        }
        
        return line.substring(30);
    }
    
    protected static GCCycleType parseGCCycle(String gcCycleString, GCEvent gcEvent) {
        
        GCCycleType type = null;
        try {
            // Any result other than OLD, including null, marks the event YOUNG.
            type = GCCycleType.findType(gcCycleString);
            
            // OLD cycles are treated as full GCs, everything else as young GCs.
            gcEvent.setGcEventType(type == GCCycleType.OLD ? GCEventType.FULL : GCEventType.YOUNG);
            
        } catch (Exception e) {
            s_logger.error("Failed to parseGCCycle: " + ExceptionUtil.getDetails(e));
        }        
        
        return type;
    }
    
    protected static EventHeapSize parseOverallSize(String heapSize, GCEvent gcEvent) {

        EventHeapSize overallSize = null;
        
        try {
            
            heapSize = heapSize.trim();
            
            // Tokens map as follows: "100 200 300" gives EventHeapSize(200*1024, 300*1024,
            // 100*1024), so token 0 becomes the third argument. Doubled spaces create empty
            // tokens, and parseSize turns those into null.
            final String[] segments = heapSize.split(" ");
            
            // Convert to KBs.
            overallSize = new EventHeapSize(parseSize(segments[1]), parseSize(segments[2]), parseSize(segments[0]));
            gcEvent.setOverallSize(overallSize);
            
        } catch (Exception e) {
            s_logger.error("Failed to parseOverallSize: " + ExceptionUtil.getDetails(e));
        }
        
        return overallSize;
    }
    
    /**
     * All three EventHeapSize objects are built before any setter runs, so a bad token leaves all
     * three generations unset rather than only some of them.
     */
    protected static void parseGenSize(String heapSize, GCEvent gcEvent) {

        EventHeapSize youngGenSize;
        EventHeapSize oldGenSize;
        EventHeapSize permGenSize;
        
        try {
            heapSize = heapSize.trim();
            
            final String[] segments = heapSize.split(" ");
            
            
            // Convert to KBs.
            youngGenSize = new EventHeapSize(null, parseSize(segments[0]), null);
            oldGenSize = new EventHeapSize(null, parseSize(segments[1]), null);
            permGenSize = new EventHeapSize(null, parseSize(segments[2]), null);
            
            gcEvent.setYoungGenSize(youngGenSize);
            gcEvent.setOldGenSize(oldGenSize);
            gcEvent.setPermGenSize(permGenSize);
            
        } catch (Exception e) {
            s_logger.error("Failed to parseGenSize: " + ExceptionUtil.getDetails(e));
        }
    }    
    
    /*
     * There are couple of duration segments, we will need to know whats the max.
     */
    protected static float parseGCDuration(String durationSegment, GCEvent gcEvent) {

        float pauseTime = 0;
        try {
            durationSegment = durationSegment.trim();
            
            final String[] segments = durationSegment.split(" ");
                        
            List<Float> pauseTimes = Arrays.asList(
                    GCLineParser.getFloatValueOf(segments[2]),
                    GCLineParser.getFloatValueOf(segments[4]),
                    GCLineParser.getFloatValueOf(segments[6]),
                    GCLineParser.getFloatValueOf(segments[8]));
            
            pauseTime = Collections.max(pauseTimes);
            
            final GCTime gcTime = new GCTime(pauseTime);
            gcEvent.setGcTime(gcTime);
            
        } catch (Exception e) {
            s_logger.error("Failed to parseGCDuration: " + ExceptionUtil.getDetails(e));
        }
        
        return pauseTime;
    }    
    
    public static final int GCHH_LEN = ZingLogLineType.GCHH.getMatchText().length();
    public static final String START_TIME = "start time ";
    /**
     * "start time " is also a prefix of "start time ms", so this constant lets parseCmdLineFlags
     * send only the plain start-time line to parseStartTime.
     */
    public static final String START_TIME_MS = "start time ms";
    public static final String JVM_ARGUMENTS = "jvm arguments :";
    public static final int JVM_ARGUMENTS_LEN = JVM_ARGUMENTS.length();
    public static final String EQUALS = "=";
        
    /**
     * Text after the GCHH marker becomes a misc property. The key is the text before the colon;
     * the value is the text after it, cut at ']' and trimmed. jvm arguments lines go to
     * parseJVMArguments instead, and start-time lines are also stored as a property.
     */
    public static void parseCmdLineFlags(String currentLine, GCLog gcLog) {
        try {
            String line = ParserUtil.plough(currentLine, ZingLogLineType.GCHH.getMatchText(), GCHH_LEN);
            
            CommandLineFlags cmdLineFlags = gcLog.getCommandLineFlags();
            
            // The flags object is created the first time it is needed and then shared by every
            // later header line in the same log.
            if (cmdLineFlags == null) {
                cmdLineFlags = new CommandLineFlags();
                gcLog.setCommandLineFlags(cmdLineFlags);
            }
            
            if (line.contains(JVM_ARGUMENTS)) {
                parseJVMArguments(line, cmdLineFlags);
                // Argument lines are not stored as misc properties; only their tokens are
                // recorded.
                return;
            }
            
            // After adding the start event, control falls through, so the start-time line is still
            // stored as a misc property.
            if (line.contains(START_TIME) && !line.contains(START_TIME_MS)) {
                parseStartTime(line, gcLog);
            }
            
            String key = ParserUtil.ploughFromStart(line, COLON);
            String value = ParserUtil.plough(line, COLON, COLON_LEN);
            value = ParserUtil.ploughFromStart(value, "]").trim();
            
            cmdLineFlags.addMiscProperty(key.trim(), value);
        } catch (Exception e) {
            s_logger.error("Failed to parseGCHH: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
        }
    }
    
    public static final int EQUALS_LEN = EQUALS.length();
    public static final String Xmx = "-Xmx";
    public static final int Xmx_LEN = Xmx.length();
    public static final String MAX_PERM_SIZE = "-XX:MaxPermSize=";
    public static final int MAX_PERM_SIZE_LEN = MAX_PERM_SIZE.length();
    
    /**
     * Each non-empty, space-separated token is stored raw. Any token that contains -Xmx or
     * -XX:MaxPermSize= also sets the matching configured size in KB, and a later match overwrites
     * an earlier one. The try sits inside the loop, so one bad token does not stop the rest.
     */
    protected static void parseJVMArguments(String line, CommandLineFlags cmdLineFlags) {
        
        String argumentsString = ParserUtil.plough(line, JVM_ARGUMENTS, JVM_ARGUMENTS_LEN);
        argumentsString = ParserUtil.ploughFromStart(argumentsString, "]").trim();

        String[] arguments = argumentsString.split(" ");
        String configuredOverall = null;
        for (String argument : arguments) {
            try {
                argument = argument.trim();
                
                if (!StringUtil.isValid(argument)) {
                    continue;
                }
                
                cmdLineFlags.addRawString(argument);
                
                // This is a contains test, not a prefix test, so -Xmx matches anywhere inside a
                // token.
                if (argument.contains(Xmx)) {
                    configuredOverall = ParserUtil.plough(argument, Xmx, Xmx_LEN);
                    cmdLineFlags.setConfiguredOverallSize(G1GCParser.getProcessedSizeInKB(configuredOverall));                    
                }
                
                if (argument.contains(MAX_PERM_SIZE)) {
                    String configuredPermSize = ParserUtil.plough(argument, MAX_PERM_SIZE, MAX_PERM_SIZE_LEN);
                    cmdLineFlags.setConfiguredPermGenSize(G1GCParser.getProcessedSizeInKB(configuredPermSize));
                }
                
            } catch (Exception e) {
                s_logger.error("Failed to parse JVM argument: " + argument + ", exception: " + ExceptionUtil.getDetails(e));
            }
        }
    }

    /*
     *  2016][GCHH : start time Wed Jan 13 19:30:59 PST 2016]
     */
    protected static void parseStartTime(String line, GCLog gcLog) {
        try {
            
            if (!StringUtil.isValid(line)) {
                return;
            }
            
            String dateString = ParserUtil.plough(line, START_TIME);
            dateString = ParserUtil.plough(dateString, COLON, COLON_LEN);
            dateString = ParserUtil.ploughFromStart(dateString, "]").trim();
            
            // With Locale.ENGLISH, day and month names such as "Wed" and "Jan" parse whatever the
            // JVM default locale is.
            final SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
            final Calendar cal = Calendar.getInstance();            
            cal.setTime(formatter.parse(dateString));
            
            cal.getTime();
            
            String[] tokens = dateString.split(" ");
            
            // The zone token is passed along with the calendar and marked ABSOLUTE.
            GCEventCalendar when = new GCEventCalendar(cal, GCEventDateFormat.ABSOLUTE, tokens[4].trim()); 
            
            GCEvent gcEvent = new GCEvent();
            gcEvent.setWhen(when);
            
            // This event skips GCEvent.isValidEvent, which is why parse checks the first event
            // again.
            gcLog.addGCEvent(gcEvent);
            
            
        } catch (Exception e) {
            s_logger.error("Failed to parse Size: " + line + ", because: " + ExceptionUtil.getDetails(e));
        }
    }
        
    /*
     * Zing size is MB
     * We have to convert that to KB 
     */
    protected static Long parseSize(String size) {
        try {
            
            if (!StringUtil.isValid(size)) {
                return null;
            }
            
            long longData = Long.parseLong(size);
            return longData * 1024;
        } catch (Exception e) {
            s_logger.error("Failed to parse Size: " + size + ", because: " + ExceptionUtil.getDetails(e));
        }
        
        return null;
    }
    
    /**
     * Each constant holds the text that marks a line type; whatTypeOfLogLine tests them in
     * declaration order.
     */
    private enum ZingLogLineType {
        GC(" [GC "),
        /**
         * This text contains "[GCH" and not "[GC ", so a header line never matches GC first.
         */
        GCHH(": [GCHH : ");

        private String matchText;
        
        private ZingLogLineType(String matchText) {
            this.matchText = matchText;
        }
        
        public String getMatchText() {
            return matchText;
        }
    }    
    
    /**
     * Returns the first constant whose marker text appears in the line, or null for blank lines
     * and lines with no marker.
     */
    private static ZingLogLineType whatTypeOfLogLine(String currentLine) {
        
        if (!StringUtil.isValid(currentLine)) {
            return null;
        }
        
        for (ZingLogLineType logLineType : ZingLogLineType.values()) {
            if (currentLine.contains(logLineType.getMatchText())) {
                return logLineType;
            }
        }
        
        return null;
    }
    
}
