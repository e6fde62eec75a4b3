/*
 * Builds a finding that counts the GC events selected by events() and lists up to MAX_ROWS of them
 * with user, sys and real time. events(), text() and oppurtunity() are hooks;
 * SysMoreUserTimeHTMLBuilder overrides all three and reuses the same table, icon and logging.
 * process() fills the icon and content that the getters return, and both stay at their defaults
 * when no events are found.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Flags GC events whose real time exceeds user + sys time (TimeAnalyzer): the GC threads were waiting for I/O or
 * CPU. The report lists up to MAX_ROWS of them; the API asks for the text without the recommendation widget.
 */
public class ApplicationWaitingHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(ApplicationWaitingHTMLBuilder.class);

    /**
     * The sentence reports the full count while the table is capped, e.g. 8 events print "8" with
     * 5 rows.
     */
    public static final int MAX_ROWS = 5;
    public static final String TEXT = " GC event(s) took more real time than user + sys time. This indicates the GC "
            + "threads were waiting for resources: heavy I/O activity (disk swapping, logging) or a shortage of CPU.";

    private String fireDrillIcon = "";
    private String toTimeAnalysisContent = "None.";

    /**
     * Always appends the recommendation widget.
     */
    public void process(GCAnalysisResult result, ThroughputHTMLBuilder throughputHTMLBuilder, HttpServletRequest request) {
        process(result, throughputHTMLBuilder, request, true);
    }

    public void process(GCAnalysisResult result, ThroughputHTMLBuilder throughputHTMLBuilder, HttpServletRequest request,
            boolean isWidget) {
        try {
            List<GCEvent> events = events(result);
            if (events == null || events.isEmpty()) {
                return;
            }
            StringBuilder content = new StringBuilder("Our analysis tells that <b>").append(events.size()).append("</b>")
                    .append(text()).append(HTMLGCReporter.newLine())
                    .append("<table><tr><th>Timestamp</th><th>User Time (secs)</th><th>Sys Time (secs)</th><th>Real Time (secs)</th></tr>");
            // Shows the first min(MAX_ROWS, size) events in list order.
            for (GCEvent event : events.subList(0, Math.min(MAX_ROWS, events.size()))) {
                GCTime time = event.getGcTime();
                // An event with no time gets an empty Timestamp cell.
                content.append("<tr><td>").append(event.getWhen() != null ? DataFormatter.prettyTime(event.getWhen()) : "")
                        .append("</td><td>").append(time.getUserTime()).append("</td><td>").append(time.getSysTime())
                        .append("</td><td>").append(time.getRealTime()).append("</td></tr>");
            }
            content.append("</table>");
            // When false, the content ends at the table, without the widget.
            if (isWidget) {
                content.append(HTMLGCReporter.newLine()).append(oppurtunity().widget(request));
            }
            fireDrillIcon = HTMLGCReporter.warning();
            toTimeAnalysisContent = content.toString();
            s_logger.error(oppurtunity().logMessage());
        } catch (Exception e) {
            // Uses the runtime class name, so a failure in a subclass names that subclass.
            s_logger.error("Failed to compute " + getClass().getSimpleName() + ": " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Overridden to choose which events are reported.
     */
    protected List<GCEvent> events(GCAnalysisResult result) {
        return result.getRealTimeHigherThanUserAndSystem();
    }

    protected String text() {
        return TEXT;
    }

    protected BusinessOppurtunity oppurtunity() {
        return BusinessOppurtunity.APP_WAITING_FOR_RESOURCES;
    }

    public String fireDrillIcon() {
        return fireDrillIcon;
    }

    public String toTimeAnalysisContent() {
        return toTimeAnalysisContent;
    }
}
