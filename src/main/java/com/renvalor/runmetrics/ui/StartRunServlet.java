/*
 * Opens a run report: it picks a storage reader from the "st" and "run.path" request parameters
 * and checks that its directory is valid. It then queues three report-building jobs (GC, thread
 * dump, heap dump) on one shared pool. Each job's future goes into the HTTP session under a key
 * from sessionKey, so the same reader and data type rebuild that key. The request gets an empty
 * RunReport and is forwarded to the report page. Any failure sends the user to the error page
 * instead.
 */
package com.renvalor.runmetrics.ui;

import com.renvalor.framework.executor.FastThreadExecutor;
import com.renvalor.framework.executor.TimerFutureTask;
import com.renvalor.runmetrics.entity.DataType;
import com.renvalor.runmetrics.entity.RunReport;
import com.renvalor.runmetrics.reader.StorageReader;
import com.renvalor.runmetrics.reader.StorageReaderFactory;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StartRunServlet extends HttpServlet{

	private static final Logger s_logger = LogManager.getLogger(StartRunServlet.class);
	
	public static final String 
	HEAP_MSG = "Heap Statistics data is not available.",
	GC_MSG 	= "Key Performance Indicators data is not available.",
	FT_MSG 	= "Thread Count Summary data is not available."; 
	
	public static final String RUN_REPORT_PAGE = "/run-report.jsp", RUN_REPORT = "runReport";

	/**
	 * ERR_UNNABLE_READ is used when the reader says its storage directory is invalid;
	 * ERR_INVALID_DIR is used when the try block throws an IllegalStateException.
	 */
	public static final String ERR_UNNABLE_READ = "Unable to locate records", ERR_INVALID_DIR="Unable to read records";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	/**
	 * One static pool is shared by every request and every servlet instance; each successful
	 * request adds three jobs to it.
	 */
	public static final FastThreadExecutor BUILDER_THREAD_POOL = new FastThreadExecutor("run-report-builder");

	/**
	 * GET and POST both end up here, so the two verbs behave the same.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		StorageReader reader = null;
		try {
			String path = request.getParameter("run.path");
			String storage = request.getParameter("st");
			s_logger.info("path:" + path + ", storage: " + storage);
			// The "st" value chooses the reader type and "run.path" gives its directory; both are
			// passed on unchecked, so their validation rests with the factory and the reader.
			reader = StorageReaderFactory.selectStorageReader(storage,path);
			s_logger.info(reader + " is used");
			// An invalid directory stops the request before any job is queued or any session entry
			// is written.
			if(!reader.isStorageDirValid()) {
				UserErrorUtil.routeToErrorPage(StartRunServlet.ERR_UNNABLE_READ, request.getServletContext(), request, response, App.RUN_METRICS);
				return;
			}
			RunReport runReport =  new RunReport();
			request.setAttribute(RUN_REPORT, runReport);
			HttpSession session = request.getSession();
			// The jobs are queued before the forward, so the page renders while they may still be
			// running. The futures stored in the session are how their results are reached
			// afterwards.
			TimerFutureTask gcResult =BUILDER_THREAD_POOL.dropJobToExecutor( new ReportBuilderJob(reader, request, DataType.GC)) ;
			session.setAttribute( sessionKey(reader,DataType.GC), gcResult);
			TimerFutureTask tdResult =BUILDER_THREAD_POOL.dropJobToExecutor(  new ReportBuilderJob(reader, request, DataType.THREAD_DUMP));
			session.setAttribute( sessionKey(reader,DataType.THREAD_DUMP), tdResult);
			TimerFutureTask hdResult =BUILDER_THREAD_POOL.dropJobToExecutor(  new ReportBuilderJob(reader, request, DataType.HEAP_DUMP));
			session.setAttribute( sessionKey(reader,DataType.HEAP_DUMP), hdResult);
			// In test mode the method returns once the jobs are queued and stored, skipping the
			// forward to the JSP.
			if (TContext.isTest()) return;
			getServletConfig().getServletContext().getRequestDispatcher(RUN_REPORT_PAGE).forward(request, response);
		} catch(IllegalStateException e) {
			UserErrorUtil.routeToErrorPage(ERR_INVALID_DIR, request.getServletContext(), request, response, App.RUN_METRICS);
		} catch(Exception e) {
			s_logger.error("Failed to handled error: " + ExceptionUtil.getDetails(e));
			UserErrorUtil.routeToErrorPage("Failed to handle your request", request.getServletContext(), request, response, App.RUN_METRICS);
		}
	}
	
	/**
	 * The key is the storage directory string joined with the data type's string form, with no
	 * separator. For example, "/runs/a" and a type that prints as "GC" give "/runs/aGC".
	 */
	public static String sessionKey(final StorageReader reader, final DataType datatype) {
		String sessionKey = reader.getStorageDir() + datatype;
		s_logger.info("SessionKey: " + sessionKey);
		return sessionKey;
	}

}
