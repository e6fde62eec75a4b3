/*
 * Parses pre-unified-logging G1 garbage collector logs into a GCLog of GCEvent records. isG1GCLog
 * inspects the opening lines to decide whether this parser fits the log. parse walks every line,
 * classifies it with whatTypeOfLogLine, and fills one in-progress GCEvent across several lines: a
 * begin line sets its timestamp and type, an Eden/Heap line sets sizes, and a Times line sets
 * duration. That event is committed when the next begin line arrives and once more after the last
 * line. The static helpers turn size text such as 744.5M(1G)->531.8M(1G) into an EventHeapSize in
 * kilobytes, and a trailing ", N secs]" into a GCTime.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.TechnicalOppurtunity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no instance fields; all parsing state lives in locals of parse, so one instance can parse
 * any number of logs in turn.
 */
public class G1GCParser
{
    private static final Logger s_logger = LogManager.getLogger(G1GCParser.class);

    public static final String THREADS_STOPPED = "application threads were stopped";
    public static final String EVACUATION_PAUSE = "Evacuation Pause";
    
    public static final String EDEN = "Eden: ";
    public static final String SURVIVORS = "Survivors: ";
    public static final String HEAP = "Heap: ";
    public static final String METASPACE = "Metaspace: ";
    
    /**
     * Ends a generation's size text inside an Eden/Heap line; parseGenSize falls back to "]" for
     * the last field on the line.
     */
    public static final String SPACE_END = " ";
    
    public static final String GC_CLEANUP = "[GC cleanup ";
    public static final String STRING_DEDUPLICATION = "concurrent-string-deduplication, ";

    /**
     * Matched as a bare substring, and only after the cleanup and string-deduplication checks, so
     * any begin line containing "remark" anywhere is treated as a remark.
     */
    public static final String REMARK = "remark";
    public static final String CONCURRENT_CLEANUP_START = "concurrent-cleanup-start";
    public static final String CONCURRENT_CLEANUP_END = "concurrent-cleanup-end";
    public static final String CONCURRENT_MARK_START = "concurrent-mark-start";
    public static final String CONCURRENT_MARK_END = "concurrent-mark-end";
    
    public static final String CONCURRENT_REGION_SCAN_START = "concurrent-root-region-scan-start";
    public static final String CONCURRENT_REGION_SCAN_END = "concurrent-root-region-scan-end";
    
    /**
     * Decides by the first line that carries a recognised marker: a unified (Java 9 style) log
     * line yields false and a G1 marker yields true; safepoint-time lines and flag dumps are
     * passed over.
     */
    public static boolean isG1GCLog(List<String> lines)
    {
        try
        {
            if(lines == null || lines.size() == 0)
            {
                return Boolean.FALSE;
            }

            // The scan window is capped at DiamondGCParserOrchestrator.TOTAL_LINES_TO_INVESTIGATE,
            // or the list size when that is smaller.
            int investigationLineCount = Math.min(lines.size(), DiamondGCParserOrchestrator.TOTAL_LINES_TO_INVESTIGATE);
            
            for(int counter = 0; counter < investigationLineCount; counter++)
            {
                String line = lines.get(counter);
                
                // e.g. 0.621: Total time for which application threads were stopped: 0.0101654 seconds
                if(line.contains(THREADS_STOPPED) || line.contains("intx ") || line.contains("bool "))
                {
                    investigationLineCount++;
                    // in case the GC flags don't appear immediately, as this log line does not matter, increase the investigationLineCount.
                }
                else if(Java9GCLogType.isJava9GCCounter(line))
                {
                    // [0.10s][info][gc] Using G1
                    return Boolean.FALSE;
                }
                else if(line.contains("(G1 Evacuation Pause)") || line.contains("[GC Worker Total") || line.contains("Ext Root Scanning (ms)")
                        || line.contains("-XX:+UseG1GC"))
                {
                    // Any one of these four markers is enough. Because the unified-log check comes
                    // first, a Java 9 style line seen earlier wins even if it mentions G1.
                    return Boolean.TRUE;
                }
            }
        }
        catch(Exception e)
        {
            // Any exception during the scan is logged and the method falls through to false.
            s_logger.error("Failed in is() method: " + ExceptionUtil.getBriefDetails(e));
        }
        
        return Boolean.FALSE;
    }
    
