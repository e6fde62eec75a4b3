/*
 * Re-sorts the process table of the top analysis on request and returns the new HTML rows as JSON.
 * doProcess requires an orderType parameter naming a TopTableSorter.Order constant. It reruns
 * ReportBuilder.doTopAnalysis for the RCA workflow and returns the sorted rows under the topTable
 * key.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.report.ProcessHTMLBuilder;
import com.renvalor.ycrash.report.TopTableSorter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class TopTableSorterServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(TopTableSorterServlet.class);
    public static final String TOP_TABLE = "topTable";
    public static final String APP_JSON = "application/json";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            String orderType = request.getParameter("orderType");
            // Without orderType, nothing is written and the response stays empty.
            if (!StringUtil.isValid(orderType)) return;
            YCrashResult ycResult = ReportBuilder.doTopAnalysis(request, Workflow.RCA);
            // Order.valueOf is case-sensitive and throws for an unknown name. That exception is
            // caught below and only logged, so the client again gets an empty response.
            String sortedTopTable = ProcessHTMLBuilder.buildTOPTableRows(ycResult, TopTableSorter.Order.valueOf(orderType));

            JSONObject result = new JSONObject();
            result.put(TOP_TABLE, sortedTopTable);
            response.setContentType(APP_JSON);
            response.getWriter().write(result.toString());
        } catch (Exception e) {
            s_logger.error("Failed to sort table: " + ExceptionUtil.getDetails(e));
        }
    }
}
