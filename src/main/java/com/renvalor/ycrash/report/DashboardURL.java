/*
 * Maps each dashboard tab to the page names that belong to it, and tells a caller whether the
 * current request falls under that tab by returning the CSS class string active or an empty
 * string.
 */
package com.renvalor.ycrash.report;

import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DashboardURL enumeration maps dashboard tabs to their pages, to know which tab to display as active based on url.
 *
 *
 */

public enum DashboardURL{

	incidents( "yc-dashboard-recent.jsp"),
	calendar( "yc-dashboard-calendar.jsp", "index.jsp", "NO_PAGE"),
	cooltools( "yc-dashboard-tools.jsp"),
	comparereport( "yc-dashboard-compare.jsp", "yc-dashboard-compare-report.jsp" ),
	uploadIncident("yc-dashboard-upload-incident.jsp"),
	notification ("yc-dashboard-notification.jsp");

	/**
	 * NOT_ACTIVE and NONE are both empty, so a caller cannot tell a failed check from a tab that
	 * does not match.
	 */
	public static final String NOT_ACTIVE = "";
	public static final String ACTIVE = "active";
	public static final String NONE = "";
	public static final String NO_PAGE = "NO_PAGE";

	private static final Logger s_logger = LogManager.getLogger(DashboardURL.class);

	private String[] urlPrefixes;

	DashboardURL( String... urlPrefixes ) {
		this.urlPrefixes = urlPrefixes;
	}

	public String[] getUrlPrefixes() {
		return urlPrefixes;
	}

	public String isActive (HttpServletRequest request) {

		try {
			String url = ReportURL.getFullURL(request);
			// A tab is active when the full request URL contains any of its page names. The
			// NO_PAGE entry instead matches any URL without "jsp", so a bare path marks the
			// calendar tab active.
			for (String urlPrefix : urlPrefixes) {
				if (urlPrefix.equals(NO_PAGE) && url.contains("jsp") == false)
					return ACTIVE;
				if (url.contains(urlPrefix))
					return ACTIVE ;
			}
		}
		catch (Exception e) {
			s_logger.error("Failed to build isActive: " + ExceptionUtil.getDetails(e));
			return NOT_ACTIVE;
		}
		return NONE;
	}
}
