/*
 * Shows a shared GC report by turning the base64-encoded file reference in "p" back into a path
 * and loading that report's log lines. The path comes from the request parameter, or from the
 * request attribute when the parameter is missing. The optional time filter and initial timestamp
 * are parsed next. The lines are then read from S3 or from local disk and passed to
 * doProcessGCeasy. Any failure sets a session error message and writes the error page path as the
 * response body.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.diamondgc.api.InitialTimeStampInputParser;
import com.renvalor.diamondgc.api.TimeFilterInputParser;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3Reader;
import com.renvalor.util.S3Util;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.storage.AWSS3Handler;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MyGCReportServlet extends CrossOverServlet {

	private static final Logger s_logger = LogManager.getLogger(MyGCReportServlet.class);
	public static final String RAW_UPLOAD_TRUE = "t";
	public static final String RAW_UPLOAD = "isRawUpload";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			String filePath = request.getParameter("p");
			if(!StringUtil.isValid(filePath)) {
				// The parameter takes precedence; the attribute is consulted only when the
				// parameter is absent or not valid.
				filePath = (String) request.getAttribute("p");
			}
			if (!StringUtil.isValid(filePath)) {
				UserErrorUtil.setErrorMsgInSession("Sorry. Invalid request. Unable to share the report", request);
				// The client receives the error page path as plain text rather than a redirect, so
				// it must navigate there itself.
				response.getWriter().write("./gc-error.jsp");
				return;
			}
			// A malformed encoded value throws here and is handled by the outer catch, which
			// reports a missing report file.
			filePath = CodecUtil.base64Decode(filePath);
			TimeFilterInput tfInput = null;
			// A parse failure is only logged and tfInput stays null, so a bad filter never stops
			// the report from being served.
			try{
				tfInput = TimeFilterInputParser.parse(request);
			}catch(Exception e){
				s_logger.error("Failed to parse initialTimestamp: " + ExceptionUtil.getDetails(e) );
			}

			GCEventCalendar initialTimeStamp = null;
			try{
				initialTimeStamp =  InitialTimeStampInputParser.parse(request);
			}catch(Exception e){
				s_logger.error("Failed to parse initialTimestamp: " + ExceptionUtil.getDetails(e) );
			}

			OtherParameters oParams = new OtherParameters();
			oParams.setInitialTimeStamp(initialTimeStamp);

			// isNewReport is true only when the isRawUpload parameter is exactly "t".
			boolean isNewReport = isRawUpload(request)? Boolean.TRUE: Boolean.FALSE ;

			if (S3Util.isS3FilePath(filePath)) {
				s_logger.info("S3 FilePath: " + filePath);
				String originalFileName = DiamondGCS3ProcessServlet.extractS3OriginalFileName(filePath);
				// The bucket depends on the offering, so the same S3 key is read from a different
				// bucket for yCrash requests.
				String bucket= AppOffering.isYCrashReport(request) ? AWSS3Handler.ycrashBucket(): GCEasyS3FormBuilder.BUCKET_NAME;
				List<String> gcLines = S3Reader.readS3FileContents(bucket, filePath);
				doProcessGCeasy(request, response, filePath, originalFileName, gcLines, isNewReport, tfInput, oParams);
			} else {
				s_logger.info("Local FilePath: " + filePath);
				// The local path must pass checkReportFilePath before it is read; anything it
				// throws ends up in the outer catch.
				FileUtil.checkReportFilePath(filePath);
				doProcessGCeasy(request, response, filePath, FileUtil.extractFileNameWithOutSuffix(filePath), FileUtil.readFileContents(filePath), isNewReport, tfInput, oParams);
			}
		} catch (Exception e) {
			// The log records the session's "FILE" attribute, not the decoded path;
			// getSession(true) creates a session if none exists.
			s_logger.error("Failed to process: " + request.getSession(true).getAttribute("FILE") + ", Exception: " + ExceptionUtil.getDetails(e));
			UserErrorUtil.setErrorMsgInSession("Unable to find Report file. Is this file deleted?", request);
			response.getWriter().write("./gc-error.jsp");
		}

	}

	/**
	 * The comparison is exact and case-sensitive, so "true", "T" or an empty value all yield
	 * false, as does any exception.
	 */
	public static boolean isRawUpload(HttpServletRequest request){
		try{
			String isRawUploadString =  request.getParameter(RAW_UPLOAD);
			if(!StringUtil.isValid(isRawUploadString)){
				return Boolean.FALSE;
			}
			if(isRawUploadString.equals(RAW_UPLOAD_TRUE)){
				return Boolean.TRUE;
			}
		}catch(Exception e){
			s_logger.error("Failed to retrieve isRawUPlaod: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

}
