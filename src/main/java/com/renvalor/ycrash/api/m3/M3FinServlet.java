/*
 * Answers an M3 fin request by building a list of commands telling the caller which processes to
 * capture. processGC and processTop both run first. They read the request's processed GC JSON
 * files and its top analysis, write per-process metrics, and add a capture command to one shared
 * sorted set for each process that shows a problem, unless the history file records a recent
 * action for it. doProcess then narrows the set to the pids parameter, saves it to the history
 * file with the same timestamp and returns it as JSON.
 */
package com.renvalor.ycrash.api.m3;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.m3.M3ActionType;
import com.renvalor.ycrash.entity.m3.M3FinResponse;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M3FinServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(M3FinServlet.class);

	/**
	 * File name appended to the history directory. The recency checks and saveActions all read and
	 * write this one file.
	 */
	public static final String M3_ACTION_HISTORY = "m3-action-history.txt";
	/**
	 * Request parameter naming the monitored processes as dash-separated ids, for example
	 * "101-202".
	 */
	public static final String PROCESS_IDS = "pids";
	/**
	 * Process id returned when a file name or header cannot be parsed.
	 */
	public static final String NOT_AVAILABLE = "n/a";
	/**
	 * Marks where the process id ends inside an RCA header description.
	 */
	public static final String MARKUP_START = "<";

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			s_logger.info("Received M3 Fin packet");

			// A TreeSet keeps the commands sorted and collapses duplicates, so a process flagged
			// by both GC and top gets one command.
			Set<String> actions = new TreeSet<String>();
			StringBuilder storagePath = StoreMan.computeStorageDir(request, Workflow.M3);

			// m3ActionsHistoryStoragePath maintain the previous actions
			String m3ActionsHistoryStorageDir =
					StoreMan.computeStorageDir(request, Workflow.M3, Boolean.TRUE).toString();
			String m3ActionsHistoryStoragePath = m3ActionsHistoryStorageDir + M3_ACTION_HISTORY;

			// One timestamp is shared by every recency check and by saveActions, so all actions in
			// this request count as taken at the same moment.
			Calendar currentTime = Calendar.getInstance();
			processGC(request, storagePath, m3ActionsHistoryStoragePath, actions, currentTime);
			processTop(request, m3ActionsHistoryStoragePath, actions, currentTime);

			// Filtering runs after both collectors because processTop adds commands without
			// looking at the pids parameter.
			actions = filterActions(request, actions);

			// Only the filtered actions are recorded, so processes dropped by the filter are not
			// suppressed on the next request.
			M3ActionsManager.saveActions(m3ActionsHistoryStoragePath, actions, currentTime);

			// Build the response message back
			String finResponse = buildM3FinResponse(actions);
			s_logger.info("m3Fin Response: " + finResponse);
			HttpResponseUtil.writeResponse(response, finResponse);
		} catch (Exception e) {
			s_logger.error("Failed to doProcess(): " + ExceptionUtil.getDetails(e));
			HttpResponseUtil.writeResponse(response, "Failed to generated finResponse!");
		}
	}

	/**
	 * Keeps only actions whose last word is a monitored PID. With no pids
	 * parameter, every action passes through. For each PID only the first matching action in
	 * sorted order is kept.
	 */
	public static Set<String> filterActions(HttpServletRequest request, Set<String> actions) {

		if (actions == null || actions.size() == 0) {
			return actions;
		}

		Set<String> monitoredPIDs = getMonitoredPIDs(request);

		if (monitoredPIDs == null || monitoredPIDs.size() == 0) {
			return actions;
		}

		Set<String> filteredActions = new TreeSet<String>();
		for (String monitoredPID : monitoredPIDs) {
			for (String action : actions) {
				// The leading space stops pid "12" from matching an action ending in "112".
				if (action.endsWith(" " + monitoredPID)) {
					filteredActions.add(action);
					// Stops after the first match in sorted order, so each PID contributes at most
					// one action.
					break;
				}
			}
		}

		return filteredActions;
	}

	public static Set<String> getMonitoredPIDs(HttpServletRequest request) {

		Set<String> monitoredPIDs = new TreeSet<String>();
		try {

			String pidsString = request.getParameter(PROCESS_IDS);
			// A missing or invalid parameter yields an empty set, which callers treat as monitor
			// every process.
			if (!StringUtil.isValid(pidsString)) {
				return monitoredPIDs;
			}

			String[] pids = pidsString.split("-");
			for (String pid : pids) {
				monitoredPIDs.add(pid);
			}
		} catch (Exception e) {
			// On an exception, the ids added before the failure are still returned.
			s_logger.error("Failed to extract MonitoredPIDs: " + ExceptionUtil.getDetails(e));
		}
		return monitoredPIDs;
	}

	protected static void processTop(HttpServletRequest request, String m3ActionsHistoryStoragePath,
			Set<String> actions, Calendar currentTime) {

		YCrashResult ycResult = ReportBuilder.doTopAnalysis(request, Workflow.M3);
		// CPU and memory of each monitored process (every process when no pids are given)
		Set<String> monitoredPIDs = getMonitoredPIDs(request);
		if (ycResult.getTopResult() != null && ycResult.getTopResult().getTable() != null) {
			for (TaskTableRow row : ycResult.getTopResult().getTable()) {
				// Row ids are compared as strings because the monitored ids come straight from the
				// split parameter text.
				if (monitoredPIDs.isEmpty() || monitoredPIDs.contains(String.valueOf(row.getProcessId()))) {
					M3MetricsWriter.writeTopMetrics(request, row.getCpu(), row.getMemory(), row.getProcessId(), request.getParameter(YCReceiverServlet.APP_NAME));
				}
			}
		}
		ProblemPrinter rcaReport = ycResult.getRcaReport();
		Map<Pattern.Effect, List<ProblemCountDescription>> deviceProblemCountMap = rcaReport.getDeviceProblemCountMap();
		Collection<List<ProblemCountDescription>> values = deviceProblemCountMap.values();
		for (Iterator<List<ProblemCountDescription>> iterator = values.iterator(); iterator.hasNext();) {
			List<ProblemCountDescription> problemCountDescriptions = iterator.next();
			for (Iterator<ProblemCountDescription> problemsIterator = problemCountDescriptions.iterator(); problemsIterator
					.hasNext();) {
				ProblemCountDescription problemCountDescription = problemsIterator.next();
				String headerDescription = problemCountDescription.getHeaderDescription();
				// The process id is taken from the header text. A header that cannot be parsed
				// gives NOT_AVAILABLE.
				String processId = extractProcessIdFromHeader(headerDescription);

				// Top-derived problems are skipped for a process with a recent action, the same
				// rule processGC applies.
				if (M3ActionsManager.isActionTakenRecently(m3ActionsHistoryStoragePath, processId, currentTime)) {
					continue;
				}

				actions.add(M3ActionType.CAPTURE.getCommand() + processId);
			}
		}
	}

	protected static void processGC(HttpServletRequest request, StringBuilder storagePath,
			String m3ActionsHistoryStoragePath, Set<String> actions, Calendar currentTime) {
		try {
			// Lists the files in this request's storage directory that match the GC data type's
			// file name.
			List<String> gcJsonFilePaths = StoreMan.filterFiles(storagePath.toString(), YCrashDataType.GC.fileName());
			if (gcJsonFilePaths == null || gcJsonFilePaths.size() == 0) {
				return;
			}

			for (String gcJsonFilePath : gcJsonFilePaths) {

				String processId = extractProcessId(gcJsonFilePath);

				// Read the processed GC json
				List<String> gcJson = StoreMan.read(gcJsonFilePath);
				// Only the first line of each file is parsed as the GC JSON response.
				GCEasyJSONResponse gcResponse = new Gson().fromJson(gcJson.get(0), GCEasyJSONResponse.class);
				// Metrics are written before the recency check, so they are recorded even when no
				// action is issued.
				M3MetricsWriter.writeGCMetrics(request, gcResponse, processId, request.getParameter(YCReceiverServlet.APP_NAME));

				// Skip processes that already had an action within the threshold time
				if (M3ActionsManager.isActionTakenRecently(m3ActionsHistoryStoragePath, processId, currentTime)) {
					continue;
				}

				// Any reported GC problem triggers a capture command for that process.
				if (gcResponse.getProblem() != null && gcResponse.getProblem().size() > 0) {
					actions.add(M3ActionType.CAPTURE.getCommand() + processId);
				}
			}

		} catch (Exception e) {
			s_logger.error("Failed to doProcess(): " + ExceptionUtil.getDetails(e));
		}
	}

	public static String extractProcessId(String gcJsonFilePath) {

		try {
			// Finds the last path separator. The file name is the text after it, assuming a
			// one-character separator.
			int index = gcJsonFilePath.lastIndexOf(StoreMan.path());
			String fileName = null;
			if (index != -1) {
				fileName = gcJsonFilePath.substring(index + 1);
			}
			// The process id is the file-name prefix before the first dash, so "1234-gc" gives
			// "1234". With no separator, fileName stays null and the exception path returns
			// NOT_AVAILABLE.
			return fileName.substring(0, fileName.indexOf("-"));
		} catch (Exception e) {
			s_logger.error("Failed to extract process Id: " + ExceptionUtil.getDetails(e));
			return NOT_AVAILABLE;
		}
	}

	public static String extractProcessIdFromHeader(String header) {

		try {
			int index = header.lastIndexOf("Process Id:");
			String processIdAfterString = null;
			if (index != -1) {
				// Skips the label by RCAReportItemFactoryYC.PROCESS_ID_LEN characters. If the
				// label is absent, the null here makes the next line throw and NOT_AVAILABLE is
				// returned.
				processIdAfterString = header.substring(index + RCAReportItemFactoryYC.PROCESS_ID_LEN);
			}
			// The id runs up to the next markup start.
			return processIdAfterString.substring(0, processIdAfterString.indexOf(MARKUP_START));
		} catch (Exception e) {
			s_logger.error("Failed to extract process Id: " + ExceptionUtil.getDetails(e));
			return NOT_AVAILABLE;
		}
	}

	/**
	 * Wraps the sorted command set in an M3FinResponse and serializes it with Gson.
	 */
	private static String buildM3FinResponse(Set<String> actions) {

		M3FinResponse response = new M3FinResponse();
		response.setActions(actions);
		return new Gson().toJson(response);
	}
}
