/*
 * Exports a CSV summary of recent incidents, grouped by application. GET and POST both go through
 * doProcess, which reads the date range, app and ou request parameters and fetches matching
 * incidents from DashboardRecentBuilder. It groups them with buildCrashReportURLs and writes one
 * row per app with its count and a link for each incident. Exceptions are logged here rather than
 * passed on to the servlet container.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.search.IncidentsSearchResult;
import com.renvalor.ycrash.orchestrator.DashboardRecentBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RecentIncidentsExportSummaryServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(RecentIncidentsExportSummaryServlet.class);

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            String startDate = request.getParameter("startDate");
            String endDate = request.getParameter("endDate");
            String appName = request.getParameter("appName");
            String ou = request.getParameter("ou");

            // The request parameters are passed as-is, so an absent parameter arrives as null.
            IncidentsSearchResult searchResult = DashboardRecentBuilder.process(ou, appName, startDate, endDate);

            response.setContentType("application/csv");
            // The file name is built from the raw parameters, so startDate "s" and endDate "e"
            // give yc_s_e_summary.csv, and a missing parameter shows up as "null" in the name.
            response.setHeader("Content-Disposition", "attachment; filename=yc_" + startDate + "_" + endDate + "_summary.csv");

            OutputStream outputStream = response.getOutputStream();
            StringBuilder summary = new StringBuilder();
            summary.append(startDate + " - " + endDate + "\n\n")
                    .append("Summary by Application \n")
                    .append("App Name, Count, Incident URL \n");
            // A null result and an empty incident list both produce the same single placeholder
            // row.
            if (searchResult == null) {
                summary.append("-,-,No Incidents Found");
            } else {
                List<Incident> allIncidents = searchResult.getIncidents();
                if (allIncidents.isEmpty()) {
                    summary.append("-,-,No Incidents Found");
                } else {
                    Map<String, List<Incident>> appWiseIncidents = buildCrashReportURLs(allIncidents);
                    // The map is a HashMap, so the order of the app rows is unspecified.
                    for (Map.Entry<String, List<Incident>> appIncidents : appWiseIncidents.entrySet()) {
                        // An empty app name is written as "-". For example, app "A" with three
                        // incidents starts the row "A,3,".
                        summary.append((appIncidents.getKey().equals("") ? "-" : appIncidents.getKey()) + "," + appIncidents.getValue().size() + ",");
                        for (Incident incident : appIncidents.getValue()) {
                            // Each link is the request's URL prefix plus the incident URL,
                            // followed by "; ". The last link is also followed by "; ".
                            summary.append(ShareURLUtil.urlPrefix(request) + "/" + incident.getIncidentURL() + "; ");
                        }
                        summary.append("\n");
                    }
                }
            }
            // getBytes() without an argument encodes with the platform default charset.
            outputStream.write(summary.toString().getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            s_logger.error("Failed to build recent export summary: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Groups incidents by appName, keeping their input order within each group, and creates each
     * app's list the first time that app is seen.
     */
    public static Map<String, List<Incident>> buildCrashReportURLs(List<Incident> allIncidents) {
        Map<String, List<Incident>> result = new HashMap<>();
        for (Incident incident : allIncidents) {
            try {
                List<Incident> appIncidents = result.get(incident.appName());
                if (appIncidents == null) {
                    appIncidents = new ArrayList<>();
                    result.put(incident.appName(), appIncidents);
                }
                appIncidents.add(incident);
            } catch (Exception e) {
                s_logger.error("Failed to build CrashReport URL: "+ ExceptionUtil.getDetails(e));
            }
        }
        return result;
    }
}
