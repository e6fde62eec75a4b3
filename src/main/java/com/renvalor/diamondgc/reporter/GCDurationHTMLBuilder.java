/*
 * Builds the pause-duration part of a GC report: a table of GC counts per duration bucket, chart
 * data in object-literal or comma-separated form, and a long-pause warning. process reads the
 * duration groups and long pauses from the heap statistics and fills the instance fields, which
 * the accessors then return. If process has not run, or returns early because there are no groups,
 * the accessors return the defaults: an empty summary and None. for both long-pause texts. The
 * static helpers take their inputs directly and need no instance.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.analyzer.LongPauseAnalyzer;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCDurationGroup;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.entity.GCThreshold;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.util.YCUtil;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCDurationHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(GCDurationHTMLBuilder.class);

    /**
     * isGCDurationSummaryPresent relies on summaryContent staying empty when process builds
     * nothing.
     */
    private String summaryContent = "", longPauseContent = "None.", textLongPauseContent = "None.";
    private String longPauseIcon = "";
    int gcsMoreThanThreshold;

    public boolean isGCDurationSummaryPresent() { return StringUtil.isValid(summaryContent); }

    /**
     * Gives a suffix for the count column header: " phases" for ZGC or Shenandoah logs, otherwise
     * empty, also when reading the log throws.
     */
    public static String isGCPhases(GCAnalysisResult result) {
        try {
            if (result.getGcLog().isZGCLog() || result.getGcLog().isShenandoahGCLog())
                return " phases";
        }
        catch (Exception ignore){}
        return "";
    }

    /**
     * Returns 0 for a missing or empty list and also when the lookup throws, so callers cannot
     * tell these cases apart.
     */
    public static int GCDurationGroupCount(JVMHeapStats heapStats) {
        try {
            List<GCDurationGroup> gcDurationGroups = heapStats.getGCStats().getGcDurationGroups();
            if (gcDurationGroups==null || gcDurationGroups.size()==0) return 0;
            return gcDurationGroups.size();
        } catch (Exception e) {
            s_logger.error("toGCDurationGroupCount computation failed: " + ExceptionUtil.getDetails(e));
        }
        return 0;
    }

    public static String toGCDurationSummaryJSON(JVMHeapStats heapStats, TimeUnitType tu) {
        try {
            return toGCDurationSummaryJSON(heapStats.getGCStats().getGcDurationGroups(), tu, true);
        } catch (Exception ignore){}
        return "";
    }

    /**
     * The first pass sums all counts into total; the second turns each count into a percentage of
     * it and a label of normalized start and end with the unit appended. For counts 3 and 1, total
     * is 4 and the shares are 75 and 25 before DataFormatter.decimalFormat. With isJson true each
     * group becomes an object literal; otherwise each adds a percentage,label pair, and both forms
     * leave a trailing comma. Any exception yields an empty string.
     */
    public static String toGCDurationSummaryJSON(List<GCDurationGroup> gcDurationGroups, TimeUnitType tu, boolean isJson) {
        try {
            if (gcDurationGroups==null || gcDurationGroups.size()==0)
                return "";
            StringBuilder builder = new StringBuilder();

            long total = 0;

            Iterator<GCDurationGroup> it = gcDurationGroups.iterator();
            while(it.hasNext()) {
                GCDurationGroup group = it.next();
                total += group.getCount();
            }

            it = gcDurationGroups.iterator();
            while(it.hasNext()) {
                GCDurationGroup group = it.next();

                // If every count is zero, total is zero and this float division yields NaN instead
                // of throwing.
                float percentage = DataFormatter.decimalFormat((float) group.getCount() * 100 / total);
                float start = TimeUnitType.normalize(group.getStart(), tu);
                float end = TimeUnitType.normalize(group.getEnd(), tu);
                String label = (DataFormatter.decimalFormatAsString(start) + " - " + DataFormatter.decimalFormatAsString(end)) + tu;

                if (isJson == true)
                    builder.append("{").append("y: " + percentage + ", ")
                            .append("indexLabel: \"" + percentage + "%\",")
                            .append("label: \"" + label + "\"").append("},");
                else
                    builder.append(percentage + "," + label.replace(",", "") + ",");
            }
            return builder.toString();
        } catch (Exception e) {}
        return "";
    }

    /**
     * The list must be non-empty, since the first group is read unguarded; process checks for an
     * empty list before calling. The first group's width, end minus start normalized to tu, is the
     * duration input's placeholder. The header also holds a ms/sec selector preset from tu, a
     * button calling the page's getGCTimeDuration, and a hidden spinner row.
     */
    public static String buildGCDurationSummary(GCAnalysisResult result, List<GCDurationGroup> gcDurationGroups, TimeUnitType tu) {
        if (gcDurationGroups==null)
            return "";

        GCDurationGroup firstGroup = gcDurationGroups.get(0);
        float interval = firstGroup.getEnd() - firstGroup.getStart();

        String gcTile =  DataFormatter.decimalFormatAsString(TimeUnitType.normalize(interval, tu));
        StringBuilder builder = new StringBuilder()
           .append("<table id='customers'>")
           .append("<tr>")
           .append("<th style='text-align: center'><b>Duration ("+tu+")</b>")
           .append("<div class='gc_compute'>")
           .append("<input class='form-control' type='number' style='text-align: center' name='duration' onKeyPress=\"return numberValidation(event, this.value);\" id='duration' placeholder='"+ gcTile +"'>")
           .append("<select class='form-control' name='timeUnit' id='timeUnits'>")
           .append("<option " + (tu == TimeUnitType.MILLISECOND ? "selected" : "")+ ">ms</option>")
           .append("<option " + (tu == TimeUnitType.SECOND ? "selected" : "")+ ">sec</option>")
           .append("</select>")
           .append("<button type='button' id='loads' class='btn btn-danger' onclick='getGCTimeDuration();' style='padding: 0px 3px;'>Change</button>").append("</div>")
           .append("</th>")
           .append("<th><b>No. of GCs " + isGCPhases(result) + "</b></th>")
           .append("<th><b>Percentage</b></th>")
           .append("</tr>")
           .append("<tr id=\"rolling\" style=\"display: none; background-color: #FAFAFA\">").append("<td colspan=\"3\" align=\"center\"><i class=\"fa fa-spinner fa-pulse fa-3x fa-fw\" style=\"color: #3bc3ff;\"></i></br><span style=\"color:#1a1a1a;\">Loading...</span></td>").append("</tr>");

        Iterator<GCDurationGroup> it = gcDurationGroups.iterator();
        int totalGCCount = 0;
       // Counts are totalled first so each row can show its share; 3 of 4 GCs gives 75, formatted
       // to two decimals by DataFormatter.
       while(it.hasNext()) {
           GCDurationGroup group = it.next();
           totalGCCount += group.getCount();
       }
        it = gcDurationGroups.iterator();
        while(it.hasNext()) {
            GCDurationGroup group = it.next();

            float start = TimeUnitType.normalize(group.getStart(), tu);
            float end = TimeUnitType.normalize(group.getEnd(), tu);

            builder.append("<tr>")
               .append("<td align=\"center\">"+  (DataFormatter.decimalFormatAsString(start) + " - " + DataFormatter.decimalFormatAsString(end))+ "</td>")
               .append("<td align=\"center\">" + group.getCount() + "</td>")
               .append("<td align=\"center\">" + DataFormatter.decimalFormat((float)group.getCount()/totalGCCount*100, 2) +"% </td>")
               .append("</tr>");
        }
        builder.append("</table>");
        return builder.toString();
    }

    public static String LONG_PAUSE_MSG_2_1 = " GC events took more than ";
    public static String LONG_PAUSE_MSG_2_2 =" seconds.</b> Long running GCs are unfavourable for application's performance.";
    /**
     * Joins the message parts around the limit that getPauseTimeLimit returns for all-null
     * arguments, computed once when the class initializes.
     */
    public static String LONG_PAUSE_MSG_2 = LONG_PAUSE_MSG_2_1+ LongPauseAnalyzer.getPauseTimeLimit(null, null, null) +LONG_PAUSE_MSG_2_2;
    public static final String LONG_PAUSE_MSG_1 ="Our analysis tells that your application is suffering from long running GC events. <b>";

    /**
     * The bold tag opened at the end of LONG_PAUSE_MSG_1 is closed in LONG_PAUSE_MSG_2_2; in
     * between go the event count and the limit for this log, threshold and application name.
     */
    public static String textContent(GCLog gcLog, List<GCEvent> longPauseEvents, GCThreshold threshold, String appName) {
        String longPauseLimit = String.valueOf(LongPauseAnalyzer.getPauseTimeLimit(gcLog, threshold,appName));
        return LONG_PAUSE_MSG_1+longPauseEvents.size()+LONG_PAUSE_MSG_2_1+longPauseLimit+LONG_PAUSE_MSG_2_2;
    }

    public void process(GCAnalysisResult result, HttpServletRequest request) {
        // Uses no threshold and the time unit chosen by WebJSONBuilder.durationTimeUnit.
        process(result, null, WebJSONBuilder.durationTimeUnit(result),request);
    }

    public void process(GCAnalysisResult result,  GCThreshold threshold, TimeUnitType tu, HttpServletRequest request) {

        try {
            GCLog gcLog = result.getGcLog();
            JVMHeapStats heapStats = result.getJVMHeapStats();
            // With no groups the method returns at once and every field keeps its default.
            if (heapStats.getGCStats().getGcDurationGroups().size()==0) return;


            summaryContent = buildGCDurationSummary(result,heapStats.getGCStats().getGcDurationGroups(),tu);

            List<GCEvent> longPauseEvents = heapStats.getGCStats().getLongPauses();

            // Only a non-empty long-pause list replaces the None. defaults; the HTML form adds a
            // line break and the widget after the plain text.
            if (longPauseEvents != null && longPauseEvents.size()>0) {
                s_logger.error(BusinessOppurtunity.LONG_PAUSE.logMessage());
                longPauseIcon = HTMLGCReporter.danger();
                textLongPauseContent = textContent(gcLog, longPauseEvents, threshold, YCUtil.appName(request));
                longPauseContent = "" + textLongPauseContent + ""+ HTMLGCReporter.newLine() + BusinessOppurtunity.LONG_PAUSE.widget(request);
            }
        } catch (Exception e) {
            // A failure part way leaves any field already assigned, such as summaryContent, in
            // place.
            s_logger.error("toGCDurationSummary computation failed: "+ ExceptionUtil.getDetails(e));
        }
    }

    public String toGCDurationSummary() {
        return summaryContent;
    }
    public String toLongPauseIcon() { return longPauseIcon; }
    public String toLongPauseContent() { return longPauseContent; }
    public String getTextLongPauseContent() { return textLongPauseContent; }
}
