/*
 * Records one attendance entry per request into a month-level registry file under the M3
 * workflow's storage tree. The handler derives the day directory from the request and trims its
 * last segment to get the month folder. It then appends the cleaned `de` value with the raw `ts`
 * and `m3` parameters. The reply body is "true" on success or a failure message otherwise.
 */
package com.renvalor.ycrash.api;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.orchestrator.DashboardCalendarBuilder;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.AttendanceRegistryUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCAttendanceServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(YCFinServlet.class);
    public static final String NOTIFICATION_COUNT = "notificationCount";

    /**
     * GET and POST share one handler, so clients may send the parameters either way.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request,response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request,response);
    }

    public void doProcess(HttpServletRequest parentRequest, HttpServletResponse response) throws IOException, ServletException {

        try {
            s_logger.info("Received yc attendance packet");
            // the month folder (ou/yyyy/mm) of the M3 store holds the registry the calendar reads
            String dayDir = StoreMan.computeStorageDir(parentRequest, Workflow.M3, false, true).toString();
            // For example, a day directory of ou/yyyy/mm/dd becomes ou/yyyy/mm. A path without a
            // separator makes lastIndexOf return -1, and substring then throws into the catch
            // below.
            String monthDir = dayDir.substring(0, dayDir.lastIndexOf(StoreMan.getStorageHandler().separator()));
            // Only `de` is reduced to letters and digits. `ts` and `m3` pass through as sent and
            // are null when absent.
            AttendanceRegistryUtil.writeToAttendanceRegistry(StoreMan.buildFilePath(monthDir, DashboardCalendarBuilder.ATTENDANCE_REGISTRY),
                    TextUtil.removeNonAlphanumeric(parentRequest.getParameter("de")), parentRequest.getParameter("ts"), parentRequest.getParameter("m3"));
            HttpResponseUtil.writeResponse(response, "true");
        } catch (Exception e) {
            s_logger.error("Failed to doProcess(): " + ExceptionUtil.getDetails(e));
            HttpResponseUtil.writeResponse(response, "Failed to generate finResponse!");
        }
    }

}
