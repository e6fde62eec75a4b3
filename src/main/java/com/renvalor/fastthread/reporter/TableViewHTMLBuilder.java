/*
 * Renders a table of thread states across several thread dumps: one header column per dump, one
 * row per key of the table-view data, and one cell per array entry holding a colored state box, or
 * "-" when the entry is null. buildTableView writes the table with two placeholders, the legend
 * marker at the start and "@width" inside the header, and substitutes both after the catch. The
 * legend is built by buildTVLegends from the states actually written, so the placeholder lets the
 * legend sit above a table whose states are only known once its rows are done. The number of rows
 * is capped by the given RecordCount.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.TVAttributes;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableViewHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(TableViewHTMLBuilder.class);

    // Constants for HTML formatting:
    public static final String THREAD_STATE_HTML = "<table class=\"tableView table\">\n" +
            "<tr>\n" +
            "<th @width>Thread</th>\n";
    public static final String ROW_START         = "<tr>\n";
    public static final String ROW_END           = "</tr>\n";
    public static final String CELL_START        = "<td align=\"center\">\n";
    public static final String CELL_END          = "</td>\n";
    public static final String TABLE_END         = "</table>\n";
    public static final String TABLE_HEADER_START= "<th>\n";
    public static final String TABLE_HEADER_END  = "</th>\n";

    // Constants for text substitution
    public static final String REPLACE_WITH_LEGENDS       = "replaceWithLegends";
    public static final String NULL_STRING = "null";

    /**
     * Build the table view html of thread states across dumps.
     */
    public static String buildTableView(final MultiDumpAnalysisResult multiDumpAnalysiResult,
                                               final ThreadResourcesConsumptionHTMLBuilder.RecordCount rowCount, final HttpServletRequest request) {
        // The TreeSet drops duplicate states and orders the legend by ThreadState's natural
        // ordering.
        final StringBuilder builder = new StringBuilder();
        final Set<ThreadState> uniqueStates = new TreeSet<>();
        // width is declared outside the try so the final replacement can use it. If a failure
        // happens before it is assigned, the header gets "width: 0px".
        int width = 0;
        try {
            // The marker is written before the table so the legend, once known, appears above it.
            builder.append(REPLACE_WITH_LEGENDS).append(THREAD_STATE_HTML);
            int counter = 1;
            // For example, 4 dumps give a 700px thread column, while 8 dumps give 210px.
            width = multiDumpAnalysiResult.getAnalysisResults().size() < 6 ? 700: 210;
            // When AppOffering.isYCrashReport(request) holds, report parameters are appended to
            // each dump link after a leading "&".
            String ycParams = AppOffering.isYCrashReport(request) ? "&"+ ReportURL.getReportParameters(request): "";

            for (final AnalysisResult result : multiDumpAnalysiResult.getAnalysisResults()) {
                // counter numbers the dumps from 1 in list order and is used both in the link's
                // dumpId and in the "Dump n" label.
                builder.append(TABLE_HEADER_START).append("<a href='ft-thread-report.jsp?dumpId="+counter + ycParams+"'><u>Dump "+(counter++)+"</u></a>\n").append(TABLE_HEADER_END);
            }
            // Closes the header row that THREAD_STATE_HTML opens.
            builder.append(ROW_END);

            final Map<String, TVAttributes[]> tableView = multiDumpAnalysiResult.getTv().getData();
            int count = 0;
            for (final String uniqueId : tableView.keySet()) {
                String threadName = null;
                String trimmedThreadName = null;
                final StringBuilder rightColumn = new StringBuilder();
                for (final TVAttributes attr : tableView.get(uniqueId)) {
                    if (attr != null) {
                        // The name is taken from every non-null entry, so the last non-null entry
                        // wins. Names longer than 25 characters are cut to their first 25
                        // characters plus "...", so a 30-character name shows 25 characters
                        // followed by "...".
                        threadName = attr.getThreadName();
                        trimmedThreadName = threadName.length() > 25 ? threadName.substring(0,25) + "..." : threadName;
                        rightColumn.append(CELL_START).append("<div class=\"" + attr.getThreadState().getPanel()+"\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\""+
                                attr.getThreadState()+"\">\n<div class=\"panel-heading\"></div>\n</div>").append(CELL_END);
                        uniqueStates.add(attr.getThreadState());
                    } else {
                        rightColumn.append(CELL_START).append("-").append(CELL_END);
                    }
                }
                final StringBuilder leftColumn = new StringBuilder();
                // The full name goes in the tooltip and the shortened name is the link text. If
                // every entry was null, both names are null, and the concatenation writes "null".
                // The row key is passed to threadSearch after CodecUtil.base64Encode.
                leftColumn.append(ROW_START).append(CELL_START).append("<a data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"" +escapeHtml(threadName)+"\" onclick=\"threadSearch('"+CodecUtil.base64Encode(uniqueId)+"');\"><u>"+escapeHtml(trimmedThreadName)+"</u></a>\n")
                        .append(CELL_END);
                builder.append(leftColumn).append(rightColumn).append(ROW_END);
                count++;
                // count is checked after each row is added, so a limit of 10 stops the loop once
                // 10 rows are written.
                if(count >= rowCount.value()){
                    break;
                }
            }
            builder.append(TABLE_END);
            // The "See all threads" link appears only when there are more than 10 rows and the
            // limit was TEN_RECORDS.
            if(tableView.size() > 10 && rowCount.equals(ThreadResourcesConsumptionHTMLBuilder.RecordCount.TEN_RECORDS))
                builder.append("<br/><a href=\"ft-report-tv.jsp?"+ReportURL.ycParam(request)+"\" target=\"_blank\" style=\"text-decoration:underline; padding-top:30px;\">See all threads >></a>\n");
        } catch (Exception e) {
            // After logging, the partly built table still goes through the placeholder
            // replacements below.
            s_logger.error("Failed to buildTableView(): " + ExceptionUtil.getDetails(e));
        }
        return builder.toString().replace(REPLACE_WITH_LEGENDS, buildTVLegends(uniqueStates)).replace("@width",
                " style=\"width: " + width + "px;\"");
    }

    /**
     * Performs the same five-character entity escaping as in SearchHTMLReporter, and returns null
     * for null input.
     */
    private static String escapeHtml(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(text.length());
        for (final char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /***
     * Build legends for tableview.
     */
    public static String buildTVLegends(final Set<ThreadState> uniqueStates) {
        final StringBuilder builder = new StringBuilder();
        try {
            builder.append("<div style=\"text-align: right;\">\n");
            for (final ThreadState state : uniqueStates) {
                // Each state gets a small square in its background color, followed by its name in
                // the same color.
                builder.append("&nbsp;&nbsp;&nbsp;<div style = \"background-color: "+state.getBgColor()+"; padding: 5px; display: inline-block;\"></div>\n").
                        append("<p style=\"display: inline-block; font-size: 12px; color: "+state.getBgColor()+";\">&nbsp;<span>" +state+ "</span></p>\n");
            }
            builder.append("</div>\n");
        } catch (Exception e) {
            s_logger.error("Failed to TVlegends: " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }
}
