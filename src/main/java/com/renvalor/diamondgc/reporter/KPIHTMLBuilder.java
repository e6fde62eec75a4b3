/*
 * Builds the KPI section of an HTML GC report, a throughput line and a latency table, and also
 * offers the same figures as numbers. Throughput is 100 minus the GC-time percentage held by a
 * ThroughputHTMLBuilder, so that builder's process must run first; until it does, the percentage
 * is 0 and throughput shows as n/a. Latency comes from the first source that has data: jstat
 * metrics from the GC log, then stop-the-world pause statistics, then overall GC statistics. Times
 * arrive in seconds and are multiplied by 1000 to get milliseconds. kpiContent joins the
 * throughput and latency parts under numbered badges.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.JStatMetrics;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KPIHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(KPIHTMLBuilder.class);

    /**
     * Tooltip icon markup: each *_DESC constant holds its explanation in the title attribute and
     * is appended after a label in kpiContent or computeLatency.
     */
    public static final String THROUGHPUT_DESC = "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" " +
            "data-placement=\"bottom\" title=\"Percentage of time spent in processing real transactions vs time spent in GC activity. Higher percentage is a good indication that GC overhead is low. One should aim for high throughput.\"></i>";

    public static final String AVG_GC_DESC = "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" " +
            "data-placement=\"bottom\" title=\"This is the average amount of time taken by one single Garbage collection event to run.\"></i>";

    public static final String MAX_GC_DESC = "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" " +
            "data-placement=\"bottom\" title=\"This is the maximum amount of time taken by one single Garbage collection event to run.\"></i>";

    public static final String STW_AVG_GC_DESC = "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" " +
            "data-placement=\"bottom\" title=\"This is the average amount of time taken by one Stop the World GC.\"></i>";

    public static final String STW_MAX_GC_DESC = "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" " +
            "data-placement=\"bottom\" title=\"This is the maximum amount of time taken by one Stop the World GC to run.\"></i>";

    /**
     * PREFIX_TEXT and SUFFIX_TEXT wrap the item numbers 1 and 2 as badges in kpiContent.
     */
    public static final String PREFIX_TEXT = "<span class=\"badge\" style=\"background-color:#000;\">";

    public static final String SUFFIX_TEXT = "</span>";


    /**
     * Numeric form of calculateThroughput, rounded to three decimal places, for example a GC share
     * of 2.5 gives 97.5; it returns null instead of n/a.
     */
    public static Float calculateThroughputFloat(ThroughputHTMLBuilder throughputHTMLBuilder) {
        try {
            // The negated test also catches NaN, and it catches the default 0 left when process
            // never computed a share.
            if (!(throughputHTMLBuilder.getGCTimePercentage() > 0)) {
                return null;
            }
            return DataFormatter.decimalFormat(100 - throughputHTMLBuilder.getGCTimePercentage(), 3);
        } catch (Exception e) {
            s_logger.error("Failed to calculate throughput: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * String form for the report: the same rule as calculateThroughputFloat with a percent sign
     * added, and n/a on a missing share or any failure.
     */
    public static String calculateThroughput(ThroughputHTMLBuilder throughputHTMLBuilder) {
        try {
            if (!(throughputHTMLBuilder.getGCTimePercentage() > 0)) {
                return "n/a";
            }
            float throughputPercentageFloat = DataFormatter.decimalFormat(100 - throughputHTMLBuilder.getGCTimePercentage(), 3);

            if (throughputPercentageFloat == 100) { // rounding this to 4 decimal points, just so that this does not show 100%
                throughputPercentageFloat = DataFormatter.decimalFormat(100 - throughputHTMLBuilder.getGCTimePercentage(), 4);
            }
            return throughputPercentageFloat + "%";
        } catch (Exception e) {
            s_logger.error("Failed to calculate throughput: " + ExceptionUtil.getDetails(e));
            return "n/a";
        }
    }


    /**
     * Average GC time in milliseconds, or null when no source has events. Jstat metrics win
     * whenever present: total GC time divided by total GC count, so 2 s over 40 collections gives
     * 0.05 s, returned as 50.
     */
    public static Float computeAvgLatency(GCAnalysisResult gcAnalysisResult) {

        GCStats gcStats = gcAnalysisResult.getJVMHeapStats().getGCStats();
        JStatMetrics jstatMetrics = null;
        if (gcAnalysisResult.getGcLog() != null && gcAnalysisResult.getGcLog().getJstatMetrics() != null) {
            jstatMetrics = gcAnalysisResult.getGcLog().getJstatMetrics();
        }

        if (jstatMetrics != null) {
            float avgGCTime = jstatMetrics.computeTotalGCTime() / jstatMetrics.computeTotalGCCount();
            return avgGCTime * 1000;
        }

        // Without jstat metrics, pause statistics with at least one pause are preferred over the
        // all-GC average.
        if(gcStats.getPauseGCTimeStats() != null && gcStats.getPauseGCTimeStats().getCount() > 0) {
           return gcStats.getPauseGCTimeStats().getAvgTime() * 1000;
        }
        else if (gcStats.getGcCount() > 0) {
            return gcStats.getGcAvgTime() * 1000;

        }

        return null;

    }

    /**
     * Maximum GC time in milliseconds, from pause statistics first and all-GC statistics second;
     * jstat metrics are not read here, so its source can differ from computeAvgLatency.
     */
    public static Float computeMaxLatency(GCAnalysisResult gcAnalysisResult) {

        GCStats gcStats = gcAnalysisResult.getJVMHeapStats().getGCStats();

        if(gcStats.getPauseGCTimeStats() != null && gcStats.getPauseGCTimeStats().getCount() > 0) {
            return gcStats.getPauseGCTimeStats().getMaxTime() * 1000;
        }
        else if (gcStats.getGcCount() > 0) {
            return gcStats.getGCMaxTime() * 1000;

        }
        return null;
    }


    /**
     * Renders a two-row table of average and maximum, using the same source order as
     * computeAvgLatency and formatting milliseconds with DataFormatter.prettyTime. In the jstat
     * branch only the average comes from jstat, while the maximum row reads gcStats.
     */
    public static String computeLatency(GCStats gcStats, GCAnalysisResult gcAnalysisResult){

        StringBuilder s = new StringBuilder();

        // A missing GC log leaves jstatMetrics null, so the pause or overall GC stats are used.
        JStatMetrics jstatMetrics = gcAnalysisResult.getGcLog() != null ? gcAnalysisResult.getGcLog().getJstatMetrics() : null;

        if(jstatMetrics != null) {

            float  avgGCTime =  jstatMetrics.computeTotalGCTime() / jstatMetrics.computeTotalGCCount();

            s.append("<table id='customers' class='table table-bordered table-striped'>")
                    .append("<tr><th>Avg GC Time "+AVG_GC_DESC+"</th><td><b>" + DataFormatter.prettyTime(avgGCTime * 1000) + "</b></td></tr>")
                    .append("<tr><th>Max GC Time "+MAX_GC_DESC+"</th><td><b>" + DataFormatter.prettyTime(gcStats.getGCMaxTime() * 1000) + "</b></td></tr>")
                    .append("</table>");

        }
        else if(gcStats.getPauseGCTimeStats() != null && gcStats.getPauseGCTimeStats().getCount() > 0) {

            s.append("<table id='customers' class='table table-bordered table-striped'>")
                    .append("<tr><th>Avg Pause GC Time "+STW_AVG_GC_DESC+"</th><td><b>" + DataFormatter.prettyTime(gcStats.getPauseGCTimeStats().getAvgTime() * 1000) + "</b></td></tr>")
                    .append("<tr><th>Max Pause GC Time "+STW_MAX_GC_DESC+"</th><td><b>" + DataFormatter.prettyTime(gcStats.getPauseGCTimeStats().getMaxTime() * 1000) + "</b></td></tr>")
                    .append("</table>");
        }
        else if(gcStats.getGcCount() > 0) {
            s.append("<table id='customers' class='table table-bordered table-striped'>")
                    .append("<tr><th>Avg GC Time "+AVG_GC_DESC+"</th><td><b>" + DataFormatter.prettyTime(gcStats.getGcAvgTime() * 1000) + "</b></td></tr>")
                    .append("<tr><th>Max GC Time "+MAX_GC_DESC+"</th><td><b>" + DataFormatter.prettyTime(gcStats.getGCMaxTime() * 1000) + "</b></td></tr>")
                    .append("</table>");
        }
        else{
            // No source has data, so the plain text n/a takes the place of the table.
            s.append("n/a");
        }
        return s.toString();

    }

    /**
     * Any exception while assembling the block, such as one from a null jvmHeapStats, returns n/a
     * for the whole block instead of a partial one.
     */
    public static String kpiContent(GCAnalysisResult gcAnalysisResult, JVMHeapStats jvmHeapStats, ThroughputHTMLBuilder throughputHTMLBuilder){

        StringBuilder html = new StringBuilder();
        try {
            GCStats gcStats = jvmHeapStats.getGCStats();
            // calculateThroughput catches its own errors and returns n/a, so only failures in the
            // stats or latency parts reach the catch below.
            html.append(PREFIX_TEXT+"1"+SUFFIX_TEXT)
                    .append("<b> Throughput " +THROUGHPUT_DESC + " : "+ calculateThroughput(throughputHTMLBuilder) +"</b>")
                    .append("<br/><br/>")
                    .append(PREFIX_TEXT+"2"+SUFFIX_TEXT)
                    .append("<b> Latency: </b><br/>")
                    .append(computeLatency(gcStats, gcAnalysisResult))
                    .append("<br/>");


        }catch (Exception ex){
            s_logger.error("Failed to build kpiContent: " + ExceptionUtil.getDetails(ex));
            return "n/a";
        }

        return html.toString();
    }


}