    /**
     * Categories returned by whatTypeOfLogLine; each selects one branch of the switch in parse.
     */
    public enum LogLineType
    {
        BEGIN_GC, HEAP_SPACE, PERM_GEN, GC_TIME, SIZE_GC_TIME, OTHER
    }
    
    /**
     * Returns null for a null or empty list. A G1 event spans several lines, so the fields of
     * gcEvent are filled step by step and never reset except by replacing the object. The order of
     * the lines therefore decides which event each size or time belongs to.
     */
    public GCLog parse(List<String> lines, OtherParameters oParams)
    {
        if( lines == null || lines.size() == 0 )
        {
            return null;
        }

        GCLog gcLog = new GCLog();
        
        gcLog.setOParams(oParams);
        
        gcLog.setG1GCLog(Boolean.TRUE);
        gcLog.setParserType(GCParserType.G1GCParser);
        
        Iterator<String> iterator = lines.iterator();

        // The single in-progress event. It is replaced only after a valid event is committed, so
        // an event that fails validation is reused and keeps the fields it already had.
        GCEvent gcEvent = new GCEvent();
        
        String currentLine = null;
        
        while( iterator.hasNext() )
        {
            try
            {
                currentLine = iterator.next();
              
                // Classification is by substring only, so one line matches at most one
                // LogLineType, chosen by the check order in whatTypeOfLogLine.
                LogLineType type = whatTypeOfLogLine(currentLine);

                switch(type)
                {
                    case BEGIN_GC:
                        // A begin line closes the previous event. It is added only if
                        // GCEvent.isG1GCEventValid accepts it; otherwise its object carries on as
                        // the new event.
                        if(GCEvent.isG1GCEventValid(gcEvent))
                        {
                            gcLog.addGCEvent( gcEvent );
                            gcEvent = new GCEvent();
                        }
                        
                        // 0.407: so we set the TimeStamp to gcEvent after adding to the gcLog.
                        GCEventCalendar when = UniversalTimestampParser.parse(TimestampType.CLASSIC, currentLine, gcLog);
                        // The timestamp is set before the subtype branches, so lines that just
                        // continue below still leave the event with a time.
                        gcEvent.setWhen(when);
                        // Now we need to parse the GC size and time details.

                        if(currentLine.indexOf(GC_CLEANUP) > -1)
                        {
                            gcEvent.setGcEventType(GCEventType.YOUNG);
                            gcEvent.setGCEventSubType(GCEventSubType.CLEANUP);
                            // For "[GC cleanup 2505M->2505M(27G), 0.3320314 secs]" the text after
                            // the marker up to the next space is "2505M->2505M(27G),", which gives
                            // start 2505M, end 2505M and allocated 27G, each in KB.
                            gcEvent.setOverallSize(parseGenSize(currentLine, GC_CLEANUP));
                            
                            // [GC cleanup 2505M->2505M(27G), 0.3320314 secs]
                            // [Times: user=1.45 sys=0.00, real=0.33 secs]
                            gcEvent.setGcTime(GCLineParser.parseTime(currentLine));
                        }
                        else if(currentLine.contains(STRING_DEDUPLICATION))
                        {
                            gcEvent.setGcEventType(GCEventType.YOUNG);
                            // Only the time is taken here: for "..., avg 86.1%, 0.0342859 secs]"
                            // parseCommaTime reads the last ", " segment, 0.0342859. The sizes on
                            // this line are not parsed.
                            gcEvent.setGCEventSubType(GCEventSubType.G1_STRING_DEDUPLICATION);
                            // concurrent-string-deduplication, 2502M->2502M(27G), avg 86.1%, 0.0342859 secs]
                            gcEvent.setGcTime(parseCommaTime(currentLine));
                        }
                        else if(currentLine.contains(REMARK))
                        {
                            // [GC remark 0.604: [GC ref-proc, 0.0043109 secs], 0.0193137 secs]
                            // [Times: user=0.07 sys=0.00, real=0.02 secs]
                            gcEvent.setGcEventType(GCEventType.YOUNG);
                            gcEvent.setGCEventSubType(GCEventSubType.G1_REMARK);
                            // Within the switch this continue has the same effect as break. The
                            // remark's duration arrives later on its Times line, where the STW
                            // split is applied if G1_REMARK is an STW phase.
                            continue;
                        }
                        // [GC concurrent-root-region-scan-start]
                        else if(currentLine.contains(CONCURRENT_REGION_SCAN_START))
                        {
                            // Only a region-scan start that shares its line with a Full GC changes
                            // the event; a plain start line just leaves the timestamp set above.
                            if(currentLine.indexOf(": [Full GC ") > -1)
                            {
                                // This happens with a Full GC. So, set the event type and subtype here.
                                gcEvent.setGcEventType(GCEventType.FULL);
                                gcEvent.setGCEventSubType(GCEventSubType.FULL_GC);
                            }
                        }
                        else if(currentLine.contains(CONCURRENT_REGION_SCAN_END))
                        {
                            if(currentLine.indexOf(": [Full GC ") > -1)
                            {
                                // This happens with a Full GC. So, set the event type and subtype here.
                                // 0.488: [GC concurrent-root-region-scan-end, 0.0000411 secs][Full GC 0.488: [Class Histogram (before full gc):
                                gcEvent.setGcEventType(GCEventType.FULL);
                                gcEvent.setGCEventSubType(GCEventSubType.FULL_GC);
                                // parseCommaTime returns null when it cannot read the seconds, and
                                // the next line then throws. The loop's catch logs that line and
                                // moves on.
                                GCTime gcTime = parseCommaTime(currentLine);
                                gcTime.setSTWConcurrentTime(gcTime.getRealTime(), 0.0f);
                                gcEvent.setGcTime(gcTime);
                            }
                        }
                        else if(currentLine.contains(CONCURRENT_CLEANUP_START))
                        {
                            // [GC concurrent-cleanup-start]
                            continue;
                        }
                        else if(currentLine.contains(CONCURRENT_CLEANUP_END))
                        {
                            // [GC concurrent-cleanup-end, 0.0000565 secs]
                            continue;
                        }
                        else if(currentLine.contains(CONCURRENT_MARK_START))
                        {
                            // [GC concurrent-mark-start]
                            continue;
                        }
                        else if(currentLine.contains(CONCURRENT_MARK_END))
                        {
                            // Concurrent marking runs alongside the application, so its whole
                            // duration is counted as concurrent time rather than pause time.
                            gcEvent.setGCEventSubType(GCEventSubType.G1_CONCURRENT_MARK);
                            gcEvent.setGcEventType(GCEventType.YOUNG);
                            // [GC concurrent-mark-end, 0.0169011 secs]
                            GCTime gcTime = parseCommaTime(currentLine);
                            // For "[GC concurrent-mark-end, 0.0169011 secs]", real is 0.0169011,
                            // so STW becomes 0.0 and concurrent becomes 0.0169011.
                            gcTime.setSTWTime(0.0f);
                            gcTime.setConcurrentTime(gcTime.getRealTime());
                            gcEvent.setGcTime(gcTime);
                        }
                        else if(currentLine.contains(": [GC "))
                        {
                            // When "->" is on the begin line itself, the overall sizes are inline.
                            // Otherwise they come from a later Eden/Heap line handled by the
                            // HEAP_SPACE case.
                            if(currentLine.indexOf("->") > -1)
                            {
                                EventHeapSize totalHeapSize = null;
                                
                                // The time is read from this same line, but a later Times line
                                // replaces it in the GC_TIME case.
                                GCTime gcTime = GCLineParser.parseTime(currentLine);

                                if(currentLine.indexOf(" (young) ") > -1)
                                {
                                    // Any further tag such as "(initial-mark)" sits between " (young) " and the sizes.
                                    int sizeStartIndex = currentLine.lastIndexOf(' ', currentLine.indexOf("->")) + 1;
                                    // The marker runs from " (young) " up to the first size. For
                                    // "0.5: [GC pause (young) (initial-mark) 52M->20M(256M), 0.01
                                    // secs]" it is " (young) (initial-mark) ", so parseGenSize
                                    // reads "52M->20M(256M)," and ignores the trailing comma.
                                    totalHeapSize = parseGenSize(currentLine, currentLine.substring(currentLine.indexOf(" (young) "), sizeStartIndex));
                                    gcEvent.setGcEventType(GCEventType.YOUNG);
                                    gcEvent.setGCEventSubType(GCEventSubType.YOUNG_GC);
                                }
                                else if(currentLine.indexOf(" (mixed) ") > -1)
                                {
                                    // Here the marker is fixed, so a mixed pause is sized from the
                                    // text right after " (mixed) ".
                                    totalHeapSize = parseGenSize(currentLine, " (mixed) ");
                                    gcEvent.setGcEventType(GCEventType.FULL);
                                    gcEvent.setGCEventSubType(GCEventSubType.MIXED_GC);
                                }
                                
                                gcEvent.setGcTime(gcTime);
                                // If neither a young nor a mixed tag is present, totalHeapSize is
                                // still null, so the overall size is cleared and the event type
                                // stays as it was.
                                gcEvent.setOverallSize(totalHeapSize);
                            }
                            else
                            {
                                // 0.563: [GC pause (young), 0.0204577 secs]
                                gcEvent.setGcEventType(GCEventType.YOUNG);
                                
                                // initial-mark is tested before mixed, so a line carrying both
                                // tags is recorded as INITIAL_MARK.
                                if(currentLine.contains("initial-mark"))
                                {
                                    gcEvent.setGCEventSubType(GCEventSubType.INITIAL_MARK);
                                }
                                else if(currentLine.contains("mixed"))
                                {
                                    gcEvent.setGCEventSubType(GCEventSubType.MIXED_GC);
                                }
                                else
                                {
                                    gcEvent.setGCEventSubType(GCEventSubType.YOUNG_GC);
                                }
                            }
                        }
                        else if(currentLine.indexOf(COLON_BRACKET_FULL_GC) > -1)
                        {
                            // 5089.422: [Full GC (Allocation Failure) 5089.422: [CMS5094.133: [weak refs processing, 0.1582838 secs] [1 CMS-remark: 585497K(1048576K)] 1091112K(1482176K), [Metaspace: 61292K->61292K(1103872K)], 8.9204588 secs] [Times: user=20.52 sys=0.72, real=8.92 secs]
                            gcEvent.setGcEventType(GCEventType.FULL);
                            // Only the type is fixed on this line; sizes and duration come from
                            // the lines that follow.
                            gcEvent.setGCEventSubType(GCEventSubType.FULL_GC);
                        }
                        break;
                    // Sizes are in KB. For "[Eden: 7144.0M(7144.0M)->0.0B(7080.0M) ...", Eden is
                    // start 7144M, end 0, allocated max(7144M, 7080M) = 7144M.
                    case HEAP_SPACE:
                        // [Eden: 288.0M(288.0M)->0.0B(260.0M) Survivors: 32.0M->32.0M Heap: 744.5M(1G)->531.8M(1G)]
                        EventHeapSize edenSize = parseGenSize(currentLine, EDEN);
                        EventHeapSize survivorSize = parseGenSize(currentLine, SURVIVORS);
                        EventHeapSize totalHeapSize = parseGenSize(currentLine, HEAP);
                        // Metaspace is optional on this line; when it is absent the size is null
                        // and the event's metaspace size is cleared.
                        EventHeapSize metaSpaceSize = parseGenSize(currentLine, METASPACE);
                        if( survivorSize != null && survivorSize.getAllocatedSize() == 0)
                        {
                            // The survivor part usually has no allocated size. For "Survivors:
                            // 32.0M->96.0M" the allocated value is 0, so it becomes max(32M, 96M)
                            // = 96M, that is 98304 KB.
                            survivorSize.setAllocatedSize(Math.max(survivorSize.getStartHeapSize(), survivorSize.getEndHeapSize()));
                        }

                        // Young generation is Eden combined with survivors through GCUtil.add. Old
                        // generation is then the total heap minus that young value.
                        EventHeapSize youngGenSize = GCUtil.add(edenSize, survivorSize);
                        
                        EventHeapSize oldGenSize = GCUtil.subtract(totalHeapSize, youngGenSize);

                        // A derived old generation whose start or end exceeds its allocated size
                        // is logged and dropped rather than stored.
                        if( oldGenSize.getStartHeapSize() > oldGenSize.getAllocatedSize() || oldGenSize.getEndHeapSize() > oldGenSize.getAllocatedSize() )
                        {
                            s_logger.error(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE + " " + oldGenSize);
                            oldGenSize = null;
                        }

                        gcEvent.setYoungGenSize(youngGenSize);
                        gcEvent.setOldGenSize(oldGenSize);
                        gcEvent.setOverallSize(totalHeapSize);
                        gcEvent.setMetaSpaceSize(metaSpaceSize);
                        break;
                    // Pre-metaspace logs report a compacting perm gen line; see parsePermGenSize
                    // for the fields it reads.
                    case PERM_GEN:
                        EventHeapSize permGenSize = parsePermGenSize(currentLine);
                        gcEvent.setPermGenSize(permGenSize );
                        break;
                    // The Times line follows its begin line, so this time replaces any time set
                    // there. The STW/concurrent split is applied only when the subtype reports
                    // itself as an STW phase.
                    case GC_TIME:
                        // [Times: user=1.07 sys=0.05, real=0.24 secs]
                        GCTime gcTime = GCLineParser.parseTime(currentLine);
                        gcEvent.setGcTime(gcTime);
                        if(gcEvent.getGCEventSubType() != null && gcEvent.getGCEventSubType().isSTWPhase() )
                        {
                            // For real=0.24 on a pause, STW time becomes 0.24 and concurrent time
                            // 0.0.
                            gcTime.setSTWTime(gcTime.getRealTime());
                            gcTime.setConcurrentTime(0.0f);
                        }
                        break;
                    // A continuation line with sizes and time, such as a cleanup whose result was
                    // printed on the next line. It both sizes and times the current event.
                    case SIZE_GC_TIME:
                        // 2505M->2505M(27G), 0.3320314 secs]
                        EventHeapSize overallSize = parseGenSize(currentLine);
                        gcEvent.setOverallSize(overallSize);
                        GCTime gcTime1 = GCLineParser.parseTime(currentLine);
                        gcEvent.setGcTime(gcTime1);
                        if(gcEvent.getGCEventSubType() != null && gcEvent.getGCEventSubType().isSTWPhase() )
                        {
                            gcTime1.setSTWTime(gcTime1.getRealTime());
                            gcTime1.setConcurrentTime(0.0f);
                        }
                        break;
                    // Lines of no interest, including per-phase worker detail, leave the event
                    // untouched.
                    case OTHER:
                        break;
                }
            }
            catch(Exception e)
            {
                // One bad line is logged and skipped; the event built so far keeps whatever fields
                // were already set.
                s_logger.error("Failed to parse the log line: " + currentLine + ", because of: " + ExceptionUtil.getBriefDetails(e));
            }
        }
        
        // The last event has no following begin line to commit it, so it is checked and added
        // here.
        if(GCEvent.isG1GCEventValid(gcEvent))
        {
            gcLog.addGCEvent( gcEvent );
        }
        
        // So, the last line is caught. But, overall event end might not have happened yet...
        // and size details missing. What to do with this event?
        return gcLog;
    }

