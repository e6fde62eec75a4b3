/*
 * Renders per-thread CPU and memory usage from a thread dump in two forms: an HTML table with
 * progress bars, and a flat comma-separated string for graphs. The AnalysisResult entry points
 * sort the dump's threads with ThreadResourceConsumptionSorter and pass the list to toTableContent
 * or buildGraphJson. Each of those walks the list, skips threads that lack the needed stats, and
 * stops at a record cap. A thread whose CPU readings stay above a threshold gets a problem label,
 * registered through the caller's shared ProblemPrinter. A failure on one thread is logged and
 * that thread is skipped, so one bad record does not lose the rest.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.reporter.ThreadResourceConsumptionSorter.Order;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.report.ReportURL;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadResourcesConsumptionHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(ThreadResourcesConsumptionHTMLBuilder.class);
    /**
     * Opens the table but does not close it, because toTableContent appends the rows and then
     * "</table>". The sort icons call the page's sortCPU_memory with names that match the Order
     * constants. The desc icons request the ascending order and the asc icons request the
     * descending one.
     */
    public static final String TABLE_HEADER = "<table class='table'><tr>"
            + "<th class=\"text-center-imp\" width='15%'>CPU %"
            + "<i id=\"sort\" class=\"fa fa-sort\" aria-hidden=\"true\" style=\"cursor: pointer; color: #f0ad4e; float: right; padding-top: 3px;\" "
            + "onclick=\"sortCPU_memory('CPU_ASCENDING', false);\"></i>"
            + "<i id=\"desc\" class=\"fa fa-sort-amount-desc\" style=\"display: none; cursor: pointer; color: #f0ad4e; float: right; padding-top: 3px;\" "
            + "aria-hidden=\"true\" onclick=\"sortCPU_memory('CPU_ASCENDING', false);\"></i>"
            + "<i id=\"asc\" class=\"fa fa-sort-amount-asc\" style=\"display: none; cursor: pointer; color: #f0ad4e; float: right; padding-top: 3px;\" "
            + "aria-hidden=\"true\" onclick=\"sortCPU_memory('CPU_DESCENDING', false);\"></i></th>"
            + "<th class=\"text-center-imp\" width='15%'>Memory%"
            + "<i id=\"mSort\" class=\"fa fa-sort\" aria-hidden=\"true\" style=\"cursor: pointer; color: #f0ad4e; float: right; padding-top: 3px;\" "
            + "onclick=\"sortCPU_memory('MEM_ASCENDING', false);\"></i>"
            + "<i id=\"mDesc\" class=\"fa fa fa-sort-amount-desc\" style=\"display: none; cursor: pointer; color: #f0ad4e; float: right; padding-top: 3px;\" "
            + "aria-hidden=\"true\" onclick=\"sortCPU_memory('MEM_ASCENDING', false);\"></i>"
            + "<i id=\"mAsc\" class=\"fa fa-sort-amount-asc\" style=\"display: none; cursor: pointer; color: #f0ad4e; float: right; padding-top: 3px;\" "
            + "aria-hidden=\"true\" onclick=\"sortCPU_memory('MEM_DESCENDING', false);\"></i></th>"
            + "<th class=\"text-center-imp\" width='70%'>Thread</th></tr>";

    /**
     * Graph labels of 25 or more characters are cut to 22 characters plus "...", which keeps every
     * label at most 25 characters long.
     */
    public static final int NAME_LENGTH = 25;

    /**
     * Caps the number of rows or graph entries. ALL_RECORDS uses Integer.MAX_VALUE, so in practice
     * the cap is never reached. Its constant name is compared case-insensitively with the rowCount
     * request parameter.
     */
    public static enum RecordCount {
        TEN_RECORDS(10), ALL_RECORDS(Integer.MAX_VALUE);

        private int count;

        private RecordCount(int count) {
            this.count = count;
        }

        public int value() {
            return this.count;
        }
    }

    /**
     * Returns null when the dump carries no top stats. The other overload returns an empty builder
     * when no rows qualify. Otherwise this shows at most ten threads in CPU_DESCENDING order.
     */
    public static StringBuilder toTableContent(AnalysisResult analysisResult, int analysisId, ProblemPrinter pc,
            HttpServletRequest request) {
        if (!analysisResult.getThreadDump().isTopStatsPresent())
            return null;

        return toTableContent(ThreadResourceConsumptionSorter.sort(ThreadResourceConsumptionSorter.Order.CPU_DESCENDING,
                analysisResult.getThreadDump().getThreads()), analysisId, RecordCount.TEN_RECORDS, pc, request);
    }

    /**
     * Only threads with at least one of avgCPU or avgMemory produce a row, and the missing value
     * shows as 0. Example: 30 threads where the first 5 have neither stat, with TEN_RECORDS,
     * render threads 6 to 15 and then stop. If no row is produced, an empty builder is returned
     * rather than a header-only table.
     */
    public static StringBuilder toTableContent(List<FThread> fThreads, int analysisId, RecordCount rc, ProblemPrinter pc,
            HttpServletRequest request) {
        try {
            StringBuilder content = new StringBuilder(TABLE_HEADER);
            int count = 0;
            for (FThread fThread : fThreads) {
                try {
                    if ((fThread.getAvgCPU() != null || fThread.getAvgMemory() != null)) {
                        // The link is left open after "<u>". Each use appends its text and then
                        // "</u></a>", once for the thread name and once for the "stacktrace" link.
                        // The thread's uniqueId is base64-encoded for the tId parameter.
                        String threadLink = "<a href=\"thread.jsp?tId=" + CodecUtil.base64Encode(fThread.uniqueId())
                                + "&dumpId=" + analysisId + ReportURL.ycParam(request) + "\" target=\"_blank\"><u>";
                        Float avgCPU = fThread.getAvgCPU() != null ? fThread.getAvgCPU() : 0f;
                        Float avgMemory = fThread.getAvgMemory() != null ? fThread.getAvgMemory() : 0f;
                        String cpuHighPCLbl = "";
                        // When the CPU samples are consistently above the threshold, the label
                        // returned by addProblemCount goes right after the name. Otherwise a
                        // "<br/>" takes its place before the short stack trace.
                        if (TaskTableRow.isConsistentlyGreater(fThread.getCpuStats(),
                                Threshold.THREAD_CONSISTENT_CPU_PERCENTAGE.value())) {
                            String pcLabel = pc.addProblemCount(
                                    PCDescriptionFactory.buildTopDataCPUDesc(fThread, threadLink, pc));
                            cpuHighPCLbl = "" + pcLabel;
                        }
                        // The average is used directly as the bar width, so 37.5 becomes
                        // "width:37.5%". The same value is also used as the title and the visible
                        // text.
                        content.append("<tr>").append("<td style=\"padding:2px;margin:0px;\">"
                                + "<div class=\"progress\" style=\"margin-top: 20px;\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" "
                                + "aria-valuenow=\"" + avgCPU + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" "
                                + "style=\"width:" + avgCPU + "%; color: #000;\" title=\"" + avgCPU + "\">" + avgCPU
                                + "%</div></div></td>").append("<td style=\"padding:2px;margin:0px;\">"
                                        + "<div class=\"progress\" style=\"margin-top: 20px;\"><div class=\"progress-bar progress-bar-green\" role=\"progressbar\" "
                                        + "aria-valuenow=\"" + avgMemory + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" "
                                        + "style=\"width:" + avgMemory + "%; color: #000;\" title=\"" + avgMemory + "\">" + avgMemory
                                        + "%</div></div></td>")
                                .append("<td class=\"top-memory-tbl\">").append(threadLink + escapeHtml(fThread.getName()) + " </u></a>")
                                .append(cpuHighPCLbl).append(!StringUtil.isValid(cpuHighPCLbl) ? "<br/>" : "")
                                .append("" + Beautician.shortVersion(fThread.getStackTrace())
                                        + "<br/><span style='font-size: 80%;'>See complete " + threadLink + "stacktrace.</u></a></span>")
                                .append("</td>").append("</tr>");

                        // Counts only rendered rows, so skipped or failed threads do not use up
                        // the cap.
                        count++;
                        if (count >= rc.value())
                            break;
                    }
                } catch (Exception e) {
                    s_logger.error("Failed to build record: " + ExceptionUtil.getDetails(e));
                }
            }
            content.append("</table>");
            // A missing rowCount parameter means the capped view.
            boolean isAllRecords = request.getParameter("rowCount") != null
                    ? request.getParameter("rowCount").equalsIgnoreCase(RecordCount.ALL_RECORDS.toString())
                    : false;
            // The check uses the size of the whole list, including threads without stats. So 12
            // threads of which only 3 have stats still get the "See all" link.
            if ((fThreads.size() > 10) && (!isAllRecords)) {
                content.append("<a href=\"ft-thread-consumption.jsp?dumpId=" + analysisId + ReportURL.ycParam(request)
                        + "\" target=\"_blank\" style=\"text-decoration:underline; padding-top:10px;\">See all threads >></a>");
            }
            return count > 0 ? content : new StringBuilder();
        } catch (Exception e) {
            // Any failure outside the per-thread catch yields an empty builder, the same result as
            // having no rows.
            s_logger.error("Failed to build toTableContent: " + ExceptionUtil.getDetails(e));
            return new StringBuilder();
        }
    }

    /**
     * Gives graph data for the ten threads with the highest CPU, in buildGraphJson's format.
     */
    public static String cpuGraphJson(AnalysisResult analysisResult) {
        return buildGraphJson(ThreadResourceConsumptionSorter.sort(ThreadResourceConsumptionSorter.Order.CPU_DESCENDING,
                analysisResult.getThreadDump().getThreads()), ThreadResourceConsumptionSorter.Order.CPU_DESCENDING);
    }

    /**
     * Same as cpuGraphJson, but ranked and valued by average memory.
     */
    public static String memGraphJson(AnalysisResult analysisResult) {
        return buildGraphJson(ThreadResourceConsumptionSorter.sort(ThreadResourceConsumptionSorter.Order.MEM_DESCENDING,
                analysisResult.getThreadDump().getThreads()), ThreadResourceConsumptionSorter.Order.MEM_DESCENDING);
    }

    /**
     * Replaces &, <, >, double quote and single quote with entities and copies every other
     * character unchanged. A null input returns null, which the string concatenation in
     * toTableContent renders as "null".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                out.append("&amp;");
                break;
            case '<':
                out.append("&lt;");
                break;
            case '>':
                out.append("&gt;");
                break;
            case '"':
                out.append("&quot;");
                break;
            case '\'':
                out.append("&#39;");
                break;
            default:
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Example: a 26-character name gives its first 22 characters plus "...". A name of exactly 25
     * characters is also cut, while 24 characters pass unchanged. A null name throws inside the
     * try and yields "".
     */
    private static String computeLabelName(FThread fThread) {
        try {
            // Long names are cut short and end in "..."
            int maxNumOfCharToPrint = NAME_LENGTH - 3;
            if (fThread.getName().length() >= NAME_LENGTH)
                return fThread.getName().substring(0, maxNumOfCharToPrint) + "...";
            return fThread.getName();
        } catch (Exception e) {
            s_logger.error("Failed to computeLabelName: " + ExceptionUtil.getDetails(e));
            return "";
        }
    }

    // xxx,label,threadId,
    public static String buildGraphJson(List<FThread> fThreads, Order order) {
        // Produces repeating triples of value, label and base64 thread id, each followed by a
        // comma, so the string ends with a comma, for example "42.0,main,<id>,". Returns "" when
        // no thread qualifies and null if the outer try fails.
        try {
            StringBuilder json = new StringBuilder();
            int count = 0;
            for (FThread fThread : fThreads) {
                try {
                    String usedPercentage = "0";
                    String labelName = computeLabelName(fThread);
                    // A CPU order takes avgCPU and a MEM order takes avgMemory. For any other
                    // order value, usedPercentage stays "0" for every thread.
                    if ((order == Order.CPU_DESCENDING) || (order == Order.CPU_ASCENDING)) {
                        // Threads without the chosen stat are skipped with continue, so they never
                        // count toward the ten.
                        if (fThread.getAvgCPU() == null)
                            continue;
                        usedPercentage = String.valueOf(fThread.getAvgCPU());
                    }
                    if ((order == Order.MEM_DESCENDING) || (order == Order.MEM_ASCENDING)) {
                        if (fThread.getAvgMemory() == null)
                            continue;

                        usedPercentage = String.valueOf(fThread.getAvgMemory());
                    }
                    json.append(usedPercentage + ",").append(labelName + ",").append(CodecUtil.base64Encode(fThread.uniqueId()) + ",");
                    count++;
                    // Always capped at ten entries, whatever order is passed.
                    if (count >= RecordCount.TEN_RECORDS.value())
                        break;
                } catch (Exception e) {
                    s_logger.error("Failed to build json: " + ExceptionUtil.getDetails(e));
                }
            }
            return json.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build toGraphJson: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
}
