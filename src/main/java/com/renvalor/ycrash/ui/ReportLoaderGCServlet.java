/*
 * Reloads a GC analysis by running MyGCReportServlet on the incoming request with a throwaway
 * MockHttpServletResponse. Success is judged only by whether that run left something under the
 * session key below, and getPrefixURL maps the outcome to the report, fault or no-data page.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.diamondgc.ui.MyGCReportServlet;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.report.ReportURL;

import javax.servlet.http.HttpServletRequest;

import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Opens an incident's stored GC analysis (yc-load-report-gc): the GC log its report URL names is analysed
 * again into the session, then the GC report page is shown.
 */
public class ReportLoaderGCServlet extends ReportLoaderServlet {

	public static final String ANALYSIS_RESULT = "diamondGCAnalysisResult";

	@Override
	protected ResultType loadAnalysisResultToSession(HttpServletRequest oRequest) throws Exception {
		// Cleared first so that a result left from an earlier report in the same session can't
		// pass for this run's success.
		oRequest.getSession().removeAttribute(ANALYSIS_RESULT);
		// The response body is discarded; only the session is read afterwards.
		new MyGCReportServlet().doProcess(oRequest, new MockHttpServletResponse());
		return oRequest.getSession().getAttribute(ANALYSIS_RESULT) != null ? ResultType.SUCCESS : ResultType.FAULT;
	}

	@Override
	protected String getPrefixURL(ResultType resultType) {
		switch (resultType) {
			case SUCCESS:
				// GC uses prefix index 1, where the heap and thread dump loaders use index 2.
				return "/" + ReportURL.gc.getUrlPrefixes()[1] + "?";
			case FAULT:
				return "/" + ReportURL.FAULT_GC_REPORT_URL;
			// Any other ResultType, MULTIPLE_DUMPS included, falls to the no-data page.
			default:
				return "/" + ReportURL.NO_DATA_GC_REPORT_URL;
		}
	}

	@Override
	protected YCrashDataType dataType() {
		return YCrashDataType.GC;
	}

	@Override
	protected Class getJSONResponseClass() {
		return GCEasyJSONResponse.class;
	}
}