    public static final int EDEN_LENGTH = "Eden: ".length();
    public static final int SURVIVORS_LENGTH = "Survivors: ".length();
    public static final int HEAP_LENGTH = "Heap: ".length();
    public static final int METASPACE_LENGTH = "Metaspace: ".length();
    
    public static final String COLON_BRACKET_FULL_GC = ": [Full GC ";
    public static final String COMMA_SPACE = ", ";
    
    // in:
    // [Eden: 7144.0M(7144.0M)->0.0B(7080.0M) Survivors: 32.0M->96.0M Heap: 7270.0M(28.0G)->34.5M(28.0G)]
    // [Metaspace: 61157K->61157K(1103872K)]
    public static EventHeapSize parseGenSize(String currentLine, String generation)
    {
        // locate the start of the generation.
        if( currentLine.indexOf(generation) == -1)
        {
            return null;
        }
        
        // For "Survivors: 32.0M->96.0M Heap: ..." the text runs from just after "Survivors: " to
        // the next space, giving "32.0M->96.0M".
        int genStartIndex = currentLine.indexOf(generation) + generation.length();
        // end should be either this space or ]. Last event can have ].
        int genEndIndex = currentLine.indexOf(SPACE_END, genStartIndex);
        if(genEndIndex == -1)
        {
            // The last field, such as "Heap: 744.5M(1G)->531.8M(1G)]", has no following space, so
            // "]" ends it. If neither is found, substring throws and the caller handles the
            // exception.
            genEndIndex = currentLine.indexOf("]", genStartIndex);
        }
        
        String generationSizeString = currentLine.substring(genStartIndex, genEndIndex);
        
        return parseGenSizeString(generationSizeString);
    }
    
