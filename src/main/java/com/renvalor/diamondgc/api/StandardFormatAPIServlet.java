/*
 * Parses a submitted GC log without a time filter or extra parameters, and returns the events as a
 * standardized JSON export with a link to the web report. Unlike GCAPIServlet, it runs no
 * analysis, builds no graphs and saves no report. It reuses that servlet's parsing, share-URL
 * helpers, error messages and XML root element.
 */
package com.renvalor.diamondgc.api;

import com.renvalor.diamondgc.api.pojo.StandardizedGCData;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.ui.DataExporterServlet;
import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StandardFormatAPIServlet extends BaseAPIServlet {
	private static final Logger s_logger = LogManager.getLogger(StandardFormatAPIServlet.class);

	@Override
	protected Object analyze(String filePath, String fileName, List<String> gcLines, HttpServletRequest request, AuthData authData, 
			String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizeUnits) throws Exception {

		GCLog gcLog = null;

		try {

			// Both the time filter and the OtherParameters are passed as null, so neither a time
			// window nor an initial timestamp is applied.
			gcLog = GCAPIServlet.parseLogs(filePath, gcLines, null, null);

			// An empty event list gets the same format-not-recognised error as a parse failure.
			if (gcLog == null  || gcLog.getGcEvents() == null || 
					gcLog.getGcEvents().size() == 0) {
				return APIResponseBuilder.buildErrorResponse(GCAPIServlet.LOG_PARSING_FAILED, acceptType, xmlRootElement);
			}

			StandardizedGCData standardizedGCData = DataExporterServlet.buildExportDataObject(gcLog);
			// The share URL is always derived from the request prefix. When it cannot be
			// generated, shareURLSuffix makes the web report "".
			String shareURL = GCAPIServlet.generateShareURL(request, filePath);
			shareURL = GCAPIServlet.shareURLSuffix(request, shareURL);
			standardizedGCData.setWebReport(shareURL);
			// The success path always builds JSON. acceptType is used only by the error responses
			// below.
			return DataExporterServlet.buildExportDataJson(standardizedGCData);

		} catch (IllegalStateException e) {
			s_logger.error("Failed to parse API GC Logs: " + ExceptionUtil.getDetails(e));
			String reason = e.getMessage();
			String details = null;
			// This specific parser message gets the curl hint as details. Other
			// IllegalStateExceptions return their message alone.
			if (reason.contains("Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing")) {
				details = "If you are using CURL to fire the request, please use the option '--data-binary' instead of '--data'";
			}

			return APIResponseBuilder.buildErrorResponse(reason, details, acceptType, xmlRootElement);
		} catch (Throwable e) {
			s_logger.error("Failed to parse API GC Logs: " + ExceptionUtil.getDetails(e));
			return APIResponseBuilder.buildErrorResponse(e, GCAPIServlet.LOG_PARSING_FAILED, acceptType, xmlRootElement);
		} 	
	}

	@Override
	public String getDefaultBucketName() {
		return GCEasyS3FormBuilder.BUCKET_NAME;
	}


	@Override
	public String getXMLRootElement() {
		return GCAPIServlet.GC_XML_ROOT_ELEMENT;
	}

}
