package com.renvalor.ycrash.ui;

import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.ui.FastThreadS3ProcessServlet;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.report.ReportURL;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Opens an incident's stored thread dump analysis (yc-load-report-ft): the dumps its report URL names
 * are analysed again into the session, then the single or multi dump report page is shown.
 */
public class ReportLoaderFTServlet extends ReportLoaderServlet {
	private static final Logger s_logger = LogManager.getLogger(ReportLoaderFTServlet.class);

	public static final String ANALYSIS_RESULT = "fastThreadAnalysisResult1";
	public static final String COMPARATIVE_RESULT = "ComparativeAnalysisResult";

	/**
	 * The request carries the attributes of the analysis' report URL (populateORequest); "p" names
	 * the dump files. Gives SUCCESS (MULTIPLE_DUMPS for a comparison of several dumps) when the
	 * session then holds the analysis.
	 */
	public static ResultType loadFTAnalysisResultToSession(HttpServletRequest request) throws Exception {
		request.getSession().removeAttribute(COMPARATIVE_RESULT);
		request.getSession().removeAttribute(ANALYSIS_RESULT);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new FastThreadS3ProcessServlet().doProcess(request, response);
		s_logger.info("Thread dump analysis loaded: " + response.getContentAsString());
		if (request.getSession().getAttribute(ANALYSIS_RESULT) == null) {
			return ResultType.FAULT;
		}
		return request.getSession().getAttribute(COMPARATIVE_RESULT) != null ? ResultType.MULTIPLE_DUMPS : ResultType.SUCCESS;
	}

	@Override
	protected ResultType loadAnalysisResultToSession(HttpServletRequest oRequest) throws Exception {
		return loadFTAnalysisResultToSession(oRequest);
	}

	@Override
	protected String getPrefixURL(ResultType resultType) {
		switch (resultType) {
			case SUCCESS:
				return "/" + ReportURL.threadDump.getUrlPrefixes()[2] + "?dumpId=1";
			case MULTIPLE_DUMPS:
				return "/" + ReportURL.threadDump.getUrlPrefixes()[1] + "?";
			case FAULT:
				return "/" + ReportURL.FAULT_FT_REPORT_URL;
			default:
				return "/" + ReportURL.NO_DATA_FT_REPORT_URL;
		}
	}

	@Override
	protected YCrashDataType dataType() {
		return YCrashDataType.THREAD_DUMP;
	}

	@Override
	protected Class getJSONResponseClass() {
		return FastThreadJSONResponse.class;
	}
}
