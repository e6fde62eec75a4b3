/*
 * Decides whether collections triggered by the metadata threshold are frequent enough to flag, and
 * holds the warning icon and advice text for the report. process must run before fireDrillIcon and
 * toContent are read; until then, or after any early exit, they keep an empty icon and the text
 * None. A run is flagged only when the log covers at least 30 minutes and more than 5 percent of
 * GCs had this cause.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCCauseData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetadataThresholdHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(MetadataThresholdHTMLBuilder.class);
    private String fireDrillIcon = "";
    private String toContent = "None.";
    private Long metaDataGCcount = 0L;
    /**
     * Percentage limit checked with greater-than: 6 such GCs out of 100 (6%) are flagged, while 5
     * out of 100 (5%) are not.
     */
    private static int METADATA_GC_THRESHOLD = 5;


    /**
     * Compared directly against the value of rawJVMDuration, so both must use the same unit
     * (milliseconds).
     */
    public static int MEASUREMENT_DURATION_THRESHOLD_MS = 30 * 60 * 1000; //30 min.

    public static final String METADATA_GC_TEXT_PREFIX = "Our analysis tells that GCs are triggered because Metadata " +
            "occupancy is reaching it's limits quite often. ";
    public static final String METADATA_GC_TEXT_SUFFIX  = " GCs were triggered because of this reason. You can consider " +
            "increasing the metaspace size so that this GC activity can be minimzed.";


    public void process(GCAnalysisResult gcAnalysisResult) {
        try {
            long durationMs = GCUtil.rawJVMDuration(gcAnalysisResult.getGcLog());
            if (durationMs == 0) {
                return;
            }

            // Skip flagging when the measured duration is too short.
            // min data capture is 30 minutes
            if (durationMs < MEASUREMENT_DURATION_THRESHOLD_MS) {
                return;
            }

            int gcCount = gcAnalysisResult.getJVMHeapStats().getGCStats().getGcCount();

            // The failures map is keyed by GC cause; a missing entry means no metadata-triggered
            // GC was recorded.
            GCCauseData metaDataGCReasonCount = gcAnalysisResult.getGcLog().getFailuresCount().get(GCCauseType.METADATA_GC_THRESHOLD);

            if (metaDataGCReasonCount == null) {
                return;
            }

            metaDataGCcount = metaDataGCReasonCount.getCount();

            if (metaDataGCcount == null || metaDataGCcount == 0) {
                return;
            }

            float metaDataGCPercentage = 100 * ((float) metaDataGCcount / gcCount);
            if (metaDataGCPercentage <= METADATA_GC_THRESHOLD) {
                return;
            }

            fireDrillIcon = HTMLGCReporter.warning();

            // The count goes in as a whole number between the fixed prefix and suffix sentences.
            toContent = METADATA_GC_TEXT_PREFIX + metaDataGCcount + "" + METADATA_GC_TEXT_SUFFIX;

            s_logger.error(BusinessOppurtunity.FREQUENT_METADATA_GC_THRESHOLD.logMessage());
        } catch (Exception ex) {
            // A failure keeps whatever icon and text had been assigned before the exception.
            s_logger.error("Failed to compute MetadataThresholdHTMLBuilder: " + ExceptionUtil.getDetails(ex));
        }
    }

    public String fireDrillIcon() {
        return fireDrillIcon;
    }

    public String toContent() {
        return toContent;
    }

}
