/*
 * Builds the evacuation-failure finding from the log's failure counts. When the EVACUATION_FAILURE
 * count is positive, process() sets the warning icon and a sentence that starts with the count;
 * otherwise the getters keep the empty icon and "None.".
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCCauseData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Flags G1 evacuation failures (to-space exhausted) counted among the GC causes. */
public class EvacuationFailureIntelligence {
    private static final Logger s_logger = LogManager.getLogger(EvacuationFailureIntelligence.class);

    public static final String TEXT_SUFFIX = " time(s) G1 could not find free regions to copy live objects to (evacuation "
            + "failure). Such GCs take much longer; consider increasing the heap size, -XX:G1ReservePercent or "
            + "-XX:ConcGCThreads, or starting the marking cycle earlier with a lower -XX:InitiatingHeapOccupancyPercent.";

    private String fireDrillIcon = "";
    private String toContent = "None.";

    public void process(GCAnalysisResult result) {
        try {
            // Looks up the count stored for this cause; a null failure map throws and is caught
            // below.
            GCCauseData data = result.getGcLog().getFailuresCount().get(GCCauseType.EVACUATION_FAILURE);
            // Null data, a null count and zero all mean no finding.
            if (data == null || data.getCount() == null || data.getCount() == 0) {
                return;
            }
            fireDrillIcon = HTMLGCReporter.warning();
            // E.g. a count of 3 reads "Our analysis tells that 3 time(s) G1 could not find …".
            toContent = "Our analysis tells that " + data.getCount() + TEXT_SUFFIX;
            s_logger.error(BusinessOppurtunity.EVACUATION_GC_THRESHOLD.logMessage());
        } catch (Exception e) {
            s_logger.error("Failed to compute EvacuationFailureIntelligence: " + ExceptionUtil.getDetails(e));
        }
    }

    public String fireDrillIcon() {
        return fireDrillIcon;
    }

    public String toContent() {
        return toContent;
    }
}
