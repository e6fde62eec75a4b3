/*
 * Serves the recent-incidents dashboard data as JSON. doProcess reads the four filter parameters
 * named by the public constants and runs DashboardRecentBuilder.process. It renders the incident
 * panels as HTML through DashboardRecentHTMLBuilder and adds chart arrays for app, host and month
 * counts, each only when its stat map is non-empty. A client reading the reply must therefore
 * treat appJSArray, hostJSArray and monthJSArray as optional keys.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.search.IncidentsSearchResult;
import com.renvalor.ycrash.orchestrator.DashboardRecentBuilder;
import com.renvalor.ycrash.report.DashboardRecentHTMLBuilder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * This class is to Build the Recent-Incidents Dashboard
 *
 */
public class RecentIncidentsSearchServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(RecentIncidentsSearchServlet.class);

    /**
     * Request parameter names. RecentIncidentsExportSummaryServlet reads the same names as string
     * literals, so changing a value here does not change it there.
     */
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String APP_NAME = "appName";
    public static final String OU = "ou";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * A null search result, or any other failure before the write, is caught and logged, and the
     * response body is left empty.
     */
    public static void doProcess(HttpServletRequest request, HttpServletResponse response) {
        try {
            String startDate = request.getParameter(START_DATE);
            String endDate = request.getParameter(END_DATE);
            String appName = request.getParameter(APP_NAME);
            String ou = request.getParameter(OU);

            IncidentsSearchResult searchResult = DashboardRecentBuilder.process(ou, appName, startDate, endDate);

            String incidentPanels = DashboardRecentHTMLBuilder.buildRecentIncidentPanels(searchResult.getIncidents());

            JSONObject result = new JSONObject();
            result.put("incidentPanels", incidentPanels);
            // The total is the size of the incident list the search returned, not a value taken
            // from the stats.
            result.put("totalIncidentsCount", searchResult.getIncidents().size());
            if (!searchResult.getStats().getAppCountStats().isEmpty()) {
                result.put("appJSArray", DashboardRecentHTMLBuilder.buildStatsJSArray(searchResult.getStats().getAppCountStats(), Boolean.TRUE));
            }
            if (!searchResult.getStats().getHostCountStats().isEmpty()) {
                result.put("hostJSArray", DashboardRecentHTMLBuilder.buildStatsJSArray(searchResult.getStats().getHostCountStats(), Boolean.TRUE));
            }
            if (!searchResult.getStats().getMonthCountStats().isEmpty()) {
                // Month stats pass Boolean.FALSE to buildStatsJSArray, while app and host stats
                // pass Boolean.TRUE.
                result.put("monthJSArray", DashboardRecentHTMLBuilder.buildStatsJSArray(searchResult.getStats().getMonthCountStats(), Boolean.FALSE));
            }
            response.setContentType("application/json");
            response.getWriter().write(result.toString());
        } catch (Exception e) {
            s_logger.error("Failed to get incidents: " + ExceptionUtil.getDetails(e));
        }
    }
}
