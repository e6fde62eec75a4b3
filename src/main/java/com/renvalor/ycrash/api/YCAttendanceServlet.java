/*
 * Answers an attendance ping over GET or POST by logging its arrival and writing the text true.
 * Both HTTP methods share doProcess. No request parameters are read and nothing is stored.
 */
package com.renvalor.ycrash.api;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;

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

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request,response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request,response);
    }

    public void doProcess(HttpServletRequest parentRequest, HttpServletResponse response) throws IOException, ServletException {

        try {
            s_logger.info("Received yc attendance packet");
            HttpResponseUtil.writeResponse(response, "true");
        } catch (Exception e) {
            s_logger.error("Failed to doProcess(): " + ExceptionUtil.getDetails(e));
            // If writing true fails, a plain failure message is written to the same response and
            // the exception is not rethrown, so any body other than true signals failure.
            HttpResponseUtil.writeResponse(response, "Failed to generate finResponse!");
        }
    }

}
