/*
 * Turns the tenuring data parsed from a GC log into report pieces: an HTML table of per-age
 * survival figures, a formatted desired survivor size, a y-axis unit and two chart point series.
 * toTenuringSummaryYAxisScale picks a unit from the survivor size, and the JSON builders convert
 * each point into the unit they are given, so the same scale should be passed to both to keep axis
 * and values consistent. Missing data yields MARKER instead of output. Errors in the table and
 * size methods are logged, while an error on a single chart point only drops that point.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.CumulativeAgeData;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.TenuringData;
import com.renvalor.diamondgc.util.JustMaskDataFormatter;
import com.renvalor.util.ExceptionUtil;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TenuringSummaryHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(TenuringSummaryHTMLBuilder.class);
    /**
     * Returned for every no-data or failure case in the String methods, and appended after each y
     * value in the chart points.
     */
    public static final String MARKER = "";

    /**
     * Writes one table row per age key, in the map's own iteration order, with the survival count,
     * average size and average cumulative 'To' size as CumulativeAgeData returns them. A null or
     * empty age map returns MARKER rather than a header-only table.
     */
    public static String toAgeData(GCLog gcLog) {
        try {
            if (gcLog.getTenuringSummaryData() == null) {
                return MARKER;
            }

            if(gcLog.getTenuringSummaryData().getCumulativeAgeDatas() == null ||
                    gcLog.getTenuringSummaryData().getCumulativeAgeDatas().size() == 0){
                return MARKER;
            }

            StringBuilder builder = new StringBuilder();
            builder.append("<table id=\"customers\" class=\"table table-bordered table-striped\">")
                    .append("<tr>")
                    .append("<th><b>Age</b></th>")
                    .append("<th><b>Survival Count</b></th>")
                    .append("<th><b>Average size (kb)</b></th>")
                    .append("<th><b>Average Total 'To' size (kb)</b></th>")
                    .append("</tr>");

            Map<Integer, CumulativeAgeData> ageDatas = gcLog.getTenuringSummaryData().getCumulativeAgeDatas();

            for (Integer ageInt : ageDatas.keySet()) {
                CumulativeAgeData ageData = ageDatas.get(ageInt);

                builder.append("<tr>")
                        .append("<td> age " + ageInt + " </td>")
                        .append("<td> " + ageData.getCollectionCount() + " </td>")
                        .append("<td> " + ageData.getAvgSizeInKb() + " </td>")
                        .append("<td> " + ageData.getAvgCumulativeToSizeInKb() + " </td>")
                        .append("</tr>");
            }

            builder.append("</table>");
            return builder.toString();
        } catch (Exception ex) {
            s_logger.error("toAgeData computation failed: " + ExceptionUtil.getDetails(ex));
        }
        return MARKER;
    }


    /**
     * Converts the survivor size into the unit BytesFormatter prefers for it and appends that unit
     * in bold. The same unit choice drives toTenuringSummaryYAxisScale, so the text and the chart
     * axis agree.
     */
    public static String toDesiredSurvivorSize(GCLog gcLog) {
        try {
            if (gcLog.getTenuringSummaryData() == null) {
                return MARKER;
            }

            Float survivorSize = gcLog.getTenuringSummaryData().getSurvivorSize();

            BytesFormatter.Format preferredFormat = BytesFormatter.preferedFormat(survivorSize);
            return String.valueOf(DataFormatter.decimalFormat(BytesFormatter.convertTo(survivorSize, preferredFormat)))
                    + " <b>" + preferredFormat + "</b>";
        } catch (Exception ex) {
            s_logger.error("toDesiredSurvivorSize computation failed: " + ExceptionUtil.getDetails(ex));
        }
        return MARKER;

    }

    /**
     * Falls back to kb both when no tenuring summary exists and when the lookup throws.
     */
    public static BytesFormatter.Format toTenuringSummaryYAxisScale(GCLog gcLog) {
        try {
            if (gcLog.getTenuringSummaryData() == null) {
                return BytesFormatter.Format.kb;
            }
            return BytesFormatter.preferedFormat(gcLog.getTenuringSummaryData().getSurvivorSize());
        } catch (Exception ex) {
            s_logger.error("Failed to get toHeapSizeYAxisScale: " + gcLog + ", because: " + ExceptionUtil.getDetails(ex));
        }
        return BytesFormatter.Format.kb;
    }


    /**
     * Emits chart points as "{ x: n, y: v }," objects, each ending in a comma, including the last.
     * x is a running count of emitted points rather than a timestamp, so it stays 1, 2, 3 with no
     * gaps even after records are skipped. Records that are null or lack a desired survivor size
     * are skipped before maskEvent is called, so only records with a value are offered to it.
     */
    public static String desiredSurvivorJSON(GCLog gcLog, BytesFormatter.Format yAxisScale) {

        if (gcLog.getTenuringDatas() == null || gcLog.getTenuringDatas().size() == 0) {
            return MARKER;
        }

        JustMaskDataFormatter dataTrimmer = new JustMaskDataFormatter();
        // The trimmer is given the full record count, including null records, together with
        // WebJSONBuilder.NON_CRITICAL_GRAPHS_EVENTS, and maskEvent then decides per record whether
        // to drop it.
        dataTrimmer.init(gcLog.getTenuringDatas().size(), WebJSONBuilder.NON_CRITICAL_GRAPHS_EVENTS, null);

        StringBuilder json = new StringBuilder();
        int counter = 0;
        for (TenuringData tenuringData : gcLog.getTenuringDatas()) {
            try {
                if (tenuringData == null || tenuringData.getDesiredSurvivorSizeInKb() == null) {
                    continue;
                }
                if (dataTrimmer.maskEvent(null)) {
                    continue;
                }


                String yValue = String.valueOf(BytesFormatter.convertTo(tenuringData.getDesiredSurvivorSizeInKb(), yAxisScale));
                counter++;
                String dateString = String.valueOf(counter);
                json.append("{ x: ").append(dateString).append(", y: ").append(yValue).append(MARKER).append(" },");
            } catch (Exception ex) {
                // Ignore this record;
            }
        }
        return json.toString();
    }


    /**
     * Uses the same point format, skipping and masking as desiredSurvivorJSON, but plots each
     * record's maximum total size.
     */
    public static String maxAgeObjectsSizeJSON(GCLog gcLog, BytesFormatter.Format yAxisScale) {

        if (gcLog.getTenuringDatas() == null || gcLog.getTenuringDatas().size() == 0) {
            return MARKER;
        }

        JustMaskDataFormatter dataTrimmer = new JustMaskDataFormatter();
        dataTrimmer.init(gcLog.getTenuringDatas().size(), WebJSONBuilder.NON_CRITICAL_GRAPHS_EVENTS, null);

        StringBuilder json = new StringBuilder();
        int counter = 0;
        for (TenuringData tenuringData : gcLog.getTenuringDatas()) {
            try {
                if (tenuringData == null || tenuringData.getMaxTotalSizeInKb() == null) {
                    continue;
                }
                if (dataTrimmer.maskEvent(null)) {
                    continue;
                }


                String yValue = String.valueOf(BytesFormatter.convertTo(tenuringData.getMaxTotalSizeInKb(), yAxisScale));
                counter++;
                String dateString = String.valueOf(counter);
                json.append("{ x: ").append(dateString).append(", y: ").append(yValue).append(MARKER).append(" },");
            } catch (Exception ex) {
                // Ignore this record;
            }
        }
        return json.toString();
    }
}
