/*
 * Builds the consecutive Full GC finding from the result's ConsecutiveFullGCStats. Each run
 * becomes one line with its length and start time, a note is added if the problem lasts to the end
 * of the log, and the recommendation widget closes the text. process() sets the danger icon and
 * content that the getters return, or keeps the defaults when there are no runs.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.ConsecutiveFullGCStats;
import com.renvalor.diamondgc.entity.ConsecutiveGCEvent;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Flags runs of back-to-back full GCs found by ConsecutiveFullGCAnalyzer. */
public class ConsecutiveFullGCHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(ConsecutiveFullGCHTMLBuilder.class);

    public static final String TEXT = "Our analysis tells that Full GCs are consecutively running in your application. "
            + "It might cause intermittent OutOfMemoryErrors or degradation in response time or high CPU consumption or "
            + "even make application unresponsive.";

    private String fireDrillIcon = "";
    private String toContent = "None.";

    public void process(GCAnalysisResult result, HttpServletRequest request) {
        try {
            ConsecutiveFullGCStats stats = result.getConsecutiveFullGCStats();
            // Missing stats, a null run list or an empty run list all leave the defaults.
            if (stats == null || stats.getConsecutiveGCEvents() == null || stats.getConsecutiveGCEvents().isEmpty()) {
                return;
            }
            StringBuilder content = new StringBuilder(TEXT).append(HTMLGCReporter.newLine());
            for (ConsecutiveGCEvent run : stats.getConsecutiveGCEvents()) {
                // E.g. a run of 4 starting at a known time prints "4 consecutive Full GCs starting
                // at" followed by its formatted time.
                content.append(run.getConsecutiveOccuranceCount()).append(" consecutive Full GCs");
                // The start phrase is left out when the start event or its time is missing.
                if (run.getStartEvent() != null && run.getStartEvent().getWhen() != null) {
                    content.append(" starting at ").append(DataFormatter.prettyTime(run.getStartEvent().getWhen()));
                }
                content.append(HTMLGCReporter.newLine());
            }
            // Boolean.TRUE.equals treats a null flag as false.
            if (Boolean.TRUE.equals(stats.isProblemAtEnd())) {
                content.append("The problem is still going on at the end of the log.").append(HTMLGCReporter.newLine());
            }
            content.append(BusinessOppurtunity.CONSECUTIVE_FULL_GC.widget(request));
            fireDrillIcon = HTMLGCReporter.danger();
            toContent = content.toString();
            s_logger.error(BusinessOppurtunity.CONSECUTIVE_FULL_GC.logMessage());
        } catch (Exception e) {
            // An exception before the fields are assigned leaves the defaults in place.
            s_logger.error("Failed to compute ConsecutiveFullGCHTMLBuilder: " + ExceptionUtil.getDetails(e));
        }
    }

    public String fireDrillIcon() {
        return fireDrillIcon;
    }

    public String toContent() {
        return toContent;
    }
}
