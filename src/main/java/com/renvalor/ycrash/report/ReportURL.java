/*
 * Enumerates the report's pages and builds the link for each, carrying the current request's
 * identifying parameters along. Each constant holds one or more URL fragments: the first is the
 * link target, and isActive matches against all of them to highlight the page being viewed. For
 * the GC, thread-dump and heap-dump pages, get picks a no-data, tracker or normal target depending
 * on whether results or files exist. suffixURL then appends the query built by
 * getReportParameters.
 */
package com.renvalor.ycrash.report;

import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum ReportURL
{
	overview("yc-report.jsp?"),
	/**
	 * The extra fragments of gc, threadDump and heapDump serve only isActive, so the tab also
	 * lights up on the JSP pages they lead to and on the no-data pages carrying the matching
	 * dumpType.
	 */
	gc("yc-load-report-gc?", "diamondgc-report.jsp", "dumpType=gc"),
	threadDump("yc-load-report-ft?", "ft-thread-report-multi.jsp", "ft-thread-report.jsp", "dumpType=td"),
	top("yc-report-top.jsp?"),
	disk("yc-report-df.jsp?"),
	netStat("yc-report-netStat.jsp?"),
	vmStat("yc-report-vmstat.jsp?"),
	heapDump("yc-load-report-hd?", "dumpType=hd", "heap-report2_0.jsp"),
	applog("yc-report-applog.jsp?")
	;
	
	public static final String FAULT = "fault";
	public static final String FAULT_PARAM = "&fault=t";
	public static final String NO_DATA_GC_REPORT_URL = "yc-report-no-data.jsp?dumpType=gc";
	public static final String NO_DATA_FT_REPORT_URL = "yc-report-no-data.jsp?dumpType=td";
	public static final String NO_DATA_HD_REPORT_URL = "yc-report-no-data.jsp?dumpType=hd";
	public static final String HD_ANALYSIS_TRACKER = "yc-hd-analysis-tracker.jsp?dumpType=hd&inProgress=t";
	public static final String FAULT_GC_REPORT_URL = "yc-report-no-data.jsp?dumpType=gc&fault=t";
	public static final String FAULT_FT_REPORT_URL = "yc-report-no-data.jsp?dumpType=td&fault=t";
	public static final String FAULT_HD_REPORT_URL = "yc-report-no-data.jsp?dumpType=hd&fault=t";
	
	private static final Logger s_logger = LogManager.getLogger(ReportURL.class);
	
	/**
	 * Fragments passed to the constructor; every constant supplies at least one, which
	 * getUrlPrefix and get read at index 0.
	 */
	private String[] urlPrefixes;
	public static final String NOT_ACTIVE = "";
	public static final String ACTIVE = "active";
	public static final String NONE = "";
	public static final String NO_PARAM = "";
	
	ReportURL(String ...urlPrefixes)
	{
		this.urlPrefixes = urlPrefixes;
	}
	
	public String[] getUrlPrefixes() {
		return urlPrefixes;
	}
	
	public String getUrlPrefix() {
		return urlPrefixes[0];
	}
	
	public String get(HttpServletRequest request)
	{
		return get(null, request);
	}
	
	/**
	 * The result may be null, in which case the existence checks rely on ReportBuilder's file
	 * probes for the request. Heap dump has three cases: an existing report; an analysis still in
	 * progress, shown through the tracker page; otherwise the no-data page, whose errorRedirect is
	 * popup when a thread dump exists and docs when not. Any failure returns NOT_ACTIVE.
	 */
	public String get(YCrashResult result, HttpServletRequest request)
	{
		try
		{
			String uPrefix = null;
			switch(this)
			{
				case gc: uPrefix = (doesGCReportExist(result, request) ? urlPrefixes[0] : NO_DATA_GC_REPORT_URL); break;
				case threadDump: uPrefix = (doesTDReportExist(result, request) ? urlPrefixes[0] : NO_DATA_FT_REPORT_URL); break;
				case heapDump:
				{
					if(doesHDReportExist(result, request))
					{
						uPrefix = urlPrefixes[0]; 
						break;
					}
					else if(ReportBuilder.doesHDAnalysisInProgressFileExist(request))
					{
						uPrefix = HD_ANALYSIS_TRACKER;
						break;
					}
					else uPrefix = NO_DATA_HD_REPORT_URL+(doesTDReportExist(result, request) ? "&errorRedirect=popup" : "&errorRedirect=docs"); 
					break;
				}
				default: uPrefix = urlPrefixes[0];
			}
			
			return suffixURL(uPrefix, request);
		}
		catch (Exception e) {s_logger.error("Failed to build getOverviewURL: " + ExceptionUtil.getDetails(e));}
		
		return NOT_ACTIVE;
	}
	
	/**
	 * A report counts as present when the in-memory result holds it or ReportBuilder finds its
	 * file for this request; the two checks below follow the same rule for thread and heap dumps.
	 */
	public static boolean doesGCReportExist(YCrashResult result, HttpServletRequest request)
	{
		if((result != null && result.getGcResult() != null) || ReportBuilder.doesGCFileExist(request))
			return Boolean.TRUE;
		
		return Boolean.FALSE;
	}
	
	public static boolean doesTDReportExist(YCrashResult result, HttpServletRequest request)
	{
		if((result != null && result.getThreadResult() != null) || ReportBuilder.doesTDFileExist(request))
			return Boolean.TRUE;
		
		return Boolean.FALSE;
	}
	
	public static boolean doesHDReportExist(YCrashResult result, HttpServletRequest request)
	{
		if((result != null && result.getHeapResult() != null) || ReportBuilder.doesHDFileExist(request))
			return Boolean.TRUE;
		
		return Boolean.FALSE;
	}
	
	/**
	 * Joins with & unless the prefix already ends in ?, so yc-report-top.jsp? becomes
	 * yc-report-top.jsp?ou=... while the no-data GC URL gains &ou=...; an invalid prefix yields
	 * NO_PARAM.
	 */
	public static String suffixURL(String uPrefix, HttpServletRequest request)
	{
		if(!StringUtil.isValid(uPrefix))
			return NO_PARAM;
		
		return new StringBuilder(uPrefix).append(uPrefix.endsWith("?") ? "" : "&").append(getReportParameters(request)).toString();
	}
	
	/**
	 * Matches by substring against the full URL including its query, returning active as soon as
	 * any fragment appears.
	 */
	public String isActive(HttpServletRequest request)
	{
		try
		{
			String url = getFullURL(request);
			for(String urlPrefix : urlPrefixes)
			{
				if(url.contains(urlPrefix))
					return "active";
			}
		}
		catch (Exception e) {s_logger.error("Failed to build isActive: " + ExceptionUtil.getDetails(e));}
		
		return NOT_ACTIVE;
	}
	
	/**
	 * Rebuilds the URL the client requested, appending ? and the query string only when one was
	 * sent.
	 */
	public static String getFullURL(HttpServletRequest request)
    {
        StringBuilder requestURL = new StringBuilder(request.getRequestURL().toString());
        String queryString = request.getQueryString();
        return queryString == null ? requestURL.toString() : requestURL.append('?')
                .append(queryString).toString();
    }
	
	/**
	 * Returns &y=t when AppOffering reports a yCrash report request, otherwise (and on failure)
	 * NONE.
	 */
	public static String ycParam(HttpServletRequest request)
	{
		try 
		{
			return AppOffering.isYCrashReport(request) ? "&y=t" : NONE;
		}
		catch (Exception e) {s_logger.error("Failed to compute ycParam: " + ExceptionUtil.getDetails(e));}
		
		return NONE;
	}
	
	/**
	 * A path parameter takes precedence and is the only one forwarded. Otherwise ou falls back to
	 * StoreMan.defaultOU() and app falls back to yc. Absent de or ts become the text null through
	 * String.valueOf, so de=dev1 with no ts gives ...&de=dev1&app=yc&ts=null. Values are
	 * URL-encoded as UTF-8.
	 */
	public static String getReportParameters(HttpServletRequest request)
	{
		try
		{
			String path = request.getParameter("path");
			if(path != null)
				return new StringBuilder().append("path").append("=")
										  .append(URLEncoder.encode(path, "UTF-8"))
										  .toString();
			
			return new StringBuilder().append("ou").append("=").append(URLEncoder.encode(String.valueOf(request.getParameter("ou") != null ? request.getParameter("ou") : StoreMan.defaultOU()), "UTF-8")).append("&")
									  .append("de").append("=").append(URLEncoder.encode(String.valueOf(request.getParameter("de")), "UTF-8")).append("&")
									  .append("app").append("=").append(URLEncoder.encode((request.getParameter("app") != null ? request.getParameter("app") : "yc"), "UTF-8")).append("&")
									  .append("ts").append("=").append(URLEncoder.encode(String.valueOf(request.getParameter("ts")), "UTF-8"))
									  .toString();
		}
		catch (Exception e) {s_logger.error("Failed to get Report Parameters: " + ExceptionUtil.getDetails(e));}
		return NO_PARAM;
	}
}
