/*
 * Builds HTML items for a root-cause-analysis report and registers each one with the given
 * ProblemPrinter. Every builder composes its message text and replaces the URL placeholder inside
 * SEE_DETAILS with a link target. It then asks the printer for a ProblemCountDescription and adds
 * that item under DEVICE scope (disk, CPU, memory, CPU time, swap) or APP scope (GC, app log,
 * thread, heap) before returning it. Builders that take a processErrorCounter store it on the item
 * and append it to the link as a '#' fragment. insertYCParametersInHref splices parameters into
 * thread problem links, and escapeHtmlAttribute encodes the command text placed inside an
 * attribute.
 */
package com.renvalor.ycrash.util;

import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.ProblemScope;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.api.pojo.ProblemLevel;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RCAReportItemFactoryYC {

    private static final Logger s_logger = LogManager.getLogger(RCAReportItemFactoryYC.class);

    /**
     * Placeholder that each builder swaps for a real link target inside SEE_DETAILS; a header
     * built without that step keeps the literal placeholder as its href.
     */
    public static final String URL = "<URL>";
    public static final String SEE_DETAILS = "See the <a href='" + URL + "'><u> detail here</u></a>.";
    public static final String PROCESS_ID = "Process Id:";

    public static ProblemCountDescription buildDiskUsageItem(ProblemPrinter rcaReport, final String appName, String url) {
        // The threshold is looked up per application name, so a value of 90 gives "Disk usage is
        // greater than 90%".
        String DISK_USAGE_INLINE_MSG = "Disk usage is greater than " + Threshold.DISK_PERCENTAGE.value(appName) + "%";
        String problemDescription = DISK_USAGE_INLINE_MSG + ". " + SEE_DETAILS;
        // replaceAll takes a regular expression, and the placeholder contains no regex
        // metacharacters, so the pattern matches it literally.
        problemDescription = problemDescription.replaceAll(URL, url);
        // In the five-argument form, the inline message goes in third, the header carrying the
        // details link goes in fourth, and the inline message is repeated fifth.
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.DANGER, Pattern.DISK_USAGE,
                DISK_USAGE_INLINE_MSG, problemDescription, DISK_USAGE_INLINE_MSG);
        // Unlike the CPU and memory items, no process error counter is set here, and the link gets
        // no fragment.
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    /**
     * Length of "Process Id:", which is 11.
     */
    public static final int PROCESS_ID_LEN = PROCESS_ID.length();

    public static final String SYS_TIME_MSG = "System(sys) time is very high. ";
    /**
     * In the CPU-time items, these help links are appended only to the third builder argument; the
     * header text carries just the details link.
     */
    public static final String SYS_TIME_FIX_URL = "<a href=\"https://blog.vendor.example/2020/11/28/system-cpu-time-sys-time-in-top\" class=\"warn-green\" target=\"_blank\">How to solve it?</a>";
    public static final String WA_TIME_MSG = "Waiting(wa) time is very high. ";
    public static final String WA_TIME_FIX_URL = "<a href=\"https://blog.vendor.example/2020/11/28/i-o-waiting-cpu-time-wa-in-top\" class=\"warn-green\" target=\"_blank\">How to solve it?</a>";
    public static final String ST_TIME_MSG = "Stolen (st) CPU time is very high. ";
    public static final String ST_TIME_FIX_URL = "<a href=\"https://blog.vendor.example/2020/11/28/steal-cpu-time-st-time-in-top\" class=\"warn-green\" target=\"_blank\">How to solve it?</a>";
    public static final String SI_TIME_MSG = "Software Interrupts(si) time is very high. ";
    public static final String SI_TIME_FIX_URL = "<a href=\"https://blog.vendor.example/2020/11/28/software-interrupt-time-si-time-in-top\" class=\"warn-green\" target=\"_blank\">How to solve it?</a>";
    public static final String HI_TIME_MSG = "Hardware Interrupts(hi) time is very high. ";
    public static final String HI_TIME_FIX_URL = "<a href=\"https://blog.vendor.example/2020/11/28/hardware-interrupt-time-hi-time-in-top\" class=\"warn-green\" target=\"_blank\">How to solve it?</a>";
    public static final String NI_TIME_MSG = "Nice(ni) value is very high. ";
    public static final String NI_TIME_FIX_URL = "<a href=\"https://blog.vendor.example/2020/11/28/nice-cpu-time-ni-time-in-top\" class=\"warn-green\" target=\"_blank\">How to solve it?</a>";
    public static final String SYS_USER_TIME_MSG = "System(sys) time is greater than User(us) time. ";
    /**
     * These memory and swap messages carry fixed 10% and 5% wording rather than values read from
     * Threshold.
     */
    public static final String MEM_WARN_MSG = "Free memory is less than 10% of total memory. ";
    public static final String MEM_DANGER_MSG = "Free memory is less than 5% of total memory. ";
    public static final String SWAP_WARN_MSG = "Used swap memory is more than 10% of total memory. ";
    public static final String HREF = "href=";
    public static final String SINGLE_QUOTE = "'";
    public static final String DOUBLE_QUOTE = "\"";
    public static final String HASH = "#";

    // Escapes a value so it can be placed inside a quoted HTML attribute.
    private static String escapeHtmlAttribute(String value) {
        // A null value is passed back as null, and string concatenation then puts the text "null"
        // into the attribute. For example, a"b becomes a&quot;b.
        if (value == null) {
            return null;
        }
        // "&" must be replaced first. Otherwise the entities produced by the later replacements
        // would be escaped again, turning "<" into "&amp;lt;".
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    public static ProblemCountDescription buildTopCPUUsageItem(ProblemPrinter rcaReport, long processId, String url, String command, int id, final String appName,int processErrorCounter) {
        String CPU_GREATER_INLINE_MSG = "CPU usage is greater than " + Threshold.CPU_PERCENTAGE.value(appName) + "%. ";
        String CPU_GREATER_HEADER_MSG = CPU_GREATER_INLINE_MSG + SEE_DETAILS;
        // Builds a clickable anchor for the process. The same "topCPUCommand" + id string is used
        // as the element id and passed to setCommand, so the handler finds its own element.
        String processCommand = new StringBuilder()
                .append("<a class=\"color-green\" href=\"#command\" rel=\"modal:open\" ")
                .append("id=\"" + "topCPUCommand" + id + "\" ")
                .append("data-report-id=\"" + escapeHtmlAttribute(command) + "\" ")
                .append("onclick=\"setCommand('topCPUCommand" + id + "');\"" + "> ")
                .append(PROCESS_ID + processId)
                .append("</a> ")
                .toString();
        String headerText = processCommand + CPU_GREATER_HEADER_MSG;
        // With url "report.html" and counter 3, the details link becomes "report.html#3".
        headerText = headerText.replace(URL,url+HASH+processErrorCounter);
        // The fifth argument is the anchor plus the inline message without the details link; the
        // fourth includes both.
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.DANGER, Pattern.CPU_USAGE,
                CPU_GREATER_INLINE_MSG, headerText, processCommand + CPU_GREATER_INLINE_MSG);
        // The counter is kept on the item as well as in the link fragment.
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildTopMemoryUsageItem(ProblemPrinter rcaReport, long processId, String url, String command, int id, final String appName,int processErrorCounter) {
        String MEMORY_GREATER_INLINE_MSG = "Memory usage is greater than " + Threshold.MEMORY_PERCENTAGE.value(appName) + "%. ";
        String MEMORY_GREATER_HEADER_MSG = MEMORY_GREATER_INLINE_MSG + SEE_DETAILS;
        // Mirrors the CPU anchor but uses the "topMemCommand" prefix, so CPU and memory anchors
        // with the same id number still get different element ids.
        String processCommand = new StringBuilder()
                .append("<a class=\"color-green\" href=\"#command\" rel=\"modal:open\" ")
                .append("id=\"" + "topMemCommand" + id + "\" ")
                .append("data-report-id=\"" + escapeHtmlAttribute(command) + "\" ")
                .append("onclick=\"setCommand('topMemCommand" + id + "');\"" + ">")
                .append(PROCESS_ID + processId)
                .append("</a> ")
                .toString();
        String headerText = processCommand + MEMORY_GREATER_HEADER_MSG;
        headerText = headerText.replace(URL,url+HASH+processErrorCounter);
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.DANGER, Pattern.MEMORY_USAGE,
                MEMORY_GREATER_INLINE_MSG, headerText, processCommand + MEMORY_GREATER_INLINE_MSG);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildSysTimeItem(ProblemPrinter rcaReport, String url,int processErrorCounter) {
        String headerText = SYS_TIME_MSG + SEE_DETAILS;
        headerText = headerText.replace(URL,url+HASH+processErrorCounter);
        // The help link appears only in the third argument, and the fifth argument is the bare
        // message.
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.WARNING, Pattern.SYS_TIME, SYS_TIME_MSG + SYS_TIME_FIX_URL,
                headerText, SYS_TIME_MSG);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildWaTimeItem(ProblemPrinter rcaReport, String url,int processErrorCounter) {
        String headerText = WA_TIME_MSG + SEE_DETAILS;
        headerText = headerText.replace(URL,url+HASH+processErrorCounter);
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.WARNING, Pattern.WA_TIME,WA_TIME_MSG + WA_TIME_FIX_URL,
                headerText, WA_TIME_MSG);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildSTTimeItem(ProblemPrinter rcaReport, String url,int processErrorCounter) {
        String headerText = ST_TIME_MSG + SEE_DETAILS;
        headerText = headerText.replace(URL,url+HASH+processErrorCounter);
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.WARNING, Pattern.ST_TIME,ST_TIME_MSG + ST_TIME_FIX_URL,
                headerText, ST_TIME_MSG);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildSITimeItem(ProblemPrinter rcaReport, String url,int processErrorCounter) {
        String headerText = SI_TIME_MSG + SEE_DETAILS;
        headerText = headerText.replace(URL,url+HASH+processErrorCounter);
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.WARNING, Pattern.SI_TIME,SI_TIME_MSG + SI_TIME_FIX_URL,
                headerText, SI_TIME_MSG);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildHiItem(ProblemPrinter rcaReport, String url,int processErrorCounter) {
        String headerText = HI_TIME_MSG + SEE_DETAILS;
        headerText = headerText.replace(URL,url+HASH+processErrorCounter);
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.WARNING, Pattern.HI_TIME,HI_TIME_MSG + HI_TIME_FIX_URL,
                headerText, HI_TIME_MSG);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildNiItem(ProblemPrinter rcaReport, String url,int processErrorCounter) {
        String headerText = NI_TIME_MSG + SEE_DETAILS;
        headerText = headerText.replace(URL,url+HASH+processErrorCounter);
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.WARNING, Pattern.NI_VALUE,NI_TIME_MSG + NI_TIME_FIX_URL,
                headerText, NI_TIME_MSG);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildSysAndUserTimeItem(ProblemPrinter rcaReport, String url,int processErrorCounter) {
        String headerText = SYS_USER_TIME_MSG + SEE_DETAILS;
        headerText = headerText.replace(URL,url+HASH+processErrorCounter);
        // Reuses Pattern.SYS_TIME and the sys help link, so this item and the high sys-time item
        // share one pattern.
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.WARNING, Pattern.SYS_TIME,SYS_USER_TIME_MSG + SYS_TIME_FIX_URL,
                headerText, SYS_USER_TIME_MSG);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildMemWarnItem(ProblemPrinter rcaReport, String url,int processErrorCounter) {
        String headerText = MEM_WARN_MSG + SEE_DETAILS;
        headerText = headerText.replace(URL,url+HASH+processErrorCounter);
        // Memory and swap items have no help link, so the third and fifth arguments are the same
        // message.
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.WARNING, Pattern.MEM_WARN,MEM_WARN_MSG,
                headerText, MEM_WARN_MSG);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildMemDangerItem(ProblemPrinter rcaReport, String url,int processErrorCounter) {
        String headerText = MEM_DANGER_MSG + SEE_DETAILS;
        headerText = headerText.replace(URL,url+HASH+processErrorCounter);
        // Only the 5% memory item is DANGER; the 10% memory and swap items are WARNING.
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.DANGER, Pattern.MEM_DANGER,MEM_DANGER_MSG,
                headerText, MEM_DANGER_MSG);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildSwapWarnItem(ProblemPrinter rcaReport, String url,int processErrorCounter) {
        String headerText = SWAP_WARN_MSG + SEE_DETAILS;
        headerText = headerText.replace(URL,url+HASH+processErrorCounter);
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.WARNING, Pattern.SWAP_WARN,SWAP_WARN_MSG,
                headerText, SWAP_WARN_MSG);
        rcaReportItem.setProcessErrorCounter(processErrorCounter);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildGCItem(ProblemPrinter rcaReport, final String problemStatement, String url) {
        String headerText = problemStatement + " " + SEE_DETAILS;
        // Application-scoped items link to the plain url with no counter fragment.
        headerText = headerText.replace(URL,url);
        // Uses the three-argument builder, which receives only the header text carrying the
        // details link.
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.DANGER, Pattern.GC, headerText);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.APP);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildAppLogItem(ProblemPrinter rcaReport, String url, final String text, Severity severity) {
        // The caller chooses the severity, unlike the GC builders, which fix it.
        String headerText = (text + " " + SEE_DETAILS).replace(URL, url);
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(severity, Pattern.APP_LOG, headerText);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.APP);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildWarningGCItem(ProblemPrinter rcaReport, final String problemStatement, String url) {
        // The statement is used as given, with no details link added and the url parameter not
        // applied.
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.WARNING, Pattern.GC, problemStatement);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.APP);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildThreadItem(ProblemPrinter rcaReport, ProblemLevel problemLevel, final String ycParameters, final String problemStatement) {
        // SEVERE maps to DANGER, and every other level, including null, maps to WARNING.
        Severity severity = ProblemLevel.SEVERE == problemLevel ? Severity.DANGER : Severity.WARNING;
        // The statement's own first link gets the parameters spliced in before the item is built.
        String updatedProblemStatement = insertYCParametersInHref(problemStatement, ycParameters);
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(severity, Pattern.THREAD, updatedProblemStatement);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.APP);
        return rcaReportItem;
    }

    public static ProblemCountDescription buildHDItem(ProblemPrinter rcaReport, Problem problem, String url) {
        String headerText = problem.getDescription() + " " + SEE_DETAILS;
        headerText = headerText.replace(URL,url);
        // The severity comes from the problem's own level rather than being fixed.
        Severity severity = Severity.getSeverity(problem.getLevel());
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(severity, Pattern.HEAP, headerText);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.APP);
        return rcaReportItem;
    }

    public static final String HREF_SINGLE_QUOTE = HREF + SINGLE_QUOTE;
    /**
     * Both "href='" and "href=\"" are 6 characters long, so the two length constants are equal.
     */
    public static final int HREF_SINGLE_QUOTE_LEN = HREF_SINGLE_QUOTE.length();

    public static final String HREF_DOUBLE_QUOTE = HREF + DOUBLE_QUOTE;
    public static final int HREF_DOUBLE_QUOTE_LEN = HREF_DOUBLE_QUOTE.length();

    // Inserts "&" + ycParameters right before the first '#' that follows an href.
    public static String insertYCParametersInHref(String rcaReportItem, String ycParameters) {
        // For example, "<a href='r.html#3'>" with "k=v" becomes "<a href='r.html&k=v#3'>".
        try {
            if (!rcaReportItem.contains(HREF)) {
                return rcaReportItem;
            }

            int hrefIndx = rcaReportItem.indexOf(HREF);
            if (hrefIndx == -1) {
                return rcaReportItem;
            }
            // The search starts at the href, so a '#' earlier in the text is skipped. However, the
            // first '#' anywhere after it is taken, even one beyond that attribute.
            int hashIndx = rcaReportItem.indexOf(HASH, hrefIndx);
            if (hashIndx == -1) {
                return rcaReportItem;
            }

            String hrefPart = rcaReportItem.substring(0, hashIndx);
            String remainingPart = rcaReportItem.substring(hashIndx);
            // Only the first href is handled; later links in the text are left as they were.
            return hrefPart + "&" + ycParameters + remainingPart;
        } catch (Exception e) {
            s_logger.error("Failed to insertYCParametersInHref: " + ExceptionUtil.getDetails(e));
        }
        // Any exception, including a null statement, returns the input unchanged, so null in gives
        // null out.
        return rcaReportItem;
    }
}
