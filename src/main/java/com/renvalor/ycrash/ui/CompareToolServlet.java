/*
 * Serves a comparison of two analysis reports whose links arrive in the request parameters
 * baseline and benchmark. For each side, buildHttpRequest turns the link's query string into a
 * mock request that ReportBuilder.process analyses. The two results then pass through six
 * comparison steps, and all of their tables go into one CompareReport. A hyperlink is then added
 * for each side. The finished report is stored as the request attribute result, and the request is
 * forwarded to the compare JSP unless TContext.isTest() is true.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.comparator.GCComparator;
import com.renvalor.ycrash.comparator.HeapComparator;
import com.renvalor.ycrash.comparator.NetstatComparator;
import com.renvalor.ycrash.comparator.ProcessesComparator;
import com.renvalor.ycrash.comparator.StorageComparator;
import com.renvalor.ycrash.comparator.ThreadComparator;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.compare.CompareReport;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.gc.YCrashGCResult;
import com.renvalor.ycrash.entity.heap.YCrashHeapResult;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;
import com.renvalor.ycrash.entity.netstat.compare.CompareReportNetstat;
import com.renvalor.ycrash.entity.thread.YCrashThreadResult;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.report.DashboardCalendarHTMLBuilder;
import com.renvalor.ycrash.report.DashboardRecentHTMLBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class CompareToolServlet extends HttpServlet {

	private static final Logger 	s_logger 					= LogManager.getLogger(CompareToolServlet.class);

	/**
	 * Request attribute under which the forwarded JSP finds the CompareReport.
	 */
	public static final String RESULT 					= "result";
	/**
	 * Request parameter names, each holding one report's link; buildHyperlinks also compares
	 * reportType against BASELINE to choose which hyperlink setter it calls.
	 */
	public static final String BASELINE 				= "baseline";
	public static final String BENCHMARK 				= "benchmark";

	/**
	 * Marks where the query string starts inside a report link; buildHttpRequest uses it with its
	 * length.
	 */
	public static final String QUERY_STRING_START 		= "?";
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@SuppressWarnings("unchecked")
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// Both results are built before any comparison; a side whose link fails to analyse comes
		// back null, and its comparisons receive null for that side.
		try {
			YCrashResult baselineResult = buildYCResult(request, BASELINE);
			YCrashResult benchmarkResult = buildYCResult(request, BENCHMARK);

			CompareReport cReport = new CompareReport();

			doNetstatComparison(cReport, baselineResult, benchmarkResult);

			doProcessComparison(cReport, baselineResult, benchmarkResult);

			doStorageComparison(cReport, baselineResult, benchmarkResult);

			doGCComparison(cReport, baselineResult, benchmarkResult);

			doThreadComparison(cReport, baselineResult, benchmarkResult);

			doHeapComparison(cReport, baselineResult, benchmarkResult);
			
			// Hyperlinks are built from the raw parameters rather than from the results, so they
			// are attempted even when a result is null; each side falls back to "-" on its own
			// failure.
			buildHyperlinks(cReport, request, BASELINE);

			buildHyperlinks(cReport, request, BENCHMARK);

			// Reached only when every step above returned; after an exception the attribute stays
			// unset, yet the finally block still forwards to the JSP.
			request.setAttribute(RESULT, cReport);
		} catch (Exception e) {
			s_logger.error("Failed to process CompareTool request: " + ExceptionUtil.getDetails(e));
		} finally {
			// The forward sits in finally so the page is rendered whether or not the comparison
			// succeeded; when TContext.isTest() is true no forward happens.
			if(!TContext.isTest()) {
				getServletConfig().getServletContext().getRequestDispatcher("/yc-dashboard-compare-report.jsp").forward(request, response);
			}
		}
	}

	public static void doNetstatComparison(CompareReport cReport, YCrashResult baselineResult,
			YCrashResult benchmarkResult) {
		// A side's part is read only from a non-null result, otherwise the comparator receives
		// null for it; the five comparison methods below follow the same pattern with their own
		// part and setter.
		NetstatAnalysisResult baselineNetstatResult = baselineResult != null? baselineResult.getNetstatResult() : null;
		NetstatAnalysisResult benchmarkNetstatResult = benchmarkResult != null? benchmarkResult.getNetstatResult() : null;
		CompareReportNetstat crNetwork = NetstatComparator.compare(baselineNetstatResult, benchmarkNetstatResult);

		cReport.setCompareReportNetwork(crNetwork);
	}

	public static void doProcessComparison(CompareReport cReport, YCrashResult baselineResult, YCrashResult benchmarkResult) {
		TopAnalysisResult baselineTopResult = baselineResult != null? baselineResult.getTopResult() : null;
		TopAnalysisResult benchmarkTopResult = benchmarkResult != null?  benchmarkResult.getTopResult() : null;
		CompareTable process = ProcessesComparator.compare(baselineTopResult, benchmarkTopResult);

		cReport.setCompareReportProcess(process);
	}

	public static void doStorageComparison(CompareReport cReport, YCrashResult baselineResult, YCrashResult benchmarkResult) {
		List<DFData> baselineStorageResult = baselineResult != null? baselineResult.getDfDatas() : null;
		List<DFData> benchmarkStorageResult = benchmarkResult != null? benchmarkResult.getDfDatas() : null;
		CompareTable storage = StorageComparator.compare(baselineStorageResult, benchmarkStorageResult);

		cReport.setCompareReportStorage(storage);
	}

	public static void doGCComparison(CompareReport cReport, YCrashResult baselineResult, YCrashResult benchmarkResult) {
		YCrashGCResult baselineGCResult = baselineResult != null? baselineResult.getGcResult() : null;
		YCrashGCResult benchmarkGCResult = benchmarkResult != null? benchmarkResult.getGcResult() : null;
		CompareTable compareGCReport = GCComparator.compare(baselineGCResult, benchmarkGCResult);

		cReport.setCompareReportGC(compareGCReport);
	}

	public static void doThreadComparison(CompareReport cReport, YCrashResult baselineResult, YCrashResult benchmarkResult) {
		YCrashThreadResult baselineThreadResult = baselineResult != null? baselineResult.getThreadResult() : null;
		YCrashThreadResult benchmarkThreadResult = benchmarkResult != null? benchmarkResult.getThreadResult() : null;
		CompareTable compareThreadReport = ThreadComparator.compare(baselineThreadResult, benchmarkThreadResult);

		cReport.setCompareReportThread(compareThreadReport);
	}

	public static void doHeapComparison(CompareReport cReport, YCrashResult baselineResult, YCrashResult benchmarkResult) {
		YCrashHeapResult baselineHeapResult = baselineResult != null? baselineResult.getHeapResult() : null;
		YCrashHeapResult benchmarkHeapResult = benchmarkResult != null? benchmarkResult.getHeapResult() : null;
		CompareTable compareReportHeap = HeapComparator.compare(baselineHeapResult, benchmarkHeapResult);

		cReport.setCompareReportHeap(compareReportHeap);
	}

	protected static YCrashResult buildYCResult(HttpServletRequest oRequest, String reportType) {
		try {
			// The parameter holds a whole report link; only its query string reaches
			// ReportBuilder, since buildHttpRequest keeps nothing else.
			String reportURL = oRequest.getParameter(reportType);
			MockHttpServletRequest request = buildHttpRequest(reportURL);
			// The mock response is discarded; only the returned result is used.
			MockHttpServletResponse response = new MockHttpServletResponse();
			YCrashResult oResult = ReportBuilder.process(request, response);
			return oResult;
		} catch (Exception e) {
			// Any failure is logged and turns into null, which every comparison step accepts.
			s_logger.error("Failed to buildBaselineYCResult: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	public static void buildHyperlinks(CompareReport cReport, HttpServletRequest request, String reportType) {
		try {
			// The same link is parsed again into a mock request, from which StoreMan derives the
			// RCA storage folder and then the Incident that supplies the link's label and time.
			StringBuilder storageDir = StoreMan.computeStorageDir(buildHttpRequest(request.getParameter(reportType)), Workflow.RCA);
			Incident incident = StoreMan.transformToIncident(storageDir.toString());

			// The label prefers the app name and falls back to the device name when
			// StringUtil.isValid rejects the app name.
			String name = StringUtil.isValid(incident.appName()) ? incident.appName() : DashboardCalendarHTMLBuilder.computeDeviceName(incident);
			String time = DashboardRecentHTMLBuilder.buildAbsoluteTime(incident.getwww().ts);

			String url = request.getParameter(reportType);
			// A link rejected by isWebLink reaches the catch below, so that side shows "-" instead
			// of an anchor.
			if(!isWebLink(url)) {
				throw new IllegalArgumentException("Unsupported link scheme in " + reportType);
			}

			StringBuilder builder = new StringBuilder();
			// The link and name are escaped because they sit inside a single-quoted href and
			// inside element text; the time string is appended as buildAbsoluteTime produces it.
			builder.append("<a href='" + escapeHtml(String.valueOf(url)) + "'").append("  target=\"_blank\"").append("> <u style =\"color:#72C02C;\">")
			.append(time).append(" | ").append(escapeHtml(String.valueOf(name))).append("</u></a>");
			// Any reportType other than BASELINE is written to the benchmark side.
			if(reportType.equals(BASELINE)) {
				cReport.setBaseLineHyperLink(builder.toString());
			} else {
				cReport.setBenchMarkHyperLink(builder.toString());
			}
		}
		catch (Exception e) {
			s_logger.error("Failed to buildHyperlinks: " + ExceptionUtil.getDetails(e));
			if(reportType.equals(BASELINE)) {
				cReport.setBaseLineHyperLink("-");
			} else {
				cReport.setBenchMarkHyperLink("-");
			}
		}
	}

	private static boolean isWebLink(String url) {
		if(url == null) {
			return true;
		}
		for(int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if(c == '/' || c == '?' || c == '#') {
				return true;
			}
			if(c == ':') {
				String scheme = url.substring(0, i);
				return scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https");
			}
		}
		// No separator at all means no scheme, so the link counts as relative.
		return true;
	}

	/**
	 * Replaces the five characters that can end a quoted attribute or start markup, so "a<b & 'c'"
	 * becomes "a&lt;b &amp; &#39;c&#39;"; value must not be null, which the call sites ensure by
	 * passing it through String.valueOf first.
	 */
	private static String escapeHtml(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for(char c : value.toCharArray()) {
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Evaluates to 1; since it is not a compile-time constant it is set during class
	 * initialization, before any static method can run.
	 */
	public static final int QUERY_STRING_START_LEN 		= QUERY_STRING_START.length();
	/**
	 * Turns the query part of a report link into parameters of a fresh mock request. Pairs are
	 * split on '&', and each pair only on its first '=', so "a=1&b=x=y" gives a = "1" and b =
	 * "x=y". Values are stored exactly as written, with no URL decoding.
	 */
	protected static MockHttpServletRequest buildHttpRequest(String baselineURL) {
		MockHttpServletRequest newRequest = new MockHttpServletRequest();
		try {
			String parametersString = ParserUtil.plough(baselineURL, QUERY_STRING_START, QUERY_STRING_START_LEN);

			// A link with no usable query string yields an empty request rather than an error.
			if(!StringUtil.isValid(parametersString)) {
				return newRequest;
			}

			String[] parameters = parametersString.split("&");
			for(String parameter : parameters) {
				String[] keyValue = parameter.split("=", 2);
				// A pair without '=' has no value element, so this throws; the catch logs it and
				// the request keeps the pairs set before it.
				newRequest.setParameter(keyValue[0], keyValue[1]);
			}
		} catch (Exception e) {
			s_logger.error("Failed to buildHttpRequest: " + ExceptionUtil.getDetails(e));
		}
		return newRequest;
	}
}
