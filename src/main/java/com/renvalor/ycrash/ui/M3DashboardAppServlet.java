/*
 * Returns the JSON for the app-level dashboard: a paged metrics table, the data points filled in
 * alongside it, and throughput-average data points over a chosen time window. doProcess reads the
 * window, app and paging parameters, lists the metric files for the covered days through StoreMan,
 * and groups and builds them with M3MetricsReader. It passes the results to
 * M3LandingPageHTMLBuilder. GET and POST are handled the same way.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.diamondgc.entity.DateFormat;
import com.renvalor.diamondgc.reporter.HTMLGCReporter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.api.m3.M3MetricsReader;
import com.renvalor.ycrash.entity.m3.M3ReportResponse;
import com.renvalor.ycrash.report.M3LandingPageHTMLBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class M3DashboardAppServlet extends HttpServlet {
	
	
	private static final Logger s_logger = LogManager.getLogger(M3DashboardAppServlet.class.getName());

	
	public static final String START_DATE = "startDate";
	
	public static final String END_DATE = "endDate";
	
	public static final String PAGE_NO = "page";
	
	public static final String LIMIT = "limit";
	
	public M3DashboardAppServlet() {
    super();
  }
	
	@Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
					throws IOException, ServletException {
    doProcess(request, response);
  }

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response)
					throws IOException, ServletException {
    doProcess(request, response);
  }
  
  public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException,
																																													ServletException {
  	try {
			String startDateTime = request.getParameter(START_DATE);
			String endDateTime = request.getParameter(END_DATE);
			String appName = request.getParameter("app");
			// Page and limit are required integers; a missing or non-numeric value throws
			// NumberFormatException, which is caught below, so no body is written.
			int pageNo = Integer.parseInt(request.getParameter(PAGE_NO));
			int limit = Integer.parseInt(request.getParameter(LIMIT));
			// The number of hours in the window decides the chart date format used for every
			// series below.
			String noOfHrs = M3MetricsReader.getNoofHrsSelected(startDateTime, endDateTime);
			DateFormat dateFormat = HTMLGCReporter.getDateFormat(Boolean.FALSE, noOfHrs);
			String[] startDate = startDateTime.split("T");
			String[] endDate = endDateTime.split("T");
			// Only the date halves before T narrow the directory scan by day, and the full times
			// then filter the files.
			List<String> allStoragePaths = StoreMan.filterFiles(StoreMan.m3RootDir() + StoreMan.getStorageHandler().separator()+ StoreMan.defaultOU(), startDate[0], endDate[0]);
			Map<String, List<String>> allFiles = M3MetricsReader.getAllFilePaths(allStoragePaths, appName,startDateTime, endDateTime);
			// No filter token is passed here, unlike the single-JVM actions view, and pageNo with
			// limit select which slice of the grouped files is built.
			Map<String, M3ReportResponse> responses = M3MetricsReader.build(allFiles,startDateTime,endDateTime,null, dateFormat, pageNo, limit);
			JSONObject json = new JSONObject();
			// Passed empty into the table builder and then stored under dataMetrics, so whatever
			// the builder adds to it goes out with the response.
			JSONObject dataPoints = new JSONObject();
			// The size of the full file map, not of the built page, is given as the total so the
			// table can work out its paging.
			json.put("metricsTable", M3LandingPageHTMLBuilder.buildAppMetricsTable(responses, dataPoints,pageNo,allFiles.size(),limit));
			json.put("dataMetrics", dataPoints);
			json.put("throughPutAvgDataPoints",M3LandingPageHTMLBuilder.buildThroughPutAvgDataPoints(responses, dateFormat));
			response.setContentType("application/json");
			response.getWriter().write(json.toString());
		} catch (Exception e) {
			s_logger.error("Failed to add the tags to MetaData.txt: " + ExceptionUtil.getDetails(e));

		}
  }
}
