package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;

/**
 * The page a processed upload opens on: the comparison of several dumps, or the report of the
 * only dump.
 */
public class OpeningPageComputer {
	public static final String MULTI_DUMP_PAGE = "/ft-thread-report-multi.jsp";
	public static final String SINGLE_DUMP_PAGE = "/ft-thread-report.jsp?dumpId=1";

	public static String find(MultiDumpAnalysisResult result) {
		if (result != null && result.getAnalysisResults() != null && result.getAnalysisResults().size() > 1) {
			return MULTI_DUMP_PAGE;
		}
		return SINGLE_DUMP_PAGE;
	}
}
