/*
 * Serves the result of a run report that was started earlier and stored in the HTTP session.
 * doProcess maps run.type to a DataType. getFutureResult then picks a StorageReader from run.path
 * and st, looks up the TimerFutureTask stored under StartRunServlet.sessionKey, waits for its Pair
 * and returns one half of it. A missing path, session or task, a timeout, or any exception yields
 * null, and doProcess turns that into a "Failed to Parse" JSON error.
 */
package com.renvalor.runmetrics.ui;

import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.executor.FastThreadExecutor;
import com.renvalor.framework.executor.TimerFutureTask;
import com.renvalor.entity.Pair;
import com.renvalor.runmetrics.entity.DataType;
import com.renvalor.runmetrics.reader.StorageReader;
import com.renvalor.runmetrics.reader.StorageReaderFactory;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RunDataServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(RunDataServlet.class);

	public static final String RUN_REPORT_PAGE = "/run-report.jsp";
	public static final String RUN_REPORT = "runReport";
	public static final String ERR_INVALID_DIR = "Unable to read records";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public static final FastThreadExecutor BUILDER_THREAD_POOL = new FastThreadExecutor("run-report-builder");
	public static final long MAX_TIME_OUT_PERIOD = 480000L; // 8 mins
	public static final String NO_DATA = "No data found";
	public static final String FAILED_TO_PARSE = "Failed to Parse";
	public static final String INVALID_REQUEST = "Invalid Request";

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			DataType datatype = DataType.fromText(request.getParameter("run.type"));
			// The cast holds because with AcceptType.JSON getFutureResult returns the Pair's
			// second element as a String.
			String jsonResponse = (String) getFutureResult(request, datatype, AcceptType.JSON);
			if (jsonResponse == null) {
				jsonResponse = buildErrorResponse(FAILED_TO_PARSE);
			}
			// Reached for both a real result and the FAILED_TO_PARSE fallback, so a missing result
			// still gets a JSON error body.
			HttpResponseUtil.writeResponse(response, jsonResponse, AcceptType.JSON);
		} catch (Exception e) {
			s_logger.error("Failed to handled error: " + ExceptionUtil.getDetails(e));
		}
	}

	public static String buildErrorResponse(String msg) {
		return (String) APIResponseBuilder.buildErrorResponse(msg, AcceptType.JSON, "runDataResponse");
	}

	public static Object getFutureResult(HttpServletRequest request, DataType datatype, AcceptType acceptType) {
		StorageReader reader = null;
		try {
			String path = request.getParameter("run.path");
			String storage = request.getParameter("st");
			s_logger.info("path:" + path + ", storage: " + storage + ", dataType: " + datatype);
			// An invalid path returns null before any reader is chosen or the session is touched.
			if (!StringUtil.isValid(path)) {
				return null;
			}
			reader = StorageReaderFactory.selectStorageReader(storage, path);
			s_logger.info(reader + " is used");
			// Passing false never creates a session; a report can only be found in a session that
			// already holds the task.
			HttpSession session = request.getSession(Boolean.FALSE);
			s_logger.info("Session Id: " + ((session != null) ? session.getId() : "null"));
			if (session == null) {
				s_logger.error("Looks like session has expired!");
				return null;
			}
			// The key must match the one the task was stored under, so the reader and data type
			// must resolve exactly as they did in StartRunServlet.
			String key = StartRunServlet.sessionKey(reader, datatype);
			TimerFutureTask future = (TimerFutureTask) session.getAttribute(key);
			if (future == null) {
				s_logger.info("FutureTask is empty");
				return null;
			}
			// Any exception from timedGet, including one for exceeding MAX_TIME_OUT_PERIOD, lands
			// in the catch below and yields null.
			Pair pairResponse = (Pair) future.timedGet(MAX_TIME_OUT_PERIOD);
			// OBJECT returns el0 unchanged; every other accept type gets el1 cast to String.
			return (acceptType == AcceptType.OBJECT) ? pairResponse.el0 : (String) pairResponse.el1;
		} catch (Exception e) {
			s_logger.error("Failed to handled error: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
}
