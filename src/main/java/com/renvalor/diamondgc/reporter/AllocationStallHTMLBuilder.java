/*
 * Builds the allocation-stall finding for the report. process() reads the stall list from the log
 * and, when it is present, the stall time statistics, then fills the icon and text that the two
 * getters return. Until process() finds stalls, the getters return an empty icon and "None.".
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Flags ZGC allocation stalls: application threads paused because the GC could not keep up. */
public class AllocationStallHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(AllocationStallHTMLBuilder.class);

    private String fireDrillIcon = "";
    private String trimmedContent = "None.";

    public void process(GCAnalysisResult result) {
        try {
            // A null or empty stall list keeps both defaults, so no finding is shown.
            if (result.getGcLog().getAllocationStalls() == null || result.getGcLog().getAllocationStalls().isEmpty()) {
                return;
            }
            GCTimeStats stats = result.getJVMHeapStats().getAllocationStallStats();
            StringBuilder content = new StringBuilder("Our analysis tells that application threads were stalled <b>")
                    .append(result.getGcLog().getAllocationStalls().size()).append("</b> time(s) to keep up with GC");
            // Statistics may be missing even when stalls were logged; then only the count is
            // printed.
            if (stats != null) {
                content.append(" (total ").append(DataFormatter.prettyTime(stats.getTotalTime() * 1000)).append(", max ")
                        .append(DataFormatter.prettyTime(stats.getMaxTime() * 1000)).append(")");
            }
            content.append(". Consider increasing the heap size or -XX:ConcGCThreads.");
            fireDrillIcon = HTMLGCReporter.danger();
            trimmedContent = content.toString();
            s_logger.error(BusinessOppurtunity.ALLOCATION_STALL.logMessage());
        } catch (Exception e) {
            // A failure, such as null heap stats, happens before the fields are set, so the
            // defaults remain.
            s_logger.error("Failed to compute AllocationStallHTMLBuilder: " + ExceptionUtil.getDetails(e));
        }
    }

    public String fireDrillIcon() {
        return fireDrillIcon;
    }

    public String getTrimmedContent() {
        return trimmedContent;
    }
}
