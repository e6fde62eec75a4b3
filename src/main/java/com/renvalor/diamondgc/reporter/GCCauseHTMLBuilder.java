/*
 * Renders garbage-collection cause statistics as HTML tables and as chart data for a report.
 * toFailureStats asks GCCauseStatsAnalyzer whether the log has failures and timing data. It then
 * builds either a six-column timed table with buildRowData or a two-column count table with
 * buildRowDataNoTime. toGCCauseTimeJSON orders the same cause list with sort and emits one chart
 * entry per cause. Cause names and descriptions are escaped before they enter markup or script,
 * and the entry points log exceptions and return an empty string instead of throwing.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.analyzer.GCCauseStatsAnalyzer;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCCauseDisplayData;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.framework.entity.AComparableObject;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCCauseHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(GCCauseHTMLBuilder.class);

    /**
     * Opens an icon tag and leaves the title attribute's quote open; callers append the escaped
     * description and then QUESTION_ICON_END to close the quote and the tag.
     */
    public static final String QUESTION_ICON="<i class=\"fa fa-question-circle\" style=\"color:#739e73;font-size: 1.0em;\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"";
    public static final String QUESTION_ICON_END = "\"></i>";
    public static final String OTHER="Others";
    public static final String TOTAL = "Total";

    /**
     * Returns an empty string when there are no failures or anything throws, so callers can insert
     * the result unchecked; whether timing is present decides which table layout is used.
     */
    public String toFailureStats(GCAnalysisResult gcResult) {
        try {
                GCLog gcLog = gcResult.getGcLog();

                if (GCCauseStatsAnalyzer.noFailures(gcLog))
                    return "";

                if (GCCauseStatsAnalyzer.isTimePresent(gcLog)) {
                    return GCCausesStatsWithTime(gcResult.getGcCauseStats());
                } else
                    return GCCausesStatsWithOutTime(gcResult.getGcCauseStats());
        } catch (Exception ex) {
            s_logger.error("toFailureStats computation failed: "+ ExceptionUtil.getDetails(ex));
        }
        return "";
    }


    /**
     * Replaces the five characters special in HTML text and quoted attributes with entities, so
     * the result fits in a cell or inside the tooltip's double-quoted title. A null argument
     * passes through String.valueOf and comes out as the text null.
     */
    private static String escapeHtml(String value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Each risky character becomes a backslash, u and four hex digits rather than a short escape,
     * so the text is valid inside either quote style and cannot close a script tag; a double quote
     * (0x22) becomes u0022 after a backslash. U+2028 and U+2029 are escaped because JavaScript
     * source has treated them as line terminators.
     */
    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20
                    || c == '\u2028' || c == '\u2029') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Builds one six-cell row: the escaped cause with an optional tooltip, then count, average,
     * maximum and total time, and the percentage with a percent sign. A count of zero or less is
     * shown as n/a.
     */
    public static StringBuilder buildRowData(GCCauseDisplayData displayData) {
        StringBuilder builder=new StringBuilder();
        builder.append("<tr>");
        builder.append("<td>" + escapeHtml(displayData.getGcCauseType()) + " ");

        if (StringUtil.isValid(displayData.getDescription()))
            builder.append(QUESTION_ICON + escapeHtml(displayData.getDescription()) + QUESTION_ICON_END);
        String cnt = displayData.getCount() > 0 ? String.valueOf(displayData.getCount()) : "n/a";

        builder.append("</td>")
            .append("<td>" + cnt + "</td>")
            .append("<td>" + displayData.getAvgTime() + "</td>")
            .append("<td>" + displayData.getMaxTime() + "</td>")
            .append("<td>" + displayData.getTotalTime() + "</td>")
            .append("<td>" + displayData.getPercentage() + "% </td>");
        builder.append("</tr>");
        return builder;
    }

    /**
     * Count-only counterpart of buildRowData; here the count prints as is, so zero shows as 0
     * rather than n/a.
     */
    public static StringBuilder buildRowDataNoTime(GCCauseDisplayData displayData) {
        StringBuilder builder=new StringBuilder();
        builder.append("<tr>");
        builder.append("<td>" + escapeHtml(displayData.getGcCauseType()) + " ");

        if (StringUtil.isValid(displayData.getDescription()))
            builder.append(QUESTION_ICON + escapeHtml(displayData.getDescription()) + QUESTION_ICON_END);
        builder.append("</td>")
            .append("<td>" + displayData.getCount() + "</td>");
        builder.append("</tr>");
        return builder;
    }

    /**
     * Null or empty input gives an empty string rather than a header-only table; rows keep the
     * list's order, with no sorting here.
     */
    public String GCCausesStatsWithTime(List<GCCauseDisplayData> gcCauseDisplayDatas) {
        if (gcCauseDisplayDatas == null || gcCauseDisplayDatas.size() == 0)
            return "";

        StringBuilder builder = new StringBuilder("<table id='customers' class='table table-bordered table-striped'><tr><th><b>Cause</b></th><th><b>Count</b></th><th><b>Avg Time</b></th><th><b>Max Time</b></th><th><b>Total Time</b></th><th><b>Time %</b></th></tr>");

        Iterator<GCCauseDisplayData> iterator = gcCauseDisplayDatas.iterator();
        while (iterator.hasNext()) {
            GCCauseDisplayData gcCauseDisplayData = iterator.next();
            builder.append(buildRowData(gcCauseDisplayData));
        }
        builder.append("</table>");
        return builder.toString();
    }

    public String GCCausesStatsWithOutTime(List<GCCauseDisplayData> gcCauseDisplayDatas) {
        if (gcCauseDisplayDatas == null || gcCauseDisplayDatas.size() == 0)
            return "";
        StringBuilder builder = new StringBuilder("<table id=\"customers\" class=\"table table-bordered table-striped\"><tr><th><b>Cause</b></th><th><b>Count</b></th></tr>");
        Iterator<GCCauseDisplayData> iterator = gcCauseDisplayDatas.iterator();
        while (iterator.hasNext()) {
            GCCauseDisplayData gcCauseDisplayData = iterator.next();
            builder.append(buildRowDataNoTime(gcCauseDisplayData));
        }
        builder.append("</table>");

        return builder.toString();
    }

    /**
     * Emits object literals with unquoted keys, one per cause in the order sort gives, each
     * followed by a comma and with no enclosing brackets. Returns empty when there are no failures
     * or no timing data.
     */
    public String toGCCauseTimeJSON(GCAnalysisResult result) {
        try {
            GCLog gcLog = result.getGcLog();
            if (GCCauseStatsAnalyzer.noFailures(gcLog))
                return "";
            if (!GCCauseStatsAnalyzer.isTimePresent(gcLog))
                return "";

            List<GCCauseDisplayData> displayDatas = sort(result.getGcCauseStats());
            Iterator<GCCauseDisplayData> iterator = displayDatas.iterator();
            StringBuilder builder = new StringBuilder();

            while (iterator.hasNext()) {
                GCCauseDisplayData displayData = iterator.next();

                // The row whose cause type equals TOTAL is left out, so only individual causes
                // become chart entries.
                if (TOTAL.equals(displayData.getGcCauseType()))
                    continue;
                // #percent is written literally for the chart to fill in; y carries the cause's
                // percentage.
                builder.append("{y: " + displayData.getPercentage() + ", indexLabel: \" " + " #percent%\"");
                builder.append(", legendText: \"" + escapeJsString(displayData.getGcCauseType()) + "\" " + "},");
            }
            return builder.toString();
        }
        catch (Exception ex) {
            s_logger.error("Failed to compute JSON String: " + ExceptionUtil.getDetails(ex));
        }
        return "";
    }

    /**
     * Wraps each item in AComparableObject keyed by its count as a float and sorts the wrappers by
     * that class's compareTo, so the direction comes from there. Null gives null; if anything
     * throws, the error is logged and the original list is returned. Counts above 16,777,216 lose
     * precision as floats, so close large counts can compare equal.
     */
    public static List<GCCauseDisplayData> sortNoTime(List<GCCauseDisplayData> displayDatas) {
        try {
            if (displayDatas == null) {
                return null;
            }
            List<AComparableObject<GCCauseDisplayData>> objects = new ArrayList<AComparableObject<GCCauseDisplayData>>();
            for (GCCauseDisplayData displayData : displayDatas) {
                AComparableObject<GCCauseDisplayData> object = new AComparableObject<GCCauseDisplayData>(displayData, (float) displayData.getCount());
                objects.add(object);
            }
            Collections.sort(objects);
            List<GCCauseDisplayData> sortedDisplayDatas = new ArrayList<GCCauseDisplayData>();
            for (AComparableObject<GCCauseDisplayData> object : objects) {
                sortedDisplayDatas.add(object.getObject());
            }
            return sortedDisplayDatas;
        } catch (Exception e) {
            s_logger.error("Failed to sort: " + ExceptionUtil.getDetails(e));
        }
        return displayDatas;
    }

    /**
     * Same wrapping and sorting as sortNoTime but keyed by percentage; on success a new list is
     * returned and the input keeps its order.
     */
    public static List<GCCauseDisplayData> sort(List<GCCauseDisplayData> displayDatas) {
        try {
            if (displayDatas == null) {
                return null;
            }
            List<AComparableObject<GCCauseDisplayData>> objects = new ArrayList<AComparableObject<GCCauseDisplayData>>();
            for (GCCauseDisplayData displayData : displayDatas) {
                AComparableObject<GCCauseDisplayData> object = new AComparableObject<GCCauseDisplayData>(displayData, displayData.getPercentage());
                objects.add(object);
            }
            Collections.sort(objects);
            List<GCCauseDisplayData> sortedDisplayDatas = new ArrayList<GCCauseDisplayData>();
            for (AComparableObject<GCCauseDisplayData> object : objects) {
                sortedDisplayDatas.add(object.getObject());
            }
            return sortedDisplayDatas;
        } catch (Exception e) {
            s_logger.error("Failed to sort: " + ExceptionUtil.getDetails(e));
        }
        return displayDatas;
    }

    /**
     * Reverses whatever order sort produces; because sort returns a fresh list on success, the
     * caller's list itself is not reordered.
     */
    public static List<GCCauseDisplayData> ascendingSort(List<GCCauseDisplayData> displayDatas) {
        try {
            if (displayDatas == null) {
                return null;
            }
            List<GCCauseDisplayData> sortedDisplayDatas = sort(displayDatas);
            Collections.reverse(sortedDisplayDatas);
            return sortedDisplayDatas;
        } catch (Exception e) {
            s_logger.error("Failed to sort: " + ExceptionUtil.getDetails(e));
        }
        return displayDatas;
    }
}
