/*
 * Serves a JSON timeline for one JVM of an app over a chosen time window, joining GC, CPU and
 * memory chart data with recorded problem actions. doProcess splits the request into host, PID and
 * start and end times, and gathers metric files through StoreMan and M3MetricsReader. It then
 * builds one action-history path per day with getPaths, reads the files that exist and hands them
 * to buildTimeLineResponse, which keeps the actions for the PID that fall inside the window and
 * turns them into report links. The chart JSON is added onto that timeline object before it is
 * written out, and GET and POST are handled the same way.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.diamondgc.entity.DateFormat;
import com.renvalor.diamondgc.reporter.HTMLGCReporter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.m3.M3ActionsManager;
import com.renvalor.ycrash.api.m3.M3MetricsReader;
import com.renvalor.ycrash.entity.m3.M3Action;
import com.renvalor.ycrash.entity.m3.M3ActionsHistory;
import com.renvalor.ycrash.entity.m3.M3ReportResponse;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class M3ActionsServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(M3ActionsServlet.class.getName());
	
	/**
	 * Request parameter holding host and process id joined by a hyphen, for example web1-4321;
	 * only the first two hyphen-separated parts are read.
	 */
	public static final String JVM = "JVM";
	
	/**
	 * Separator between start and end inside the ts parameter; each side is shaped like
	 * yyyy-MM-ddTHH-mm-ss, a date and a dash-separated time split on T.
	 */
	public static final String TO = "to";
	
	public static final String MSG = "Sorry! Something went wrong";
	
	public static final String NO_PROBLEMS_MSG = "No problems detected!";
	
	public static final String THROUGHPUT_JSON = "throughputJSON";
	
	public static final String PAUSE_TIME_JSON = "pauseTimeJSON";
	
	public static final String OCR_JSON = "ocrJSON";
	
	public static final String CPU_JSON = "cpuJSON";
	
	public static final String MEMORY_JSON = "memoryJSON";
	
	public static final String STATUS = "status";
	
	public static final String MESSAGE = "message";
	
	public static final String HOST = "host";
	
	public static final String PROBLEM_DETECTED = "isProblemsDetected";
	
	public static final String PROCESS_ID_MSG = "Process Id: ";
	
	public static final String RESULTS = "results";
	
	public static final String ACTIONS = "actions";
	
	/**
	 * Pattern applied after the dashes in the time part are turned into colons, so a time of
	 * 10-30-00 is parsed as 10:30:00.
	 */
	public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
	
	public M3ActionsServlet() {
		super();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	/**
	 * All three parameters must be valid before any parsing; otherwise a status false body is
	 * returned with the generic message.
	 */
	public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException,
																											ServletException {
		try {
			String jvm = request.getParameter(JVM);
			String appName = request.getParameter("app");
			String timeStamp = request.getParameter("ts");
			JSONObject JSON = new JSONObject();
			if (StringUtil.isValid(jvm) && 
					StringUtil.isValid(timeStamp) &&
					StringUtil.isValid(appName)) {
				// With jvm web1-4321, host is web1 and pid is 4321; ts is split on the word to
				// into its start and end halves.
				String[] hostPID = jvm.split("-");
				String[] startEndTimes = timeStamp.split(TO);
				String host = hostPID[0];
				String pid = hostPID[1];
				String noOfHrs = M3MetricsReader.getNoofHrsSelected(startEndTimes[0], startEndTimes[1]);
				DateFormat dateFormat = HTMLGCReporter.getDateFormat(Boolean.FALSE, noOfHrs);
				String[] startDate = startEndTimes[0].split("T");
				String[] endDate = startEndTimes[1].split("T");
				
				// Rebuilds the key as host-app-pid, so web1-4321 with app shop gives
				// web1-shop-4321, which is the token used to pick this JVM's metric files.
				String filterToken = hostPID[0]+"-"+appName+"-"+hostPID[1];
				
				/**
				 * M3 metrics Details
				 */
				List<String> allStoragePaths = StoreMan.filterFiles(StoreMan.m3RootDir()+StoreMan.getStorageHandler().separator()+StoreMan.defaultOU(), startDate[0], endDate[0]);
				// The directory scan uses only the date halves, while the exact start and end
				// times are passed here to narrow the files further.
				Map<String,List<String>> allFiles = M3MetricsReader.getAllFilePaths(allStoragePaths,filterToken,startEndTimes[0],startEndTimes[1]);
				// Page 1 with a limit of 1 is requested because only one JVM's metrics are
				// expected for this filter token.
				Map<String, M3ReportResponse> responses = M3MetricsReader.build(allFiles,startEndTimes[0],startEndTimes[1],filterToken,dateFormat,1,1);
				
				/***
				 * Actions Reading From Actions History.
				 */
				
				List<String> storagePaths = isPlainName(host)
						? getPaths(StoreMan.m3RootDir()+StoreMan.getStorageHandler().separator()+StoreMan.defaultOU(),startEndTimes[0].split("T")[0],startEndTimes[1].split("T")[0],host)
						: new ArrayList<String>();

				// Days whose history file is absent are skipped; a host that fails isPlainName
				// yields no paths, so the timeline reports no problems.
				List<M3ActionsHistory> actionsResponses = new ArrayList<M3ActionsHistory>();
				for(String dir : storagePaths) {
					if(StoreMan.doesFileExist(dir)) {
						actionsResponses.add(M3ActionsManager.readActions(dir));
					}
				}
				
				// The timeline object is built first and the remaining keys are added onto it, so
				// both share one response body.
				JSON = buildTimeLineResponse(actionsResponses, pid,startEndTimes[0].split("T"),startEndTimes[1].split("T"),host);
				JSON.put("appname", appName);
				JSON.put(STATUS,true);
				JSON.put(HOST,"Host/IP: " + host);
				
				// Each entry writes the same five keys, so if several entries come back, the one
				// iterated last is what the response carries.
				for(Map.Entry<String, M3ReportResponse> metrics : responses.entrySet()) {
					JSON.put(THROUGHPUT_JSON, metrics.getValue().getGCThroughputJSON());
					JSON.put(PAUSE_TIME_JSON, metrics.getValue().getGCPauseTimeJSON());
					JSON.put(OCR_JSON, metrics.getValue().getGCCreationRateJSON());
					JSON.put(CPU_JSON, metrics.getValue().getCPUJSON());
					JSON.put(MEMORY_JSON, metrics.getValue().getMemoryJSON());
				}
			} else {
				JSON.put(STATUS,false);
				JSON.put(MESSAGE,MSG);
				JSON.put("appname",appName);
				JSON.put(HOST,"");
			}
			// Any exception below is only logged, in which case this method writes no body.
			response.setContentType("application/json");
			response.getWriter().write(JSON.toString());
		} catch (Exception e) {
			s_logger.error("Failed to build M3Actions: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Accepts the host only as a single path segment: any name containing .., a forward slash or a
	 * backslash is rejected before it is joined into a storage path.
	 */
	private static boolean isPlainName(String name) {
		return name != null && !name.contains("..") && !name.contains("/") && !name.contains("\\");
	}
	
	/**
	 * Keeps the actions whose PID matches selectedPID and whose timestamp lies within the window,
	 * both ends included. Each kept action becomes an entry holding its timestamp and an HTML link
	 * to yc-report.jsp that carries the OU, the URL-encoded host and the action timestamp.
	 */
	public static JSONObject buildTimeLineResponse(List<M3ActionsHistory> allActions, String selectedPID, String[] startDate, String []endDate, String de) {
		JSONObject JSON = new JSONObject();
		// A null or empty list gives the no-problems message at once, without parsing the window.
		if(allActions == null || allActions.isEmpty()) {
			JSON.put(MESSAGE,NO_PROBLEMS_MSG);
			JSON.put(PROBLEM_DETECTED,false);
			return JSON;
		}
	  StringBuilder builder = new StringBuilder();
		SimpleDateFormat format = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);
		int problemsCount = 0;
		try {
			Date startDateTime = format.parse(startDate[0]+" "+startDate[1].replace("-", ":"));
			Date endDateTime = format.parse(endDate[0]+" "+endDate[1].replace("-", ":"));
			// the host is placed into a link, so it is URL encoded
			String encodedDe = de == null ? null : URLEncoder.encode(de, "UTF-8");
			JSONArray array = new JSONArray();
			for(M3ActionsHistory actions : allActions) {
				for(M3Action action : actions.getActions()) {
					// The PID is the second space-separated word of the action text, so an action
					// reading word 4321 more matches PID 4321.
					String pid = action.getAction().split(" ")[1];
					String[] timeStamps = action.getTimestamp().split("T");
					
					Date date = format.parse(timeStamps[0]+" "+timeStamps[1].replace("-", ":"));
					// Not before the start and not after the end makes both ends inclusive: an
					// action at exactly the start time is kept.
					if(pid.equals(selectedPID) && !(date.before(startDateTime))
															&& !(date.after(endDateTime))) {
						array.put(new JSONObject()
												.put("date",action.getTimestamp())
												.put("content", new StringBuilder()
														.append("<a class=\"action-report-link\" href=\"yc-report.jsp?ou=")
														.append(StoreMan.defaultOU()).append("&de=").append(encodedDe)
														.append("&app=yc&ts=").append(action.getTimestamp())
														.append("\">").append(PROCESS_ID_MSG).append(pid)
														.append("</a>").toString()));
						problemsCount++;
					}
				}
				// The count and array grow across all histories, and these keys are rewritten
				// after each one, so the final object reflects the totals after the last history.
				if(problemsCount > 0) {
					JSON.put(RESULTS,array);
					JSON.put(PROBLEM_DETECTED,true);
					JSON.put(ACTIONS, problemsCount);
				} else {
					JSON.put(PROBLEM_DETECTED,false);
					JSON.put(MESSAGE,NO_PROBLEMS_MSG);
				}
			}
		}catch (Exception e) {
			// On a parse failure the object is returned as far as it was filled before the error.
			s_logger.error("Failed to build m3 actions timeline: "+ExceptionUtil.getDetails(e));
		}
		return JSON;
	}
	
	/**
	 * Builds one path per calendar day as parentDir/yyyy/MM/dd/host/m3-action-history.txt. Both
	 * dates must be ISO yyyy-MM-dd for LocalDate.parse, and the end date is included.
	 */
	public static List<String> getPaths(String parentDir,String startDate,String endDate,String hostName){
		List<String> storagePaths = new ArrayList<String>();
		LocalDate start = LocalDate.parse(startDate);
		LocalDate end = LocalDate.parse(endDate);
		// If the start date is after the end date the loop never runs and the list is empty; a
		// three-day window gives three paths.
		while(!start.isAfter(end)) {
			// Month and day are zero-padded by hand, so March 7 becomes 03 and 07 in the path,
			// while the 12th stays 12.
			storagePaths.add(new StringBuilder(parentDir)
																.append(StoreMan.getStorageHandler().separator())
																.append(start.getYear()+StoreMan.getStorageHandler().separator())
																.append(start.getMonthValue() >= 10 ? start.getMonthValue() : "0"+start.getMonthValue())
																.append(StoreMan.getStorageHandler().separator())
																.append(start.getDayOfMonth() >= 10 ? start.getDayOfMonth() : "0"+start.getDayOfMonth())
																.append(StoreMan.getStorageHandler().separator())
																.append(hostName).append(StoreMan.getStorageHandler().separator())
																.append("m3-action-history.txt")
																.toString());
			start = start.plusDays(1);
		}
		return storagePaths;
	}
	
	/**
	 * Expects a two-element start/end array in the ts format and renders each side as an HTML
	 * paragraph, with the time dashes turned back into colons.
	 */
	public static String buildTimeStamp(String[] selectedTime) {
		StringBuilder builder = new StringBuilder();
		String[] startDate = selectedTime[0].split("T");
		String[] endDate = selectedTime[1].split("T");
		builder.append("<p>Start Date: ").append(startDate[0]+" "+startDate[1].replace("-", ":")).append("</p>")
						.append("<p>End Date: ").append(endDate[0]+" "+endDate[1].replace("-", ":")).append("</p>");
		return builder.toString();
	}
}
