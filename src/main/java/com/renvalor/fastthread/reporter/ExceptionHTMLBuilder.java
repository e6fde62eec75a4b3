/*
 * Renders the exception section of a thread-dump report as an HTML table with one row per thread
 * that the analysis result maps to an exception code. toProblemContent reads that map and builds a
 * warning for each thread through PCDescriptionFactory. It passes the warning through the
 * ProblemPrinter so the problem is counted, then writes the thread's escaped name, the warning, a
 * shortened stack trace and a link to the full thread page. A missing or empty map, or any
 * exception while building, gives the no-problem panel instead of a table.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.analyzer.ExceptionCode;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class builds HTML report for Exceptions
 */
public class ExceptionHTMLBuilder {

    protected final static Logger s_logger = LogManager.getLogger(ExceptionCode.class);

    /**
     * Returned both when no exceptions are reported and when building fails, so the two cases look
     * the same in the report.
     */
    public final static StringBuilder NO_PROBLEM_CODE = new StringBuilder("<div class=\"panel new-panel\">" +
            "<i class='fa fa-check-square-o fa-2x' style='color: #222222; padding-bottom: 10px;'>&nbsp;</i>" +
            "No known exceptions are reported.</div>");

    public static final String R_START = "<tr>";
    public static final String R_END = "</tr>";

    /**
     * Opens the table and writes the header row only; toProblemContent appends the rows and the
     * closing table tag after it.
     */
    public static final String TABLE_HEADER = "<table class='table'>" +
            "<tr><th class=\"text-center-imp\"" + " width='20%'> Thread </th>" +
            "<th class=\"text-center-imp\" width='80%'>Exception Stacktrace</th></tr>" ;

    public static StringBuilder toProblemContent(
            AnalysisResult aResult,
            int threadDumpId,
            ProblemPrinter pc,
            HttpServletRequest request) {
        try {
            Map<FThread, ExceptionCode> exceptionThreads = aResult.getExceptionThreads();
            if (exceptionThreads == null || exceptionThreads.size() == 0) {
                return NO_PROBLEM_CODE;
            }
            StringBuilder tableBuilder = new StringBuilder(TABLE_HEADER);
            int threadCount = 0;
            // Rows follow the key iteration order of the map returned by the analysis result.
            for (FThread fThread : exceptionThreads.keySet()) {
                threadCount++;

                //URL
                String anchorTag = "<a href=\"thread.jsp?tId=" + CodecUtil.base64Encode(fThread.uniqueId()) + "&dumpId=" + threadDumpId + ReportURL.ycParam(request) + "\" target=\"_blank\"><u>";

                // The exception code for this thread is looked up in the same map. addProblemCount
                // registers the description with the shared printer and returns the markup that is
                // placed before the stack trace.
                String warningText = pc.addProblemCount(PCDescriptionFactory.builExceptionDesc(fThread, exceptionThreads.get(fThread), pc));

                // The link built above carries the base64-encoded thread id, the dump id and the
                // parameters ReportURL.ycParam takes from the request. It opens thread.jsp in a
                // new tab for the full trace.
                tableBuilder.append(R_START)
                        .append("<td>" + escapeHtml(fThread.getSmartName()) + "</td>")
                        .append("<td class=\"top-memory-tbl\">")
                        .append(warningText)
                        .append(Beautician.shortVersion(fThread.getStackTrace()) + "<br/><span style='font-size: 70%;'>See complete " + anchorTag + "stacktrace.</u></a></span>")
                        .append("</td>")
                        .append(R_END);
            }
            tableBuilder.append("</table>");
            return tableBuilder;
        } catch (Exception e) {
            // Logs the error and falls back to the no-problem panel, so a failure drops this
            // section instead of breaking the page.
            s_logger.error("Failed to build toProblemContent: " + ExceptionUtil.getDetails(e));
            return NO_PROBLEM_CODE;
        }
    }

    /**
     * Replaces the five HTML-significant characters with entities, e.g. a<b & 'c' becomes a&lt;b
     * &amp; &#39;c&#39;. A null name is returned as null, which string concatenation then writes
     * as the text "null" in the cell.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // The input length is used as the starting capacity because escaping only ever lengthens
        // the text.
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
}
