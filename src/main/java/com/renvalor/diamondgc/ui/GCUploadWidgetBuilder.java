/*
 * Builds HTML fragments for the GC log upload page as strings. buildUploadPanel picks a form
 * opening with AppOffering.isRemoteStorage. The S3 form posts straight to S3 with hidden fields
 * filled from a GCEasyS3FormBuilder. The other form posts to ./diamondGCUpload after storing
 * Storage.LOCAL_DISK in the session. Either way, the panel then adds the file input, the optional
 * terms link, the submit button and the closing form tag. Other helpers build the paste-text form,
 * S3 URLs, user messages and a session API key.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.common.servlet.UpdatePersonnelDetailsServlet;
import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;
import com.renvalor.entity.User;
import com.renvalor.framework.acl.KeyGenerator;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.ProtocolHandler;
import com.renvalor.util.Storage;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class GCUploadWidgetBuilder {

	private static final Logger s_logger = LogManager.getLogger(GCUploadWidgetBuilder.class);
	
	public static final String ANALYZE = "Analyze";
	public static final String S3_FRIENDLY_MSG = "Sorry, failed to upload. For immediate resolution, please report to ";
	public static final String INCIDENT_ID = "with incident Id: ";
	
	public static final String AWS_S3_DOMAIN = ".s3.amazonaws.com";

	public static String buildUploadPanel(HttpServletRequest request) {
		
		boolean isS3Storage = AppOffering.isRemoteStorage();
		
		// This builder is always replaced by one of the two branches below.
		StringBuilder sb = new StringBuilder();;
		
		if(isS3Storage) {
			sb = buildS3Upload(request);
		} else {
			sb = buildEEUpload(request);
		}
		
		// buildS3Upload and buildEEUpload both return a form that is still open; this tail
		// supplies its fields and the closing tag.
		sb.append("<div class=\"form-group\">")			
			.append("<p class=\"font-15\">Tip: Compress GC logs (*.zip, *.gz, *.xz, *.lzma) for fast uploads</p>")
			.append("<input type=\"file\" placeholder=\"Your GC Log file\" name=\"file\" id=\"file\" class=\"form-control upload-input\" required=\"required\" autocomplete=\"off\" />")
			.append("<div class=\"display-none m-b-5\" id=\"upload_gcLog_err_msg\"></div></div>")			
			
			.append(getTermsLink(request))
			
			.append(getSubmitButton(ANALYZE))
			
			.append("</form>");		
	
		return sb.toString();
	}	
	
	public static StringBuilder buildS3Upload(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		GCEasyS3FormBuilder gcEasyS3FormBuilder = new GCEasyS3FormBuilder();
		// The hidden fields below all read from this same instance after build(request) has run.
		gcEasyS3FormBuilder.build(request);
		
		
		sb.append("<form id=\"upload_form\" name=\"upload_form\" class=\"form\" ")
			.append("method=\"post\" enctype=\"multipart/form-data\" ")
			.append("accept-charset=\"utf-8\" onSubmit=\"return s3Upload()\">")
		
		.append("<input type=\"hidden\" id=\"key\" name=\"key\" value=\"" + gcEasyS3FormBuilder.getUploadFilePath() + "\">")
		.append("<input type=\"hidden\" id=\"AWSAccessKeyId\" name=\"AWSAccessKeyId\" value=\"" + gcEasyS3FormBuilder.getAWSAccessKey() + "\">")					
		.append("<input type=\"hidden\" id=\"acl\" name=\"acl\" value=\"private\" />")
		
		.append("<input type=\"hidden\" id=\"success_action_redirect\" name=\"success_action_redirect\" value=\"" + gcEasyS3FormBuilder.getSuccessURL(request) + "\">")
		
		.append("<input type=\"hidden\" id=\"signature\" name=\"signature\" value=\"" + gcEasyS3FormBuilder.getSignature() + "\">")
		.append("<input type=\"hidden\" id=\"policy\" name=\"policy\" value=\"" + gcEasyS3FormBuilder.getPolicyDocument() + "\">");
		
		return sb;
	}
	
	public static StringBuilder buildEEUpload(HttpServletRequest request) {
		
		// The session attribute records local-disk storage before the form that posts to
		// ./diamondGCUpload is rendered.
		request.getSession().setAttribute("storage", Storage.LOCAL_DISK);
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("<form id=\"upload_form\" name=\"upload_form\" action=\"./diamondGCUpload\" ")
			.append("method=\"post\" enctype=\"multipart/form-data\" ")
			.append("accept-charset=\"utf-8\" onSubmit=\"return preSubmitCall('upload')\">");
		
		return sb;
	}
	
	/**
	 * The form has no action, and its button is type="button", so the browser does not submit it;
	 * apiUpload in the page script is called instead.
	 */
	public static String buildRawUpload(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();

		sb.append("<form id=\"raw_upload\" name=\"raw_upload\" ")
			.append("method=\"post\" enctype=\"multipart/form-data\" ").append("accept-charset=\"utf-8\">")
		
		.append("<div class=\"form-group\">")
			.append("<textarea name=\"file1\" id=\"gcLog\" class=\"form-control raw-textarea\" ")
				.append("placeholder=\"Copy & paste GC log here\" onKeyDown=\"keydown(event)\" autocomplete=\"off\"></textarea>")
			.append("<div class=\"display-none m-b-5\" id=\"gcLog_err_msg\"></div></div>")
				

		.append(getTermsLink(request))
		.append("<button type=\"button\" name=\"submitBtn\" id=\"submitBtn\" ")	
			.append("class=\"btn btn-submit btn-effect w-150\" onclick=\"apiUpload(null);\">")			
				.append(ANALYZE).append("</button>")

		.append("</form>");

		return sb.toString();
	}
	
	public static String getTermsLink(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		// Returns "" when terms are not to be shown, so callers can append the result either way.
		if(AppOffering.displayTerms(request)) {
			sb.append("<div class=\"form-group forgetpass-style\">")
				.append("<label class=\"font-12 display-flex\">")
					.append("<span>I accept the <a href=\"https://gceasy.io/terms.jsp\" target=\"_blank\">terms of service</a></span>")
				.append("</label>")
			.append("</div>");
		}
		
		return sb.toString();
	}
	
	public static String getSubmitButton(String buttonName) {
		StringBuilder sb = new StringBuilder();
		
			sb.append("<button class=\"btn btn-submit btn-effect w-150\" ")
			.append("type=\"submit\" name=\"submitBtn\" id=\"submitBtn\">")
				.append(buttonName).append("</button>");
		
		return sb.toString();
	}
	
	public static String getS3UploadURL(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		
		try {
			sb.append(ProtocolHandler.get(request))
			  .append("://").append(GCEasyS3FormBuilder.BUCKET_NAME)
			  .append(AWS_S3_DOMAIN);
		} catch (Exception e) {
			s_logger.error("Failed to build s3 upload URL - " + ExceptionUtil.getDetails(e));
		}
		
		return sb.toString();
	}
	
	public static String getS3SuccessURL() {
		
		StringBuilder sb = new StringBuilder();		
		// The query is "oTxnId_value=" followed by the log4j ThreadContext value "txnId"; if no
		// such value is set on this thread, the text "null" is appended.
		sb.append(GCEasyS3FormBuilder.SUCCESS_URL_PATH).append("?")
		  .append("oTxnId_value").append("=")
		  .append(ThreadContext.get("txnId"));
		
		return sb.toString();
	}
	public static String getS3FriedlyLargeSizeMsg() {
		StringBuilder sb = new StringBuilder();
		sb.append("File size is too large. We recommend:").append("<br/>")
			.append("1. Break down the file in to smaller files and upload once again").append("<br/>")
			.append("2. ")
			.append("Please purchase <a href=\"pricing.jsp\"><u>\"Pro\" or \"Pro++\" or \"Enterprise\" version</u></a>");
			
		return sb.toString();
	}
	
	public static String getS3FriedlyMsg() {
		StringBuilder sb = new StringBuilder();
		sb.append(S3_FRIENDLY_MSG)
			.append(EmailConfig.supportEmail())
			.append(INCIDENT_ID).append(UserErrorUtil.getIncidentId());
		
		return sb.toString();
	}
	
	public static String getUserName(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		try {
			User user = UpdatePersonnelDetailsServlet.getUserFromSession(request);
			// Returns "Name!" for a session user with a valid name; otherwise it returns "".
			return user != null && StringUtil.isValid(user.getName()) ? sb.append(user.getName()).append("!").toString() : sb.toString(); 
		} catch(Exception e) {
			s_logger.error("Failed to get user name - " + ExceptionUtil.getDetails(e));
		}
		return sb.toString();
	}
	
	public static String setAPIKeyInSession(HttpServletRequest request) {
		// Each call makes a new key and replaces any key already in the session.
		String apiKey = KeyGenerator.generateKey();
		request.getSession().setAttribute("apiKey", apiKey);
		return  apiKey;
	}
}
