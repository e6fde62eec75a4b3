/*
 * Chooses the page a logo links to, the analyzer page a link returns to, the logo image to show
 * and the application name for a servlet request. URL and logo choices test the request URI for
 * known page names and whether the offering is enterprise or enterprise-hosted; enterprise users
 * stay on dashboard or analyzer pages, others go to the index page. appName tries the stored
 * report metadata first and then the "app" request parameter. Each method logs failures inside its
 * try block and then returns its default.
 */
package com.renvalor.ycrash.util;

import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.storage.StoreMan;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCUtil {
	private static final Logger s_logger = LogManager.getLogger(YCUtil.class);
	
	public static final String DASHBOARD_URL = "yc-dashboard-calendar.jsp";
	
	public static final String TOP_ANALYZER_URL = "yc-top-analyzer.jsp";
	public static final String TOP_REPORT_PUBLIC_URL = "yc-report-top-public.jsp";
	public static final String TOP_ANALYZER_LOGO = "yc-top-logo.jpg";
	public static final String YC_WEBSITE_LOGO = "YCrash logo.png";

	public static final String NETSTAT_ANALYZER_LOGO = "yc-netstat-logo.jpg";
	public static final String NETSTAT_ANALYZER_URL = "yc-netStat-analyzer.jsp";
	public static final String NETSTAT_REPORT_PUBLIC_URL = "yc-report-netStat-public.jsp";
	
	public static final String INDEX_URL = "yc-index.jsp";

	
	public static String logoURL() {
		try {
			if (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted()) {
				return DASHBOARD_URL;
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute logoURL: " + ExceptionUtil.getDetails(e));
		}
		return INDEX_URL;
	}
	
	/**
	 * The top pages are checked before the netstat pages. For example, an enterprise request to
	 * yc-top-analyzer.jsp gets TOP_ANALYZER_URL, while a non-enterprise one gets INDEX_URL.
	 */
	public static String analyzerURLs(HttpServletRequest request) {
		try {
			if (request.getRequestURI().contains(TOP_ANALYZER_URL) || request.getRequestURI().contains(TOP_REPORT_PUBLIC_URL)) {
				return AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted() ? TOP_ANALYZER_URL : INDEX_URL;
			} else if (request.getRequestURI().contains(NETSTAT_ANALYZER_URL) || request.getRequestURI().contains(NETSTAT_REPORT_PUBLIC_URL)) {
				return AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted() ? NETSTAT_ANALYZER_URL : INDEX_URL;
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute logoURL: " + ExceptionUtil.getDetails(e));
		}

		// Reached when the URI matches no analyzer page or after a logged exception. This offering
		// check sits outside the try, so an exception here reaches the caller.
		return AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted() ? DASHBOARD_URL : INDEX_URL;
	}
	
	// used by the analyzers only (and public reports). 
	public static String logo(HttpServletRequest request) {
		try {
			// Public report URIs contain neither analyzer page name, so they get YC_WEBSITE_LOGO.
			if (request.getRequestURI().contains(TOP_ANALYZER_URL)) {
				return TOP_ANALYZER_LOGO; 
			} else if (request.getRequestURI().contains(NETSTAT_ANALYZER_URL)) {
				return NETSTAT_ANALYZER_LOGO; 
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute logoURL: " + ExceptionUtil.getDetails(e));
		}
		return YC_WEBSITE_LOGO;
	}
	
	// we need the app name. We try and read it from meta-data ourselves. 
	public static String appName(HttpServletRequest request) {
		try {
			// A null request returns null before any metadata or parameter lookup.
			if (request == null) {
				return null;
			}
			
			String appName = appNameFromMetaData(request);
			if (StringUtil.isValid(appName)) {
				return appName;
			}
			
			// Returns null when the request has no "app" parameter.
			return request.getParameter("app");
			
		} catch (Exception e) {
			s_logger.error("Failed to compute appName: " + ExceptionUtil.getDetails(e));
		}
		
		return null;
	}

	private static String appNameFromMetaData(HttpServletRequest request) {
		try {
			if (!AppOffering.isYCrashReport(request)) {
				return null;
			}
			// taking advantage of this only being called for reports
			String dirPath = StoreMan.computeStorageDir(request, Workflow.RCA).toString();
			MetaData metaData = StoreMan.readMetaData(dirPath);
			// Returning null here lets appName fall back to the request parameter.
			if (metaData == null || metaData.getAppName() == null ) {
				return null;
			}
			return metaData.getAppName();
		} catch (Exception e) {
			s_logger.error("Failed to compute appNameFromMetaData: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
}
