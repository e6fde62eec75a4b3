/*
 * Computes the share of the JVM run spent in garbage collection and, when that share reaches a
 * configured limit, sets a danger icon, a severity and advice text for the report. process stores
 * the share in gcTimePercentage, which KPIHTMLBuilder reads to derive throughput, so process must
 * be called before it. The share is stored even for runs shorter than five minutes, and only the
 * flagging is skipped for them. Runs that are not flagged keep an empty icon, a null severity and
 * the text None.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.JStatMetrics;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.util.YCUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThroughputHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(ThroughputHTMLBuilder.class);
    private String fireDrillIcon = "";
    private Severity severity;
    private String toThroughputContent = "None.";
    /**
     * Percentage of run time spent in GC; it stays 0 when process returns before computing it.
     */
    private float gcTimePercentage;

    public static int MEASUREMENT_DURATION_THRESHOLD_MS = 5 * 60 * 1000; //5 min.
    public static final String THROUGHPUT_TEXT_PREFIX = "Our analysis tells that your application is spending " +
                    "too much time on GC. <b>";
    public static final String THROUGHPUT_TEXT_SUFFIX = "% </b> of time is spent on GC. Too much GC activity " +
                    "degrades response time + consumes CPU. It's ideal to keep GC time under <b>";

    public static final String DUMMY = "______________" + HTMLGCReporter.newLine();

    public void process(GCAnalysisResult gcAnalysisResult, HttpServletRequest request) {

        try {

            long durationMs = GCUtil.rawJVMDuration(gcAnalysisResult.getGcLog());

            // A zero duration would make the percentage a division by zero, so nothing is
            // computed.
            if (durationMs == 0) {
                return;
            }

            if (gcAnalysisResult.getJVMHeapStats() == null ||
                    gcAnalysisResult.getJVMHeapStats().getGCStats() == null) {
                return;
            }

            // Total GC time in ms, preferring jstat metrics, then pause stats, then cumulative GC time
            double gcTime = 0;
            GCStats gcStats = gcAnalysisResult.getJVMHeapStats().getGCStats();


            JStatMetrics jstatMetrics = gcAnalysisResult.getGcLog().getJstatMetrics();

            // Each source reports seconds, converted to milliseconds to match durationMs.
            if(jstatMetrics != null && jstatMetrics.computeTotalGCTime() > 0){
                gcTime = jstatMetrics.computeTotalGCTime() * 1000;
            } else if(gcStats.getPauseGCTimeStats() != null && gcStats.getPauseGCTimeStats().getCount() > 0) {
                gcTime = gcStats.getPauseGCTimeStats().getTotalTime() * 1000;
            }
            else{
                gcTime = gcStats.getGcCumulativeTime() * 1000;
            }

            // For example, 30,000 ms of GC in a 600,000 ms run gives 5.0.
            gcTimePercentage = 100 * ((float) gcTime / (float) durationMs);

            // Skip flagging when the measured duration is too short.
            // min data capture is 5 minutes
            if (durationMs < MEASUREMENT_DURATION_THRESHOLD_MS) {
                return;
            }


            // Turns the per-application throughput target into a GC-time limit: a target of 95
            // allows 5 percent, and a share of exactly 5 is flagged.
            float thresholdGCThroughput = 100 - Threshold.GC_THROUGHPUT_PERCENTAGE.value(YCUtil.appName(request));

            if (gcTimePercentage < thresholdGCThroughput) {
                return;
            }

            if (gcTimePercentage >= thresholdGCThroughput) {
                fireDrillIcon = HTMLGCReporter.danger();
                severity = Severity.DANGER;
            }

            // The message shows the measured share, the allowed limit and the business-opportunity
            // widget built for this request.
            toThroughputContent = new StringBuilder(THROUGHPUT_TEXT_PREFIX)
                    .append(DataFormatter.decimalFormat(gcTimePercentage))
                    .append(THROUGHPUT_TEXT_SUFFIX)
                    .append(thresholdGCThroughput)
                    .append("%</b>.")
                    .append(HTMLGCReporter.newLine())
                    .append(BusinessOppurtunity.POOR_THROUGHPUT.widget(request))
                    .toString();
            s_logger.error(BusinessOppurtunity.POOR_THROUGHPUT.logMessage());
        } catch (Exception ex) {
            s_logger.error("Failed to compute throughput: " + ExceptionUtil.getDetails(ex));
        }
    }

    public String fireDrillIcon() {
        return fireDrillIcon;
    }

    public String toThroughputContent(){
        return toThroughputContent;
    }


    public float getGCTimePercentage() {
        return gcTimePercentage;
    }

    /**
     * Lets a caller set the share directly, and KPIHTMLBuilder then uses it in place of one
     * computed by process.
     */
    public void setGcTimePercentage(float percentage) {
        this.gcTimePercentage = percentage;
    }


    public Severity getSeverity() {
        return severity;
    }

    protected void setSeverity(Severity severity) {
        this.severity = severity;
    }


}
