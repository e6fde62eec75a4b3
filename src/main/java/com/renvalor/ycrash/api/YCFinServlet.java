/*
 * Handles the final packet of an RCA upload. It copies the request into a detached mock request
 * and hands that copy to a background FinThread, which packs the dumps and runs the notification
 * rules. It then builds a JSON object of report and metrics URLs for the caller. GET and POST both
 * go to doProcess. Every URL is derived from the RCA storage directory computed from the request,
 * so buildFinResponse, buildRCAURL and createTicket resolve the same location for the same
 * parameters. Ticket creation runs on the request thread before the response is written, and its
 * failures are logged, not returned.
 */
package com.renvalor.ycrash.api;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.connector.ticket.JiraTicketConnector;
import com.renvalor.framework.connector.ticket.Ticket;
import com.renvalor.framework.connector.ticket.TicketConnector;
import com.renvalor.framework.connector.ticket.TicketConnectorFactory;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.orchestrator.DumpMan;
import com.renvalor.ycrash.orchestrator.NotificationEngine;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletRequest;

public class YCFinServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(YCFinServlet.class);

	public static final String NOTIFICATION_COUNT = "notificationCount";
	public static final String NEW_LINE = "\n";
	public static final String DASHBOARD_REPORT_URL = "dashboardReportURL";
	public static final String GC_METRICS_URL = "gcMetricsURL";
	public static final String THREAD_METRICS_URL = "threadMetricsURL";
	public static final String HD_METRICS_URL = "heapMetricsURL";
	public static final String RCA_REPORT_URL= "RCAReportURL";
	public static final String UPLOAD_APP = "uApp";
	public static final String YC_READER= "yc-reader?";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest parentRequest, HttpServletResponse response)throws IOException, ServletException {
		try {
			s_logger.info("Received RCA Fin packet");
			// The background thread keeps working after the response is written, so it gets its
			// own copy of the parameters and server details instead of the container's request
			// object.
			MockHttpServletRequest request = YCReceiverServlet.buildChildRequest(parentRequest);
			FinThread finThread = new FinThread(request);
			// Started before the response is built, so packing and notification run alongside URL
			// building and ticket creation; the client never waits for them or learns their
			// outcome.
			finThread.start();
			String finResponse = buildFinResponse(parentRequest);
			s_logger.info("ycFin Response: " + finResponse);
			// createTicket catches its own exceptions, so a failed ticket still lets the JSON
			// response be written.
			createTicket(parentRequest);
			HttpResponseUtil.writeResponse(response, finResponse);
		} catch (Exception e) {
			// Any failure in copying, URL building or writing yields a plain-text message instead
			// of JSON; if it happens after start(), the background thread keeps running
			// regardless.
			s_logger.error("Failed to doProcess(): " + ExceptionUtil.getDetails(e));
			HttpResponseUtil.writeResponse(response, "Failed to generate finResponse!");
		}
	}

	/**
	 * Always puts the dashboard, GC and thread metrics URLs, and adds the heap metrics URL only
	 * when heap data is reported; with prefix P, the dashboard entry is P + "/" + the crash report
	 * path for this storage directory.
	 */
	protected static String buildFinResponse(HttpServletRequest request) {
		StringBuilder storageDirPath = StoreMan.computeStorageDir(request, Workflow.RCA);
		WhereWhenWho www = StoreMan.generateWWW(storageDirPath.toString());
		String urlPrefix = ShareURLUtil.urlPrefix(request);
		String apiKey = request.getParameter("apiKey");

		String ycReportURL = new StringBuilder(urlPrefix).append("/").append(StoreMan.computeCrashReportURL(www)).toString();
		String gcURL = buildJSONURL(urlPrefix, www, YCrashDataType.GC, apiKey);
		String ftURL = buildJSONURL(urlPrefix, www, YCrashDataType.THREAD_DUMP, apiKey);

		JSONObject finResponse = new JSONObject();
		finResponse.put(DASHBOARD_REPORT_URL, ycReportURL);
		finResponse.put(GC_METRICS_URL, gcURL);
		finResponse.put(THREAD_METRICS_URL, ftURL);

		//Add HD metrics URL only when JSON data is available
		if (!ReportURL.heapDump.get(null, request).contains("yc-report-no-data.jsp?dumpType=hd")) {
			finResponse.put(HD_METRICS_URL, buildJSONURL(urlPrefix, www, YCrashDataType.HEAP_DUMP, apiKey));
		}

		return finResponse.toString();
	}
	/**
	 * Produces the same value as the DASHBOARD_REPORT_URL entry of buildFinResponse, without
	 * building the metrics URLs.
	 */
	public static String buildRCAURL(HttpServletRequest request) {
		StringBuilder storageDirPath = StoreMan.computeStorageDir(request, Workflow.RCA);
		WhereWhenWho www = StoreMan.generateWWW(storageDirPath.toString());
		String urlPrefix = ShareURLUtil.urlPrefix(request);
		String apiKey = request.getParameter("apiKey");
		String ycReportURL = new StringBuilder(urlPrefix).append("/").append(StoreMan.computeCrashReportURL(www)).toString();
		return ycReportURL;
	}
	/**
	 * Yields prefix + "/" + the reader path from computeYCurl + "&dt=" + the type text +
	 * "&apiKey=" + key, so the extra parameters follow the query begun by YC_READER's "?"; a null
	 * key is appended as the text "null".
	 */
	private static String buildJSONURL(String urlPrefix, WhereWhenWho www, YCrashDataType dataType, String apiKey) {
		return new StringBuilder()
				.append(urlPrefix)
				.append("/")
				.append(StoreMan.computeYCurl(YC_READER, www))
				.append("&dt=")
				.append(dataType.getText())
				.append("&")
				.append("apiKey")
				.append("=")
				.append(apiKey)
				.toString();
	}

	/**
	 * Non-static inner thread that owns the copied request for the whole background run.
	 */
	protected class FinThread extends Thread {

		MockHttpServletRequest request;

		public FinThread(MockHttpServletRequest request) {
			this.request = request;
		}

		@Override
		public void run() {
			try {
				s_logger.info("Fin thread started");
				DumpMan.packDumps(request);
				List<NotificationRule> notifications = NotificationEngine.processIncident(request);
				// The count is stored on the copied request, not the client's; a null rule list
				// counts as zero.
				request.setAttribute(NOTIFICATION_COUNT, (notifications != null) ? notifications.size(): 0);
			} catch(Exception e) {
				// Errors are only logged; the thread is detached, so the client response is
				// unaffected.
				s_logger.error("Failed to doProcess(): " + ExceptionUtil.getDetails(e));
			}
		}
	}

	/**
	 * A ticket is built only when the factory returns a connector; project key, assignee and type
	 * come from the connector's static properties only when those are loaded, and
	 * Ticket.TYPE.valueOf throws on a missing or unknown type name, which the catch logs, so no
	 * ticket is created.
	 */
	public static void createTicket(HttpServletRequest parentRequest) {
		try {
			TicketConnector ticketConnector = TicketConnectorFactory.getTicketConnector();
			if(ticketConnector != null) {
				Ticket ticket = new Ticket();
				if(JiraTicketConnector.jiraProperties != null){
					ticket.setProjectKey(JiraTicketConnector.jiraProperties.getProperty("project-key"));
					ticket.setAssignedTo(JiraTicketConnector.jiraProperties.getProperty("assigned-to"));
					ticket.setType(Ticket.TYPE.valueOf(JiraTicketConnector.jiraProperties.getProperty("type")));
				}
				String appName = parentRequest.getParameter(YCReceiverServlet.APP_NAME);
				// When the request has no app parameter, the name is read from the metadata stored
				// in the RCA directory.
				if(appName == null){
					MetaData metaData = StoreMan.readMetaData(StoreMan.computeStorageDir(parentRequest, Workflow.RCA).toString());
					appName = metaData.getAppName();
				}
				ticket.setSummary(appName + " running on " + parentRequest.getParameter(YCReceiverServlet.DEVICE) + " - had a problem");
				// The full fin response is rebuilt only to pull out the dashboard URL, so the
				// storage directory and all URLs are computed again here.
				ticket.setDescription(appName + " running on " + parentRequest.getParameter(YCReceiverServlet.DEVICE) +
						" - had a problem. yCrash root cause analysis report can be found here: " +
						(new JSONObject(buildFinResponse(parentRequest))).get("dashboardReportURL"));
				ticket.setAppName(appName);
				ticketConnector.create(ticket);
			}
		} catch(Exception e){
			s_logger.error("Failed to create ticket: " + ExceptionUtil.getDetails(e));
		}
	}
}
