/*
 * Defines the findings a GC analysis can report. Each carries display text, and some also carry a
 * button label and a relative recommendation page. logMessage() builds a log line from the text
 * and the "FILE" value in the log4j ThreadContext, so it reports whatever file name the current
 * thread stored under that key. widget() renders an HTML button linking to the recommendation
 * page, or an empty string when the constant has no page. The static strings are shared message
 * and HTML fragments for user-facing notices.
 */
package com.renvalor.framework;

import com.renvalor.diamondgc.reporter.HTMLGCReporter;
import com.renvalor.util.AppOffering;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.ReportURL;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.ThreadContext;

public enum BusinessOppurtunity {
	
	MEMORY_LEAK ("Memory leak", "resolve memory leak", "./gc-recommendations/memory-leak-solution.jsp"),
	CONSECUTIVE_FULL_GC ("Consecutive Full GCs", "resolve consecutive Full GCs", "./gc-recommendations/consecutive-full-gc-solution.jsp"),
	POOR_THROUGHPUT ("Poor Throughput", "increase throughput","./gc-recommendations/through-solution.jsp"),
	APP_WAITING_FOR_RESOURCES ("App waiting for resources", "fix this problem", "./gc-recommendations/real-greater-user-and-sys-solution.jsp"),
	SYS_MORE_THAN_USER_TIME ("System time more than user time", "reduce sys time","./gc-recommendations/sys-greater-user-solution.jsp"),
	/**
	 * Constants built with the one-argument constructor leave widgetText and widgetURL null, so
	 * widget() returns "" and widgetURL() returns null for them.
	 */
	FREQUENT_METADATA_GC_THRESHOLD ("Frequent Metadata GC Threshold"),
	EVACUATION_GC_THRESHOLD ("Evacuation GC Threshold"),
	LONG_PAUSE("Long GC Pause(s)", "reduce long GC pause", "./gc-recommendations/long-pause-solution.jsp"), 
	SAFE_POINT("Safe Point Threshold Exceeded", "better understand safepoint", "./gc-recommendations/safe-point-solution.jsp"),
	ALLOCATION_STALL("Application Threads stalled (i.e. paused) to keep up with GC", "better understand Allocation Stalled", "./gc-recommendations/allocation-stall-solution.jsp"),
	STRING_DEDUPLICATION ("-XX:+UseStringDeduplication may be passed for better performance"),
	USE_COMPRESSED_OOPS ("-XX:+UseCompressedOops is not recommended"),
	USE_GCLOG_FILE_ROTATION ("-XX:+UseGCLogFileRotation is not recommended"),
	CMS_DEPRECATED ("CMS GC is deprecated"),
	SYSTEM_GC ("System GC is explicitly invoked"),
	LOWER_GEN_SIZE ("Lower Genration size"),
	G1_GENERATIONAL_SPACE_CONFIGURED ("G1 Generation space is configured"),
	MANY_METADATA_THRESHOLD ("Too many metadata thresholds are triggered"),
	SESSION_DURATION_LIMITED ("Session duration is limited"),
	FILE_SIZE_LARGE ("Uploaded file is too large"),
	IMPORTANT_G1_ARGUMENTS ("Important G1 GC arguments");

	private String text;
	private String widgetText;
	private String widgetURL;
	
	public static final String BUSINESS_OPPURTUNITY = "Business Oppurtunity: ";
	/**
	 * Computed once at class initialisation from HTMLGCReporter.newLine(), unlike the literal
	 * constants around it.
	 */
	public static final String CONTACT_US =  HTMLGCReporter.newLine();
	public static final String REC_BUTTON_PREFIX = "<a target='_blank' class='btn btn-danger' style='border-radius: 4px;' role='button' href='";
	
	public static final String MARKETING_TEXT = "purchase <a href=\"pricing.jsp\"><u>\"Pro\" or \"Pro++\" or \"Enterprise\" version</u></a>";
	/**
	 * PURCHASE_ENTERPRISE and RECOMMEND_ENTERPRISE share MARKETING_TEXT so both show the same
	 * pricing link, and REPORT_EXPIRED embeds PURCHASE_ENTERPRISE in turn.
	 */
	public static final String PURCHASE_ENTERPRISE = "Please " + MARKETING_TEXT;
	public static final String RECOMMEND_ENTERPRISE = "We recommend you to " + MARKETING_TEXT;
	public static final String FILE_SIZE_TOO_LARGE ="File size is too large. We recommend:<br/>1. Break down the file in to smaller files and upload once again<br/>2. ";
	public static final String REPORT_EXPIRED ="Apologies. As we are offering this as a free service, reports will expire after 30 days. " +PURCHASE_ENTERPRISE;

	BusinessOppurtunity (String text) {
		this.text = text;
	}

	BusinessOppurtunity (String text, String widgetText, String widgetURL) {
		this.text = text;
		this.widgetText= widgetText;
		this.widgetURL = widgetURL;
	}

	public String logMessage() {
		// If no "FILE" key is set in the thread's context, ThreadContext.get returns null and the
		// message ends with the text "GC File:null".
		return BUSINESS_OPPURTUNITY + text +", GC File:"+ThreadContext.get("FILE");
	}
	
	public String widget(HttpServletRequest request) {
		// For MEMORY_LEAK this yields "Read our recommendations to <a ...
		// href='./gc-recommendations/memory-leak-solution.jsp'>resolve memory leak</a>". For
		// requests accepted by AppOffering.isYCrashReport, "?" plus ReportURL.ycParam(request)
		// goes right after the .jsp path, before the closing quote.
		if (StringUtil.isValid(widgetURL)) {
			// The parameter is joined with "?", so it relies on widgetURL having no query string
			// of its own; none of the paths declared above have one.
			String ycURLParam = AppOffering.isYCrashReport(request) ? "?" +ReportURL.ycParam(request) : "";
			return "Read our recommendations to "+REC_BUTTON_PREFIX + widgetURL + ycURLParam+"'>"+widgetText+"</a>";
		}

		return "";
	}
	
	public String widgetURL() {
		return widgetURL;
	}

}