    // in: 
    // 2505M->2505M(27G), 0.3320314 secs]
    // 34.5M(28.0G)->34.5M(28.0G)], 0.0530906 secs]
    public static EventHeapSize parseGenSize(String currentLine)
    {
        // end should be the comma.
        int sizeEndIndex = currentLine.indexOf(COMMA_SPACE);
        
        // With no ", " there is no size-then-time shape, so null is returned.
        if(sizeEndIndex == -1)
        {
            return null;
        }
        
        // For "2505M->2505M(27G), 0.3320314 secs]" this keeps "2505M->2505M(27G)".
        String generationSizeString = currentLine.trim().substring(0, sizeEndIndex);
        
        return parseGenSizeString(generationSizeString);
    }

    // can be 2.0G(1.0G)->1.0G(1.0G) or 2.0G->1.0G(1.0G) or 2.0G->1.0G
    public static EventHeapSize parseGenSizeString(String generationSizeString)
    {
        // Returns null when StringUtil.isValid rejects the text. Text with no arrow in either form
        // leaves a single part, and reading heapSizes[1] then throws.
        if( !StringUtil.isValid(generationSizeString) )
        {
            return null;
        }
        
        // Falls back to the HTML-escaped arrow "-&gt;" for logs that were saved through an HTML
        // page.
        String heapSizes [] = generationSizeString.split("->");
        
        if(heapSizes == null || heapSizes.length == 1)
        {
            // For "2.0G-&gt;1.0G" the plain split yields one part, and this split yields "2.0G"
            // and "1.0G".
            heapSizes = generationSizeString.split("-&gt;");
        }
        
        // An allocated size given as a % sign is not taken as allocated size.
        if(heapSizes[1].indexOf("(") > -1 )
        {
            // A parenthesis in the left part means both sides carry an allocated size; otherwise
            // only the right side does.
            int endIndex = heapSizes[0].indexOf("(");
            
            if(endIndex > -1)
            {
                // with allocated size on both sides
                // 944558K(1966080K)->58473K(1966080K)
                long genStartSize = getProcessedSizeInKB(heapSizes[0].substring(0, endIndex));
                int allocatedBeginIndex = endIndex + 1;
                int allocatedEndIndex = heapSizes[0].indexOf(")");
                String allocatedSize1String = heapSizes[0].substring(allocatedBeginIndex, allocatedEndIndex);
                long allocatedGenSize1 = 0;
                // An allocated value written as a percentage stays 0, so it cannot win the max
                // below.
                if(!allocatedSize1String.contains("%"))
                {
                    allocatedGenSize1 = getProcessedSizeInKB(allocatedSize1String);
                }
                
                endIndex = heapSizes[1].indexOf("(");
                long genEndSize = getProcessedSizeInKB(heapSizes[1].substring(0, endIndex));
                allocatedBeginIndex = endIndex + 1;
                allocatedEndIndex = heapSizes[1].indexOf(")");
                long allocatedGenSize2 = 0;
                String allocatedSize2String = heapSizes[1].substring(allocatedBeginIndex, allocatedEndIndex);
                if(!allocatedSize2String.contains("%"))
                {
                    allocatedGenSize2 = getProcessedSizeInKB(allocatedSize2String);
                }
                
                long allocatedGenSize = 0;
                
                if(allocatedGenSize1 != 0 || allocatedGenSize2 != 0)
                {
                    // For "944558K(1966080K)->58473K(1966080K)" both allocated values are 1966080,
                    // so allocated is 1966080 KB. If both are 0, it stays 0.
                    allocatedGenSize = Math.max(allocatedGenSize1, allocatedGenSize2);
                }
                
                EventHeapSize eventHeapSize = new EventHeapSize(genStartSize, genEndSize, allocatedGenSize);
                return eventHeapSize;
            }
            else
            {
                // allocated size only after the arrow
                // 944558K->58473K(1966080K)
             
                long genStartSize = getProcessedSizeInKB(heapSizes[0]);

                // For "944558K->58473K(1966080K)", start is 944558, end is 58473 and allocated is
                // 1966080, all in KB.
                endIndex = heapSizes[1].indexOf("(");
                long genEndSize = getProcessedSizeInKB(heapSizes[1].substring(0, endIndex));
                
                int allocatedBeginIndex = endIndex + 1;
                int allocatedEndIndex = heapSizes[1].indexOf(")");
                
                long allocatedGenSize = getProcessedSizeInKB(heapSizes[1].substring(allocatedBeginIndex, allocatedEndIndex));
                
                EventHeapSize eventHeapSize = new EventHeapSize(genStartSize, genEndSize, allocatedGenSize);
                return eventHeapSize;
            }
        }
        else
        {
            // 115700K->58473K
            long genStartSize = getProcessedSizeInKB(heapSizes[0]);
            // Neither side has parentheses, so the allocated size is stored as 0 (HEAP_SPACE later
            // fills it for survivors).
            long genEndSize = getProcessedSizeInKB(heapSizes[1]);

            EventHeapSize eventHeapSize = new EventHeapSize(genStartSize, genEndSize, 0L);
            return eventHeapSize;
        }
    }

