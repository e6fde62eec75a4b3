package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses CMS logs whose heap sizes are printed on lines marked "Before GC:" and "After GC:". A
 * "[Times: ...]" line closes the current event.
 */
public class UniqueCMSParser {
    private static final Logger s_logger = LogManager.getLogger(G1GCParser.class);
    public static final int TOTAL_LINES_TO_INVESTIGATE = 500;
    public static final String BEFORE_GC = "Before GC:";
    public static final String AFTER_GC = "After GC:";

    public static boolean isUniqueCMSGCLog (List<String> lines){
        try {
            if (lines == null || lines.size() == 0){
                return Boolean.FALSE;
            }
            // At most 500 counted lines are examined. "Application time" lines do not count, and
            // counter bounds the scan by the list size.
            int investigationLineCount = Math.min(lines.size(), TOTAL_LINES_TO_INVESTIGATE);
            int legitimateLines = 0;
            int counter =0;
            while(legitimateLines < investigationLineCount && counter < lines.size()){
                try {
                    // Let's not worry about the lines where there is an Application time and Application stoppage time
                    // information. We don't use it
                    if (lines.get(counter).indexOf("Application time: ") != -1) {
                        // This line is not known to be legitimate.
                        // Let's ignore this line
                    }
                    else {
                        // a legit line
                        legitimateLines++;
                        // One line ending in either marker is enough to classify the log.
                        if (lines.get(counter).endsWith(BEFORE_GC) || lines.get(counter).endsWith(AFTER_GC)){
                            return Boolean.TRUE;
                        }
                    }
                } // end of try
                finally {
                    counter++;
                }
            } // end of while

        } // end of try
        catch (Exception e){
            // Any failure during detection reports the log as not this format.
            String eMsg = "Failed in is() method: " + ExceptionUtil.getBriefDetails(e);
            s_logger.error(eMsg);
        }
        return Boolean.FALSE;
    }

    public static enum LogLineType {
        BEFORE_GC,
        AFTER_GC,
        TIMES,
        CMS_INIITAL_MARK,
        CMS_REMARK,
        OTHER
    }


