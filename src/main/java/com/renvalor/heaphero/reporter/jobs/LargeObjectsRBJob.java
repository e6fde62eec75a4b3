/*
 * Passes its five arguments to BaseRBJob and, in doRBWork, hands the inherited fields to
 * WebResponseBuilder.buildLargeObjectsSection, returning that call's result.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds one section of the heap report on a worker thread.
 */
public class LargeObjectsRBJob extends BaseRBJob {

	/**
	 * Keeps no state of its own; BaseRBJob stores every argument, and doRBWork reads them back
	 * through inherited fields.
	 */
	public LargeObjectsRBJob(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReport, HttpServletRequest request) {
		super(webResponse, apiResponse, heapHtmlBuilders, rcaReport, request);
	}

	@Override
	public Object doRBWork() throws Exception {
		// Any exception from the builder leaves doRBWork unchanged.
		return WebResponseBuilder.buildLargeObjectsSection(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
	}
}