    public static final int COMMA_SPACE_LEN = COMMA_SPACE.length();
    public static final String SECS_BRACE = " secs]";
    // Time can be in different format here.
    // 0.3320314 secs
    public static GCTime parseCommaTime(String currentLine)
    {
        try
        {
            // Take the seconds after the last comma.
            String secondsString = ParserUtil.ploughFromLast(currentLine, COMMA_SPACE, COMMA_SPACE_LEN, SECS_BRACE);

            // In case the decimal separator is a comma, replace , with .
            secondsString = secondsString.replaceAll(",", ".");
            
            // A decimal comma such as "0,0169011" is not part of the ", " separator, so it
            // survives the split and has been turned into 0.0169011 above.
            return new GCTime(Float.valueOf(secondsString).floatValue());
        }
        catch(Exception e)
        {
            // Any failure, including a missing separator, yields null rather than an exception.
            s_logger.error("Failed to parse Time from: " + currentLine);
            return null;
        }
    }
    
    /**
     * Reads "total X, used Y [": the text between "total " and ", used " is the allocated size,
     * and the text from there up to the first " [" is the used size.
     */
    private static EventHeapSize parsePermGenSize(String currentLine)
    {
        // To get the allocated size, we have to use Total.
        
        int totalStartIndex = currentLine.indexOf("total ") + "total ".length();
        int totalEndIndex = currentLine.indexOf(", used ");
        String totalPermGenString = currentLine.substring(totalStartIndex, totalEndIndex);
        long permGenAllocatedSize = getProcessedSizeInKB(totalPermGenString);

        int usedStartIndex = totalEndIndex + ", used ".length();
        int usedEndIndex = currentLine.indexOf(" [");
        String usedPermGenString = currentLine.substring(usedStartIndex, usedEndIndex);
        long permGenUsedSize = getProcessedSizeInKB(usedPermGenString);

        // The line gives a single used figure, so it serves as both the start and end size.
        return new EventHeapSize(permGenUsedSize, permGenUsedSize, permGenAllocatedSize);
    }