    public GCLog parse(List<String> lines, OtherParameters oParams) {
        if (lines == null || lines.size() == 0) {
            return null;
        }
        GCLog gcLog = new GCLog();
        gcLog.setOParams(oParams);
        gcLog.setParserType(GCParserType.UniqueCMSParser);

        Iterator<String> iterator = lines.iterator();
        GCEvent gcEvent = null;
        GCEvent cmsFullGCEvent = null;
        String currentLine = null;
        int lineNumber = 0;
        // 2018-02-23T13:26:59.025+0530: 376.153: [GC[1 CMS-initial-mark: 10631170K(13106560K)] 11426534K(14067648K), 0.0109144 secs] [Times: user=0.01 sys=0.00, real=0.01 secs]
        while (iterator.hasNext()) {
            try {
                currentLine = iterator.next();
                LogLineType type = this.whatTypeOfLogLine(currentLine);
                switch (type) {
                    case BEFORE_GC:
                        // A Before GC marker closes the previous event if it is already valid.
                        if (GCEvent.isValidEvent(gcEvent)) {
                            gcLog.addGCEvent(gcEvent);
                            gcEvent = null;
                        }
                        break;
                    case AFTER_GC:
                        if (GCEvent.isValidEvent(gcEvent)) {
                            gcLog.addGCEvent(gcEvent);
                            gcEvent = null;
                        }
                        // lineNumber equals the index of currentLine in lines, because it is
                        // advanced in the finally block for every line. parseTimestamp relies on
                        // this.
                        gcEvent = this.parseAfterGCLogLine(currentLine, lineNumber, lines, gcLog);
                        break;
                    case CMS_INIITAL_MARK:
                        // The initial-mark line creates a separate event, and the following remark
                        // line fills it in.
                        cmsFullGCEvent = new GCLineParser().parseCMSInitialMark(currentLine, gcLog);
                        break;
                    case CMS_REMARK:
                        // 2018-02-23T13:26:59.037+0530: 376.165: [GC[YG occupancy: 960902 K (3457152 K)]2018-02-23T13:26:59.037+0530: 376.165: [GC[1 CMS-remark: 10631170K(13106560K)] 11592072K(16563712K), 0.0354290 secs] [Times: user=0.11 sys=0.00, real=0.03 secs]
                        new GCLineParser().parseCMSRemark(cmsFullGCEvent, currentLine, gcLog);
                        break;
                    case TIMES:
                        // The Times line supplies the pause time and then flushes the event as
                        // soon as it is valid.
                        GCTime gcTime = GCLineParser.parseTime(currentLine);
                        gcEvent.setGcTime(gcTime);
                        if (GCEvent.isValidEvent(gcEvent)) {
                            gcLog.addGCEvent(gcEvent);
                            gcEvent = null;
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                String eMsg = "Failed to parse the log line: " + currentLine + ", because of: " + ExceptionUtil.getBriefDetails(e);
                s_logger.error(eMsg);
            } finally {
                // Incremented in finally so the index stays aligned even when a line throws.
                lineNumber++;
            }
        }
        if (GCEvent.isValidEvent(gcEvent)) {
            gcLog.addGCEvent(gcEvent);
        }
        return gcLog;
    }

    private GCEvent parseAfterGCLogLine(String currentLine, int lineNumber, List<String> lines, GCLog gcLog) {
        GCEvent gcEvent = new GCEvent();
        EventHeapSize youngGenSize = null;
        EventHeapSize oldGenSize = null;
        EventHeapSize metaspaceSize = null;
        EventHeapSize permGenSize = null;
        EventHeapSize overallSize = null;
        GCEventCalendar when = null;
        if (currentLine.indexOf("[ParNew: ") != -1) {
            // This is a young event
            // After GC: [ParNew: 9743598K->2261727K(10240000K), 33.8823254 secs] 18265364K->11160172K(14487040K), 33.8823529 secs]
            //[Times: user=34.90 sys=42.77, real=33.88 secs]
            String YoungGenGCType = GCLineParser.youngGenGCTypeString(currentLine);
            youngGenSize = GCLineParser.parseGen(YoungGenGCType, currentLine);
            overallSize = GCLineParser.parseOverallHeap(YoungGenGCType, currentLine);
            // Old gen is not printed on this line, so it is derived as overall minus young.
            oldGenSize = GCUtil.subtract(overallSize, youngGenSize);
            gcEvent.setGcEventType(GCEventType.YOUNG);
            when = UniversalTimestampParser.parse(TimestampType.CLASSIC, currentLine, gcLog);
        } else if (currentLine.indexOf("[Metaspace: ") != -1) {
            // This is a full event
            // 2018-02-23T13:28:36.401+0530: 473.529: [GC[YG occupancy: 743976 K (3457152 K)]2018-02-23T13:28:36.401+0530: 473.529: [Rescan (parallel) , 0.0836476 secs]2018-02-23T13:28:36.485+0530: 473.613: [weak refs processing, 0.0016105 secs]2018-02-23T13:28:36.487+0530: 473.614: [class unloading, 1.1475157 secs]2018-02-23T13:28:37.632+0530: 474.760: [scrub symbol & string tables, 0.3567531 secs]2018-02-23T13:28:37.989+0530: 475.117: [1 CMS-remark: 10634277K(13106560K)] 11378254K(16563712K), 1.6096509 secs] [Times: user=3.38 sys=0.11, real=1.61 secs]
            //
            // 2018-02-23T13:28:41.578+0530: 478.705: [GC (Allocation Failure) 2018-02-23T13:28:41.578+0530: 478.705: [CMS: 10635469K->10903943K(13106560K), 16.5634518 secs] 15162099K->10903943K(16563712K), [Metaspace: 71251K->71251K(1114112K)], 16.5635483 secs] [Times: user=15.03 sys=1.81, real=16.56 secs]
            //
            // Metaspace: 94641K->61778K(1136640K), 0.7789130 secs] [Times: user=0.10 sys=0.01, real=0.78 secs]
            // [[Parallel Scavenge: 5485309K->5426535K(11126272K)], 0.8763211 secs]
            // After GC: 1754860K(11126272K)     , 8.5864911 secs]
            // After GC: 5637563K(5739008K)  1.0423815 secs]
            //
            int oldGenStartIndex = currentLine.indexOf(": ") + ": ".length();
            int oldGenEndIndex = currentLine.indexOf(", ");
            String oldGenString = currentLine.substring(oldGenStartIndex, oldGenEndIndex);
            oldGenSize = GCLineParser.parseEventHeapSize(oldGenString);

            // Overall heap text starts after the first "] " and runs to the next ", ".
            int overallStartIndex = currentLine.indexOf("] ") + "] ".length();
            int overallEndIndex = currentLine.indexOf(", ", overallStartIndex);
            String overallString = currentLine.substring(overallStartIndex, overallEndIndex);
            overallSize = GCLineParser.parseEventHeapSize(overallString);

            // Young gen is derived here as overall minus old, the reverse of the ParNew branch.
            youngGenSize = GCUtil.subtract(overallSize, oldGenSize);

            int metaSpaceStartIndex = currentLine.indexOf("[Metaspace: ") + "[Metaspace: ".length();
            int metaSpaceEndIndex = currentLine.indexOf("]", metaSpaceStartIndex);
            String metaspaceString = currentLine.substring(metaSpaceStartIndex, metaSpaceEndIndex);
            metaspaceSize = GCLineParser.parseEventHeapSize(metaspaceString);

            gcEvent.setGcEventType(GCEventType.FULL);
            // These lines carry no timestamp of their own, so earlier lines are searched.
            when = this.parseTimestamp(gcLog, lines, currentLine, lineNumber);
        } else if (StringUtil.isValid(GCLineParser.permGenGCTypeStrictString(currentLine))) {
            // This is a full event
            // Before GC: [Perm : 38819K [CMS: 5453033K(5723136K)]->[Perm: 38819K[CMS: 5453033K(5723136K)]]->5454103K(9942976K), [Perm : 38819K->38513K(65536K)] CMS: 5453033K(5723136K), 0.6043127 secs] [Times: user=0.61 sys=0.00, real=0.60 secs]
            int overallStartIndex = 0;
            // Overall heap text runs from the start of the line to the first ", ".
            int overallEndIndex = currentLine.indexOf(", ", overallStartIndex);
            String overallString = currentLine.substring(overallStartIndex, overallEndIndex);
            overallSize = GCLineParser.parseEventHeapSize(overallString);

            String permGenString = GCLineParser.permGenGCTypeString(currentLine);
            permGenSize = GCLineParser.parseGen(permGenString, currentLine);
            gcEvent.setGcEventType(GCEventType.FULL);
            when = this.parseTimestamp(gcLog, lines, currentLine, lineNumber);
        } else {
            // This is a young event
            // A sample:
            // After GC: [ParNew: 13757504K->179392K(18874368K)    , 0.5693017 secs] 17531111K->5084718K(25165824K), 0.5694242 secs]
            //  After GC: 655386K(1258291K)    , 0.1558013 secs] 577146K(1258291K) 658654K(1105920K)[Times: user=0.68 sys=0.00, real=0.16 secs]
            // After GC: 601981K(1261568K)    , 0.1276407 secs] 7679K(1164864K) 608845K(1126464K)[Times: user=0.17 sys=0.00, real=0.13 secs]
            // After GC: 603442K(1261568K)    , 0.1503526 secs] 10469K(1164864K) 609974K(1126464K)[Times: user=0.20 sys=0.00, real=0.15 secs] 
            int youngGenStartIndex = currentLine.indexOf(": ") + ": ".length();
            int youngGenEndIndex = currentLine.indexOf(", ");
            String youngGenString = currentLine.substring(youngGenStartIndex, youngGenEndIndex);
            youngGenSize = GCLineParser.parseEventHeapSize(youngGenString);

            int overallStartIndex = currentLine.indexOf("] ") + "] ".length();
            // Overall heap text ends at the next "After GC:" in the same line. A line without one
            // throws, and the failure is logged by parse.
            int overallEndIndex = currentLine.indexOf("After GC:", overallStartIndex);
            String overallString = currentLine.substring(overallStartIndex, overallEndIndex);
            overallSize = GCLineParser.parseEventHeapSize(overallString);
            oldGenSize = GCUtil.subtract(overallSize, youngGenSize);

            gcEvent.setGcEventType(GCEventType.YOUNG);
            when = this.parseTimestamp(gcLog, lines, currentLine, lineNumber);
        }
        gcEvent.setYoungGenSize(youngGenSize);
        gcEvent.setOldGenSize(oldGenSize);
        gcEvent.setMetaSpaceSize(metaspaceSize);
        gcEvent.setOverallSize(overallSize);
        gcEvent.setPermGenSize(permGenSize);
        gcEvent.setWhen(when);
        return gcEvent;
    }

    public GCEventCalendar parseTimestamp(GCLog gcLog, List<String> lines, String currentLine, int lineNumber) {
        GCEventCalendar when = null;
        int loopCounter = 0;
        try {
            // The current line is tried first, then up to 29 earlier lines. After the 30th attempt
            // one more line is fetched but never parsed.
            do {
                // Looks like the current line may not contain the time stamp. Let's go further backwards in the log
                when = UniversalTimestampParser.parse(TimestampType.CLASSIC, currentLine, gcLog);
                lineNumber--;
                currentLine = lines.get(lineNumber);
            } while (when == null && ++loopCounter < 30);
        } catch (IndexOutOfBoundsException e) {
            // reached the start of the log
        }
        return when;
    }

    public LogLineType whatTypeOfLogLine(String currentLine) {
        if (currentLine.endsWith(BEFORE_GC)) {
            return LogLineType.BEFORE_GC;
        }
        // After GC: [ParNew: 9743598K->2261727K(10240000K), 33.8823254 secs] 18265364K->11160172K(14487040K), 33.8823529 secs] --- this one is simple
        // 2018-02-23T13:28:41.578+0530: 478.705: [GC (Allocation Failure) 2018-02-23T13:28:41.578+0530: 478.705: [CMS: 10635469K->10903943K(13106560K), 16.5634518 secs] 15162099K->10903943K(16563712K), [Metaspace: 71251K->71251K(1114112K)], 16.5635483 secs] [Times: user=15.03 sys=1.81, real=16.56 secs] --- this one is little more complicated
        // 478.705: [CMS-concurrent-mark-start]  478.705: [CMS-concurrent-mark: 0.007/0.007 secs] [Times: user=0.11 sys=0.00, real=0.01 secs]
        // After GC: 601981K(1261568K)    , 0.1276407 secs] 7679K(1164864K) 608845K(1126464K)[Times: user=0.17 sys=0.00, real=0.13 secs] 
        // After GC: [ParNew: -27328K->3256K(34432K)    , 0.0013449 secs] 102296K->83843K(102784K)[Times: user=0.00 sys=0.00, real=0.00 secs]
        // After GC: 1754860K(11126272K)     , 8.5864911 secs] [[Parallel Scavenge: 5485309K->5426535K(11126272K)], 0.8763211 secs] [Times: user=6.76 sys=3.06, real=0.87 secs]
        // After GC: [[Parallel Scavenge: 5076091K->56421K(5735936K)], 0.3976072 secs] [Times: user=1.53 sys=0.02, real=0.39 secs]
        // A line holding only the marker itself is not an after-GC line
        if (currentLine.endsWith(AFTER_GC) && currentLine.length() > AFTER_GC.length()) {
            return LogLineType.AFTER_GC;
        }
        // Initial-mark and remark lines also contain "[Times: ", so they must be matched before
        // the TIMES check.
        if (currentLine.contains("[1 CMS-initial-mark: ")) {
            return LogLineType.CMS_INIITAL_MARK;
        }
        if (currentLine.contains("[1 CMS-remark:")) {
            return LogLineType.CMS_REMARK;
        }
        // 2018-02-23T13:27:00.183+0530: 377.310: [CMS-concurrent-reset-start]2018-02-23T13:27:00.183+0530: 377.310: [CMS-concurrent-reset: 0.072/0.072 secs] [Times: user=0.07 sys=0.02, real=0.08 secs]
        if (currentLine.contains("[Times: ") && currentLine.contains(" secs]")) {
            return LogLineType.TIMES;
        }
        return LogLineType.OTHER;
    }

}
