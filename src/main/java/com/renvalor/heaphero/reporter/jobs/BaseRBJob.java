/*
 * Abstract base for report-building jobs: subclasses put their work in doRBWork, and doWork wraps
 * that call so the current thread's name is prefixed with the concrete class's simple name while
 * it runs. The old name is restored in a finally block, even if doRBWork throws. Every constructor
 * chains to the three-argument form, so the web response, HTML builders and request are always
 * set. The API response and the ProblemPrinter stay null unless a constructor that takes them is
 * used.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.executor.Job;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;

import javax.servlet.http.HttpServletRequest;

public abstract class BaseRBJob extends Job {

	protected ReportResponse webResponse;
	protected HeapHeroJSONResponse apiResponse;
	protected HeapHTMLBuilders heapHtmlBuilder;
	protected HttpServletRequest request;
	protected ProblemPrinter rcaReport;
	
	
	public BaseRBJob(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilders, HttpServletRequest request) {
		this.heapHtmlBuilder = heapHtmlBuilders;
		this.webResponse = webResponse;
		this.request = request;
	}
	
	public BaseRBJob(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilders, HttpServletRequest request) {
		this(webResponse, heapHtmlBuilders, request);
		this.apiResponse = apiResponse;
	}
	
	public BaseRBJob(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReport, HttpServletRequest request) {
		this(webResponse, heapHtmlBuilders, request);
		this.rcaReport = rcaReport;
	}
	
	public BaseRBJob(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReport, HttpServletRequest request) {
		this(webResponse, heapHtmlBuilders, rcaReport, request);
		this.apiResponse = apiResponse;
	}
	
	@Override
	public Object doWork() throws Exception {
		// Saved before renaming so the finally block can put it back.
		String originalName = Thread.currentThread().getName();
		try {
			setLoggerFriendlyName(originalName);
			return doRBWork();
		} finally {
			Thread.currentThread().setName(originalName);
		}
	}

	/**
	 * For example, a subclass named FooJob running on a thread named worker-3 shows up as
	 * FooJob-worker-3; any exception from setName is swallowed so it never stops the job.
	 */
	private void setLoggerFriendlyName(String originalName) {
		try {
			Thread.currentThread().setName(getClass().getSimpleName() + "-" + originalName);
		} catch (Exception e) {
			// Renaming is best effort only
		}
	}
	
	public abstract Object doRBWork() throws Exception;
	
}