    /**
     * Accepts a number followed by a one-letter unit (K, M, G, B) or a two-letter KB/MB/GB in
     * either case. Text shorter than its unit throws.
     */
    public static long getProcessedSizeInKB(final String genSize)
    {
        float rawGenStartSize = 0;
        String formatChar = "";
        
        if(  !( genSize.endsWith("KB") || genSize.endsWith("kb") || genSize.endsWith("MB") || genSize.endsWith("mb") ||
                genSize.endsWith("GB") || genSize.endsWith("gb") ) )
        {
            // Single unit character at the end.
            rawGenStartSize = GCLineParser.getFloatValueOf(genSize.substring(0, genSize.length() - 1));
            
            // For "7144.0M" the number is 7144.0 and the unit "M"; for "0.0B" it is 0.0 and "B".
            formatChar = genSize.charAt(genSize.length() - 1) + "";
        }
        else
        {
            rawGenStartSize = GCLineParser.getFloatValueOf(genSize.substring(0, genSize.length() - 2));
            
            // Two-letter units keep only their first letter, so "512KB" becomes 512 with unit "K",
            // the same as "512K".
            formatChar = genSize.substring(genSize.length() - 2, genSize.length() - 1);
        }
        
        BytesFormatter.Format format = BytesFormatter.Format.fromString(formatChar + "");
        
        // The converted value is truncated toward zero, so any fraction of a kilobyte is dropped.
        return (long)BytesFormatter.convertToKB( rawGenStartSize, format );
    }

