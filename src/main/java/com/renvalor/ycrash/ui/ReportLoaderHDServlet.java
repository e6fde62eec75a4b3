/*
 * Reloads a heap dump analysis by running MyHDReportServlet on the incoming request with a
 * throwaway MockHttpServletResponse. Only the session attribute below decides SUCCESS or FAULT,
 * and getPrefixURL turns that result into the heap report, fault or no-data path.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.ui.MyHDReportServlet;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.report.ReportURL;

import javax.servlet.http.HttpServletRequest;

import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Opens an incident's stored heap dump analysis (yc-load-report-hd): the report its URL names is loaded into
 * the session, then the heap report page is shown.
 */
public class ReportLoaderHDServlet extends ReportLoaderServlet {

	public static final String ANALYSIS_RESULT = "hdJsonResponse";

	@Override
	protected ResultType loadAnalysisResultToSession(HttpServletRequest oRequest) throws Exception {
		// Removed before the run so a heap result left in the session by an earlier request can't
		// be read as this one's.
		oRequest.getSession().removeAttribute(ANALYSIS_RESULT);
		// The mock response's content is never read; the outcome comes through the session alone.
		new MyHDReportServlet().doProcess(oRequest, new MockHttpServletResponse());
		return oRequest.getSession().getAttribute(ANALYSIS_RESULT) != null ? ResultType.SUCCESS : ResultType.FAULT;
	}

	@Override
	protected String getPrefixURL(ResultType resultType) {
		switch (resultType) {
			case SUCCESS:
				// The heap report is prefix index 2 of ReportURL.heapDump, where the GC loader
				// uses index 1.
				return "/" + ReportURL.heapDump.getUrlPrefixes()[2] + "?";
			case FAULT:
				return "/" + ReportURL.FAULT_HD_REPORT_URL;
			// Every ResultType other than SUCCESS and FAULT gets the no-data page.
			default:
				return "/" + ReportURL.NO_DATA_HD_REPORT_URL;
		}
	}

	@Override
	protected YCrashDataType dataType() {
		return YCrashDataType.HEAP_DUMP;
	}

	@Override
	protected Class getJSONResponseClass() {
		return HeapHeroJSONResponse.class;
	}
}
