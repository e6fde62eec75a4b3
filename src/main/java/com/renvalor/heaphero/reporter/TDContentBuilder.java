/*
 * Posts a heap's raw thread dump to a FastThread API endpoint, parses the JSON reply with Gson and
 * turns its problems into an HTML fragment linking to the remote analysis. Each problem found is
 * also registered on the caller's ProblemPrinter as a ProblemCountDescription. When the call or
 * parsing fails, the fragment instead links to the local thread page. The endpoint is resolved by
 * computeAPIEndPoint from a system property, the product edition or the request, and most outcomes
 * are cached in a static field that resetFtAPIEndpoint clears.
 */
package com.renvalor.heaphero.reporter;

import com.google.gson.Gson;
import com.renvalor.common.home.EEHomePageBuilder;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.util.RCAReportItemFactoryHH;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.Product;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TDContentBuilder {

    protected static final Logger s_logger = LogManager.getLogger(TDContentBuilder.class);
    public static final String NO_STACKTRACE = "Thread stacktraces aren't reported!";
    public static final String LOCAL_THREAD_REPORT_PAGE = "heap-report-thread.jsp";

    /**
     * The page name sits inside the href so threadReportContent can swap it with String.replace.
     */
    public static final String STACKTRACE_HYPERLINK = "<i class=\"fas fa-code-branch orange fa-3x\"></i></i>&nbsp;" +
            "To view all threads stacktrace <a href=\"" + LOCAL_THREAD_REPORT_PAGE + "\"" +
            "target=\"_blank\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>click here. <i class=\"fa fa-external-link-alt\" " +
            "style=\"color:#FB4D2A;\"></i></u></a>";

    public static final String FT_REPORT_HYPERLINK = "To view complete thread analysis report  <a href=\"" + LOCAL_THREAD_REPORT_PAGE + "\"" +
            "target=\"_blank\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>click here. <i class=\"fa fa-external-link-alt\" " +
            "style=\"color:#FB4D2A;\"></i></u></a>";

    public static final String NO_CONTENT = "";

    public static final String WARNING_ICON = "<i class='fa fa-exclamation-triangle fa-2x' style='color:#FB4D2A;'></i> ";

    /**
     * Cached endpoint shared by all calls; null means it must be recomputed.
     */
    protected static String s_ftApiEndPoint;
    public static final String FT_SERVER_SYS_PROPERTY = "fastThreadServer";
    public static final String FT_SERVER_PUBLIC = "https://api.fastthread.io";
    public static final String FT_URL_SUFFIX = "/fastthread-api?apiKey=API_KEY_PLACEHOLDER";
    public static final String FT_CONFIG_MSG =
            "In this page raw thread dump is printed. " +
                    "To see detailed thread dump analysis report (with proper graphs & visuals) " +
                    "refer to 'Thread dump analysis in HeapHero' section in <a href='https://blog.vendor.example/2016/10/30/enterprise-edition-admin-manual/" +
                    "' target='_blank'><u>this document</u></a>.";

    public static String threadReportContent(String threadDump, ProblemPrinter rcaReport, HttpServletRequest request) {
        if (threadDump != null && StringUtil.isValid(threadDump)) {
            try {
                String ftAPIJSON = invokeFTAPI(threadDump, request);
                // Gson returns null for a null body, so an empty reply fails at getGraphURL below
                // and lands in the fallback branch.
                FastThreadJSONResponse ftResponse = (new Gson()).fromJson(ftAPIJSON, FastThreadJSONResponse.class);
                StringBuilder content = new StringBuilder();
                List<Problem> problems = extractAllProblems(ftResponse);

                // For yCrash reports the report's own parameters are appended to the remote link,
                // e.g. graph URL G becomes G&<params>&s=t; otherwise it is G&s=t.
                String ycParams = AppOffering.isYCrashReport(request) ? "&" + ReportURL.getReportParameters(request) : "";

                String hyperlink = FT_REPORT_HYPERLINK.replace(LOCAL_THREAD_REPORT_PAGE, ftResponse.getGraphURL() + ycParams + "&s=t");

                // A null list from extractAllProblems is handled the same as an empty one: no
                // problem text, just the icon and link.
                if (problems != null && !problems.isEmpty()) {
                    content.append("Detected below problems in the threads:").append("<br/>");
                    for (Problem problem : problems) {
                        content.append("<p style='font-size: 15px; font-weight: 500;'>")
                                .append(WARNING_ICON).append(problem.getDescription()+"</p>");
                        // The RCA item gets the graph URL without "&s=t"; rcaReport must be
                        // non-null whenever problems exist, or addProblemCount throws and the
                        // fallback link is returned.
                        ProblemCountDescription pc = RCAReportItemFactoryHH.buildFTProblems(problem,rcaReport, ftResponse.getGraphURL()+ycParams);
                        rcaReport.addProblemCount(pc);
                    }
                    content.append("<br/>").append(hyperlink);
                } else {
                    content.append("<i class=\"fas fa-code-branch orange fa-3x\"></i>").append("&nbsp;")
                            .append(hyperlink);
                }
                return content.toString();
            } catch (Exception e) {
                s_logger.error("Failed to compute threadReportErrors(): " + ExceptionUtil.getDetails(e));
                // Fall back to the locally rendered thread page
                return AppOffering.isYCrashReport(request)?
                        STACKTRACE_HYPERLINK.replace(LOCAL_THREAD_REPORT_PAGE, LOCAL_THREAD_REPORT_PAGE + "?y=t")
                        : STACKTRACE_HYPERLINK; // FT online failed;
            }
        } else {
            return NO_CONTENT;
        }
    }

    /**
     * Merges the response-level problems first, then each thread dump report's problems in order;
     * any exception, such as a null report list, gives null instead of a partial list.
     */
    private static List<Problem> extractAllProblems(FastThreadJSONResponse tdResponse) {
        try {
            List<Problem> problems = new ArrayList<>();
            if (tdResponse.getProblem() != null) {
                problems.addAll(tdResponse.getProblem());
            }
            for (ThreadDumpReport tdReport : tdResponse.getThreadDumpReport()) {
                if (tdReport.getProblem() != null) {
                    problems.addAll(tdReport.getProblem());
                }
            }
            return problems;
        } catch (Exception e) {
            s_logger.error("Failed to extractAllProblems: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    public static boolean isThreadDumpAvailable(HeapStats hs) {
        try {
            // True only when the thread stack table has entries; a null anywhere in the chain is
            // logged and gives false.
            return (hs.heap.threadStacksTable.size() > 0);
        } catch (Exception e) {
            s_logger.error("Failed to compute isStacktracesAvailable(): " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    public static String invokeFTAPI(String threadDump, HttpServletRequest request) throws Exception {
        // Fails fast without any network call when TContext flags a network error;
        // threadReportContent catches this and shows the fallback link.
        if (TContext.isNetworkError()) {
            throw new IllegalStateException("Failed to connect with remote host");
        }
        return HTTPConnector.postRequest(computeAPIEndPoint(request), threadDump, "text");
    }

    public static String computeAPIEndPoint(HttpServletRequest request) {
        // Once cached, later requests get the same endpoint even if the property or request would
        // now give another.
        if (s_ftApiEndPoint != null) {
            return s_ftApiEndPoint;
        }
        s_logger.info("Starting to computeAPIEndPoint!");
        // A configured server wins in every edition; else the public server or this machine, never a host the request names.
        String ftServer = System.getProperty(FT_SERVER_SYS_PROPERTY);
        s_logger.info(FT_SERVER_SYS_PROPERTY + " configured as: " + ftServer);
        if (StringUtil.isValid(ftServer)) {
            // E.g. property X gives X/fastthread-api?apiKey=API_KEY_PLACEHOLDER.
            s_ftApiEndPoint = ftServer + FT_URL_SUFFIX;
            s_logger.info(FT_SERVER_SYS_PROPERTY + " is configured. EndPoint: " + s_ftApiEndPoint);
            return s_ftApiEndPoint;
        }

        // Non-enterprise, non-trial, non-hosted editions always use the public server.
        if (!AppOffering.isEnterprise() && !AppOffering.isTrial() && !AppOffering.isEnterpriseHosted()) {
            s_ftApiEndPoint = FT_SERVER_PUBLIC + FT_URL_SUFFIX;
            s_logger.info("ftAPI EndPoint is: " + s_ftApiEndPoint);
            return s_ftApiEndPoint;
        }

        //Enterprise + FastThread installed in the same machine
        if (EEHomePageBuilder.isSubscribed(Product.FT_WEB) && request != null) {
            s_logger.info("fastThread and HeapHero is co-existing");
            // Built from this request's scheme, local port and context path and deliberately not
            // cached, so each call derives it from its own request.
            return request.getScheme() + "://localhost:" + request.getLocalPort() + request.getContextPath() + FT_URL_SUFFIX;
        }
        s_logger.info(FT_SERVER_SYS_PROPERTY + " is not configured.");
        // Null is not cached, so the next call retries the whole resolution.
        return null;
    }

    /**
     * Clearing the cache makes the next computeAPIEndPoint re-read the system property and
     * edition.
     */
    protected static void resetFtAPIEndpoint() {
        s_ftApiEndPoint = null;
    }

}
