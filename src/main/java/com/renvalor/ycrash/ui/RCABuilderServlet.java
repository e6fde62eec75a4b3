/*
 * Answers GET and POST alike by running ReportBuilder on the request. It returns the report's RCA
 * summary as one JSON object assembled from RCAHTMLBuilder: issue HTML for the application and the
 * device, names, date, analysis time, rounded CPU and memory, the problem count and HTML tags.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * RCABuilderServlet - Responsible for returning the RCA summary of a report as JSON.
 * 
 */
public class RCABuilderServlet extends HttpServlet {
	
	private static final Logger s_logger = LogManager.getLogger(RCABuilderServlet.class);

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

			YCrashResult ycResult = ReportBuilder.process(request, response);

			// For an invalid result, return the error page.
			if (ycResult == null || !ycResult.isValid()) {
				// For a null or invalid result, the message is stored in the session and the body
				// is the plain text "yc-error.jsp" rather than JSON.
				UserErrorUtil.setErrorMsgInSession("Sorry, no data found! Failed to load report!", request);
				response.getWriter().write("yc-error.jsp");
				return;
			}

			String issuesInApp = RCAHTMLBuilder.buildAppSummary(ycResult);
			String issuesInDevice = RCAHTMLBuilder.buildDeviceSummary(ycResult);

			// Building JSON data.
			JSONObject obj = new JSONObject();
			obj.put("appIssues", issuesInApp);
			obj.put("deviceIssues", issuesInDevice);
			obj.put("appname", RCAHTMLBuilder.appName(ycResult, request));
			obj.put("devicename", RCAHTMLBuilder.deviceName(ycResult, request));
			obj.put("date", RCAHTMLBuilder.date(ycResult));
			obj.put("analysisTime", RCAHTMLBuilder.time(ycResult));
			// Math.round of a float returns an int, so a CPU value of 12.6 is sent as 13.
			obj.put("CPU", Math.round(RCAHTMLBuilder.getCPUPercentage(ycResult)));
			obj.put("memory", Math.round(RCAHTMLBuilder.getMemoryPercentage(ycResult)));
			obj.put("problemCount", ycResult.getRcaReport().getProblemCounter());
			// A result without notes has its tags built from an empty string.
			obj.put("tags", TagServlet.buildHTMLTags(ycResult.getNotes() != null ? ycResult.getNotes().getTags() : "", true));

			response.setContentType("application/json");
			response.getWriter().write(obj.toString());

		} catch (Exception e) {
			// Exceptions are only logged and nothing is written, so the caller receives an empty
			// body.
			s_logger.error("Failed to build the RCA report: " + ExceptionUtil.getDetails(e));
		}
	}
}
