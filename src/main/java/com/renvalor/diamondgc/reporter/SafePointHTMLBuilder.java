/*
 * Builds the safepoint finding from the log's SafePoint records. process() adds up the stopped
 * time and the longest time to reach a safepoint, expresses the stopped time as a percentage of
 * the JVM run, and compares it with the GC time percentage from ThroughputHTMLBuilder. Only when a
 * limit is crossed are the danger icon and the message set; otherwise the getter returns "None.".
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.SafePoint;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Safepoint pauses (-XX:+PrintGCApplicationStoppedTime, seconds): flags a run whose threads were stopped notably
 * longer than GC explains (more than EXCESS_PERCENTAGE points of the run above the GC time share) or where reaching
 * one safepoint took TIME_TO_SAFE_POINT_LIMIT seconds or more.
 */
public class SafePointHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(SafePointHTMLBuilder.class);

    public static final float EXCESS_PERCENTAGE = 5f;
    public static final double TIME_TO_SAFE_POINT_LIMIT = 1d;

    private String fireDrillIcon = "";
    private StringBuilder errorContent = new StringBuilder("None.");
    /**
     * Running totals kept in instance fields and updated by each call to process().
     */
    private double totalDuration;
    private double maxTimeToSafePoint;
    private int count;

    public void process(GCAnalysisResult result, ThroughputHTMLBuilder throughputHTMLBuilder, HttpServletRequest request) {
        try {
            List<SafePoint> safePoints = result.getGcLog().getSafePoints();
            long durationMs = GCUtil.rawJVMDuration(result.getGcLog());
            // A run length of zero or less returns early, which also avoids dividing by zero
            // below.
            if (safePoints == null || safePoints.isEmpty() || durationMs <= 0) {
                return;
            }
            for (SafePoint safePoint : safePoints) {
                count++;
                totalDuration += safePoint.getSafePointDuration();
                maxTimeToSafePoint = Math.max(maxTimeToSafePoint, safePoint.getTimeToSafePoint());
            }
            // Stopped time is in seconds and the run in ms, e.g. 12 s over 600000 ms gives 2.0%.
            float stoppedPercentage = (float) (totalDuration * 1000 * 100 / durationMs);
            // Without a throughput builder, the GC share counts as 0, so the whole stopped
            // percentage is compared with the limit.
            float gcPercentage = throughputHTMLBuilder != null ? throughputHTMLBuilder.getGCTimePercentage() : 0f;
            // The finding is skipped only when both hold, e.g. 2% stopped against 1% GC is a
            // 1-point excess, and with a longest wait of 0.2 s nothing is flagged; a single 1.5 s
            // wait would be flagged.
            if (stoppedPercentage - gcPercentage <= EXCESS_PERCENTAGE && maxTimeToSafePoint < TIME_TO_SAFE_POINT_LIMIT) {
                return;
            }
            fireDrillIcon = HTMLGCReporter.danger();
            errorContent = new StringBuilder("Our analysis tells that application threads were stopped <b>")
                    .append(DataFormatter.decimalFormat(stoppedPercentage)).append("%</b> of the time in ").append(count)
                    .append(" safepoints (total ").append(DataFormatter.prettyTime(totalDuration * 1000))
                    .append("), while GC accounts for ").append(DataFormatter.decimalFormat(gcPercentage))
                    .append("%. The longest time to reach a safepoint was ")
                    .append(DataFormatter.prettyTime(maxTimeToSafePoint * 1000)).append(".")
                    .append(HTMLGCReporter.newLine()).append(BusinessOppurtunity.SAFE_POINT.widget(request));
            s_logger.error(BusinessOppurtunity.SAFE_POINT.logMessage());
        } catch (Exception e) {
            s_logger.error("Failed to compute SafePointHTMLBuilder: " + ExceptionUtil.getDetails(e));
        }
    }

    public String fireDrillIcon() {
        return fireDrillIcon;
    }

    /**
     * Returns the builder itself, not a copy of its text.
     */
    public StringBuilder toTrimmedErrorContent() {
        return errorContent;
    }
}
