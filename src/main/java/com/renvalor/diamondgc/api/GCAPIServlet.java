/*
 * Handles one GC log submitted through the API and returns a response in the requested accept
 * type. A share URL is built first, then the optional time-filter and initial-timestamp parameters
 * are read, the lines are parsed into a GCLog and analysed, and graphs and a printable report link
 * are added. Each failing stage returns an error response instead of throwing and marks the report
 * as an error. However the try block exits, the finally block saves the report with whatever
 * result and threshold exist so far and then sends the email notification.
 */
package com.renvalor.diamondgc.api;

import com.renvalor.diamondgc.analyzer.DiamondGCAnalysisOrchestrator;
import com.renvalor.diamondgc.api.pojo.Graphs;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.parser.DiamondGCParserOrchestrator;
import com.renvalor.diamondgc.ui.MyGCReportURLGeneratorServlet;
import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;
import com.renvalor.entity.GCThreshold;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.APINotifier;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.Channel;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.ReportSaver;
import com.renvalor.util.StringUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCAPIServlet extends BaseAPIServlet {
	
	protected static final Logger s_logger = LogManager.getLogger(GCAPIServlet.class);
	public static final String LOG_PARSING_FAILED = "GC Log format not recognized. Failed to parse GC Log";
	public static final String LOG_ANALYSIS_FAILED = "Failed to analyze GC Log";
	public static final String GC_XML_ROOT_ELEMENT = "gceasyResponse";
	/**
	 * Token inside NOTIFICATION_BODY that stands for the report link.
	 */
	public static final String URL_TOKEN = "$URL$";
	public static final String NOTIFICATION_SUBJECT = "GCeasy API report";
	public static final String NOTIFICATION_ERROR_BODY = "Hello User!\n Your GC Log couldn't be analyzed.\nCheers,\nAcme Team";
	public static final String NOTIFICATION_BODY = "Hello User!\n Your GCeasy report can be found here: " + URL_TOKEN + ".\nCheers,\nAcme Team";
	
	/**
	 * Passes a null prefix, so the share URL is built from the request's own URL prefix.
	 */
	@Override
	public Object analyze(String filePath, String fileName, List<String> gcLines, HttpServletRequest request, AuthData authData, 
			String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
		
		return analyze(filePath, fileName, gcLines, request, authData, origin, acceptType, xmlRootElement, isNormalizedUnits, null);
	}

	public Object analyze(String filePath, String fileName, List<String> gcLines, HttpServletRequest request, AuthData authData, 
			String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits, String shareURLPrefix) throws Exception {

		// The finally block reads this flag. Every error return below sets it first, so the saved
		// report is flagged as an error.
		boolean isErrorReport = Boolean.FALSE;
		// These four are declared outside the try so the finally block can use them; any of them
		// can still be null there if an early return or exception came first.
		GCAnalysisResult result = null;
		String shareURL = null;
		GCThreshold threshold = null;
		String pdfReport = null;
		try {
			// Generate shareURL - beginning of the method to handle error scenarios as well
			shareURL = StringUtil.isValid(shareURLPrefix) ? generateShareURL(shareURLPrefix, filePath) : generateShareURL(request, filePath);
			// shareURLSuffix turns a null or invalid URL into "", so after this line shareURL is
			// never null.
			shareURL = shareURLSuffix(request, shareURL);

			// Check if isSaveOnly flag is passed
			boolean isSaveOnlyFlag = isSaveOnlyFlagPassed(request);
			// Save-only requests return before any parsing. The finally block still saves the
			// report, with a null result and the error flag false, and still sends the
			// notification.
			if (isSaveOnlyFlag) {
				return APIResponseBuilder.buildSaveOnlyResponse(shareURL, acceptType);
			}

			// Check if time filter parameter is valid
			TimeFilterInput tfInput = null;
			GCEventCalendar initialTimestamp = null;

			try {
				// An invalid time-filter parameter surfaces as IllegalArgumentException, and its
				// message becomes the details of the error response.
				tfInput = TimeFilterInputParser.parse(request);
			} catch (IllegalArgumentException e) {
				isErrorReport = Boolean.TRUE;
				s_logger.error("Failed to filter based on timestamp: " + ExceptionUtil.getDetails(e));
				return APIResponseBuilder.buildErrorResponse("Failed to filter GC Logs", e.getMessage(), acceptType, xmlRootElement);
			}

			GCLog gcLog = null;

			try {
				initialTimestamp = InitialTimeStampInputParser.parse(request);
			} catch (IllegalArgumentException e) {
				isErrorReport = Boolean.TRUE;
				s_logger.error("Failed to parse InitialTimeStamp on timestamp: " + ExceptionUtil.getDetails(e));
				return APIResponseBuilder.buildErrorResponse("Failed to parse initialTimestamp", e.getMessage(), acceptType, xmlRootElement);
			}
			
			try {
				// OtherParameters carries the initial timestamp into the parser alongside the time
				// filter.
				OtherParameters oParameters = new OtherParameters();
				oParameters.setInitialTimeStamp(initialTimestamp);

				gcLog = parseLogs(filePath, gcLines, tfInput,oParameters);

				// A log that parses to no events at all is reported in the same way as an
				// unrecognised format.
				if (gcLog == null  || gcLog.getGcEvents() == null || 
						gcLog.getGcEvents().size() == 0) {
					isErrorReport = Boolean.TRUE;
					return APIResponseBuilder.buildErrorResponse(LOG_PARSING_FAILED, acceptType, xmlRootElement);
				}
			} catch (IllegalStateException e) {
				isErrorReport = Boolean.TRUE;
				s_logger.error("Failed to parse API GC Logs: " + ExceptionUtil.getDetails(e));
				String reason = e.getMessage();
				String details = null;
				// Only this exact parser message gets the extra hint about how curl sends the
				// request body. Any other IllegalStateException returns its message with null
				// details.
				if (reason.contains("Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing")) {
					details = "If you are using CURL to fire the request, please use the option '--data-binary' instead of '--data'";
				}

				return APIResponseBuilder.buildErrorResponse(reason, details, acceptType, xmlRootElement);
			} catch (Throwable e) {
				isErrorReport = Boolean.TRUE;
				s_logger.error("Failed to parse API GC Logs: " + ExceptionUtil.getDetails(e));
				return APIResponseBuilder.buildErrorResponse(e, LOG_PARSING_FAILED, acceptType, xmlRootElement);
			} 			

			// Check if GC Threshold passed
			threshold = getGCThreshold(authData);

			try {
				result = analyzeGCLogs(gcLog, fileName, threshold, tfInput, request);
				if (result == null) {
					isErrorReport = Boolean.TRUE;
					return APIResponseBuilder.buildErrorResponse(LOG_ANALYSIS_FAILED, acceptType, xmlRootElement);
				}
			} catch (Throwable e) {
				isErrorReport = Boolean.TRUE;
				s_logger.error("Failed to parse API GC Logs: " + ExceptionUtil.getDetails(e));
				return APIResponseBuilder.buildErrorResponse(e, LOG_ANALYSIS_FAILED, acceptType, xmlRootElement);
			}

			// buildGraphs returns null when graphs were not requested or could not be built. The
			// response is then built with null graphs.
			Graphs graphs = GraphAPIJFreeChartResponseBuilder.buildGraphs(result, request);

			// Builds the printer-friendly link as the report URL without its path, plus the API
			// channel and isPrinterFriendly=true. The next line prefixes it with the request's URL
			// prefix and a slash.
			pdfReport = MyGCReportURLGeneratorServlet.generateURLWithOutPath(filePath) + "&" + Channel.CHANNEL_API + "&" + "isPrinterFriendly" + "=true";
			pdfReport = ShareURLUtil.urlPrefix(request) + "/" + pdfReport;

			return APIResponseBuilder.buildResponse(result, shareURL, threshold, acceptType, isNormalizedUnits, graphs, pdfReport, request);

		} finally {
			// Save the Report
			ReportSaver.saveAPIReport(result, filePath, fileName, isErrorReport, authData, origin,
					threshold, request);

			// Runs after saving, with whatever share URL was set. It is null only if an exception
			// escaped before the share URL was assigned.
			APINotifier.notifyEmail(shareURL, request);
		}
	}
	
	
	// No threshold is looked up at present; always returns null
	private static GCThreshold getGCThreshold(AuthData authData) {
		try {
			if (authData != null) {
				return null;
			}
		} catch (Exception e) {
			s_logger.error("Failed to retrieve GC Threshold: " + ExceptionUtil.getDetails(e));
		}

		return null;
	}
	
	/**
	 * Appends the API channel and any time-filter or initial-timestamp parameters from the
	 * request. For example, a share URL R becomes "R&channel=API", followed by "&" and each suffix
	 * that is valid. An invalid input gives "".
	 */
	public static String shareURLSuffix(HttpServletRequest request, String shareURL) {

		if (!StringUtil.isValid(shareURL)) {
			return "";
		}

		StringBuilder suffix = new StringBuilder();
		suffix.append(shareURL).append("&").append("channel").append("=").append(Channel.API.name());

		String timeFilterSuffix = TimeFilterInputParser.buildURLSuffix(request);
		if (StringUtil.isValid(timeFilterSuffix)) {
			suffix.append("&").append(timeFilterSuffix);
		}

		String initialTimeStampSuffix = InitialTimeStampInputParser.buildURLSuffix(request);
		if (StringUtil.isValid(initialTimeStampSuffix)) {
			suffix.append("&").append(initialTimeStampSuffix);
		}


		return suffix.toString();
	}
	
	/**
	 * Returns null if the report URL cannot be generated. The error is logged and shareURLSuffix
	 * later maps the null to "".
	 */
	public static String generateShareURL(String shareURLPrefix, String filePath) {
		try {
			String link = MyGCReportURLGeneratorServlet.generateURL(filePath);
			return shareURLPrefix + link;  		
		} catch (Exception e) {
			s_logger.error("Failed to generation Share URL: " + filePath + ", " + ExceptionUtil.getDetails(e));
			return null;
		}
	}	
	
	
	/**
	 * Same as the prefix overload, except that the prefix comes from the request via ShareURLUtil.
	 */
	public static String generateShareURL(HttpServletRequest request, String filePath) {
		try {
			String link = MyGCReportURLGeneratorServlet.generateURL(filePath);
			return ShareURLUtil.urlPrefix(request) + link;  		
		} catch (Exception e) {
			s_logger.error("Failed to generation Share URL: " + filePath + ", " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * A new parser orchestrator is created on every call. StandardFormatAPIServlet calls this with
	 * both tf and oParams set to null.
	 */
	public static GCLog parseLogs(String filePath, List<String> gcLines, TimeFilterInput tf, OtherParameters oParams) {
		
		DiamondGCParserOrchestrator orchestrator = new DiamondGCParserOrchestrator();
		s_logger.info("Parsing the file: " + filePath);
		return orchestrator.parse(gcLines, tf, oParams);
	}
	
	/**
	 * The caller passes the file name, not the path, as filePath.
	 */
	private GCAnalysisResult analyzeGCLogs(GCLog gcLog, String filePath, GCThreshold threshold, 
			TimeFilterInput tfInput, HttpServletRequest request) {
		DiamondGCAnalysisOrchestrator analysisOrchestrator = new DiamondGCAnalysisOrchestrator();
		return analysisOrchestrator.orchestrate(gcLog, filePath, threshold, tfInput, request);		

	}

	@Override
	public String getDefaultBucketName() {
		return GCEasyS3FormBuilder.BUCKET_NAME;
	}
	
	@Override
	public String getXMLRootElement() {
		return GC_XML_ROOT_ELEMENT;
	}
}