    /**
     * The check order decides ties. Eden and Times lines win first, so a line with both "[Times: "
     * and ": [GC " is a GC_TIME line. A begin line that also has "->" and ends in "secs]" is
     * BEGIN_GC, which is why parse reads inline sizes there.
     */
    protected LogLineType whatTypeOfLogLine(String currentLine)
    {
        if(currentLine.indexOf("[Eden: ") > -1)
        {
            // [Eden: 288.0M(288.0M)->0.0B(260.0M) Survivors: 32.0M->32.0M Heap: 744.5M(1024.0M)->531.8M(1024.0M)]
            return LogLineType.HEAP_SPACE;
        }
        else if(currentLine.indexOf("[Times: ") > -1)
        {
            // [Times: user=0.06 sys=0.00, real=0.03 secs]
            return LogLineType.GC_TIME;
        }
        else if(currentLine.indexOf(": [GC ") > -1
                || currentLine.indexOf(COLON_BRACKET_FULL_GC) > -1)
        {
            // 16.072: [GC pause (young), 0.0208522 secs]
            // 20.481: [GC concurrent-mark-start]
            return LogLineType.BEGIN_GC;
        }
        else if(currentLine.contains("->") && currentLine.endsWith("secs]") )
        {
            // 2505M->2505M(27G), 0.3320314 secs]
            return LogLineType.SIZE_GC_TIME;
        }
        else if(currentLine.indexOf("compacting perm gen ") > -1)
        {
            // Checked last, so a perm gen line that also contains ": [Full GC " is classified as
            // BEGIN_GC instead.
            return LogLineType.PERM_GEN;
        }
        else
        {
            // Anything unmatched is ignored by parse.
            return LogLineType.OTHER;
        }
    }
}
