/*
 * Builds HTML fragments and strings for the thread-dump upload page: the file-upload and
 * paste-text forms, the terms text, the submit button, the S3 upload and success URLs, user
 * messages and a greeting. buildUploadPanel chooses the S3 direct-upload form opening when
 * AppOffering.isRemoteStorage() is true and the local-disk form opening otherwise. Each opening
 * also records the chosen Storage in the session attribute "storage". buildUploadPanel then
 * appends the shared inputs and "</form>". buildS3Upload and buildEEUpload return an unclosed form
 * tag, so anyone calling them directly must close it.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.common.servlet.UpdatePersonnelDetailsServlet;
import com.renvalor.entity.User;
import com.renvalor.fastthread.util.FTS3FormBuilder;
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

public class FTUploadWidgetBuilder {

    private static final Logger s_logger = LogManager.getLogger(FTUploadWidgetBuilder.class);
    public static final String ANALYZE = "Analyze";
    public static final String S3_FRIENDLY_MSG = "Sorry, failed to upload. For immediate resolution, please report to ";

    public static final String INCIDENT_ID = "with incident Id: ";

    public static String buildUploadPanel(HttpServletRequest request) {
        boolean isCloud = AppOffering.isRemoteStorage();
        StringBuilder form = new StringBuilder();
        // Relies on both helpers returning a form that is still open. The shared file inputs,
        // terms text and submit button are appended inside it.
        form = (isCloud) ? FTUploadWidgetBuilder.buildS3Upload(request) : FTUploadWidgetBuilder.buildEEUpload(request);
        // The first file input is fileInputs0 inside the div "dynamicInput". The page's
        // addInput('dynamicInput') script adds more inputs there, and all of them share the name
        // fileInputs[].
        form.append("<p class=\"font-15 tip-color\">Tip: Compress (*.zip, *.gz, *.xz, *.lzma) for fast uploads </p>").append("<div id=\"dynamicInput\">")
                .append("<input type=\"file\" name=\"fileInputs[]\" id=\"fileInputs0\" class=\"form-control choosefile-box\" required=\"required\" autocomplete=\"off\" />")
                .append("</div>").append("<div class=\"display-none m-b-5\" id=\"upload_ftLog_err_msg\"></div>").append("<div class=\"row\">")
                .append("<div class=\"col-md-8 col-sm-8 col-xs-12\">\r\n").append(getTermsLink(request)).append("</div>").append("<div class=\"col-md-4 col-sm-4 col-xs-12 "
                        + "text-right mob-text-left m-b-20\">")
                .append("<a href = \"#\" class=\"addfile-bgcolor addFile-brd\"onClick=\"addInput('dynamicInput');\"><u>+ Add file</u></a>").append("</div></div>").append(getSubmitButton(ANALYZE)).append("</form>");

        return form.toString();
    }

    /**
     * Calls build(request) before any getter is read. The hidden fields hold the key, access key,
     * a private acl, the redirect URL, the signature and the policy, which the S3 browser-POST
     * form upload uses. Submission goes through the page's s3Upload().
     */
    public static StringBuilder buildS3Upload(HttpServletRequest request) {
        StringBuilder form = new StringBuilder();

        request.getSession().setAttribute("storage", Storage.S3);
        FTS3FormBuilder s3FormBuilder = new FTS3FormBuilder();
        s3FormBuilder.build(request);
        form.append("<form id=\"upload_form\" name=\"upload_form\" class=\"form\" method=\"post\" enctype=\"multipart/form-data\" accept-charset=\"utf-8\" onSubmit=\"return s3Upload()\">")
                .append("<input type=\"hidden\" id=\"key\" name=\"key\" value=\"" + s3FormBuilder.getUploadFilePath() + "\">")
                .append("<input type=\"hidden\" id=\"AWSAccessKeyId\" name=\"AWSAccessKeyId\" value=\"" + s3FormBuilder.getAWSAccessKey() + "\">")
                .append("<input type=\"hidden\" id=\"acl\" name=\"acl\" value=\"private\" />")
                .append("<input type=\"hidden\" id=\"success_action_redirect\" name=\"success_action_redirect\" value=\"" + s3FormBuilder.getSuccessURL(request) + "\">")
                .append("<input type=\"hidden\" id=\"signature\" name=\"signature\" value=\"" + s3FormBuilder.getSignature() + "\">")
                .append("<input type=\"hidden\" id=\"policy\" name=\"policy\" value=\"" + s3FormBuilder.getPolicyDocument() + "\">");

        return form;
    }

    /**
     * Marks the session for local-disk storage, and the form posts to ./fastthreadUpload after
     * preSubmitCall('upload') returns.
     */
    public static StringBuilder buildEEUpload(HttpServletRequest request) {
        request.getSession().setAttribute("storage", Storage.LOCAL_DISK);
        StringBuilder form = new StringBuilder();
        form.append("<form id=\"eeUploadInputForm\" name=\"upload_form\" action=\"./fastthreadUpload\" method=\"post\" enctype=\"multipart/form-data\" accept-charset=\"utf-8\" "
                 + "onSubmit=\"return preSubmitCall('upload')\">");
        return form;
    }
    
    /**
     * Returns a complete, closed form. Its button has type "button", so the form does not submit
     * natively; the page's apiUpload(null) sends the pasted text from the textarea named file1.
     */
    public static String buildRawUpload(HttpServletRequest request) {
        StringBuilder form = new StringBuilder();
        form.append("<form id=\"raw_upload\" name=\"raw_upload\" method=\"post\" enctype=\"multipart/form-data\" accept-charset=\"utf-8\">")
        .append("<div class=\"form-group m-b-10\">")
        .append("<div id=\"dynamicInput\">")
        .append("<textarea name=\"file1\" id=\"ftLog\" class=\"ft-raw-textarea\" placeholder=\"Copy & paste thread dumps here\" onKeyDown=\"keydown(event)\" autocomplete=\"off\"></textarea>")                
        .append("</div>")
        .append("<div class=\"display-none m-b-5\" id=\"ftLog_err_msg\"></div></div>")
        .append(getTermsLink(request))
        .append("<button type=\"button\" name=\"submitBtn\" id=\"submitBtn\" class=\"btn btn-submit btn-effect w-150 rawBtn\" onclick=\"apiUpload(null);\">").append(ANALYZE).append("</button>")
        .append("</form>");
        
        return form.toString();
    }
    /**
     * Returns an empty string when AppOffering.displayTerms(request) is false, so both forms can
     * append the result without checking.
     */
    public static String getTermsLink(HttpServletRequest request) {
        StringBuilder form = new StringBuilder();
        if (AppOffering.displayTerms(request)) {
            form.append("<div class=\"form-group forgetpass-style m-b-30\">").append("<label class=\"font-12 display-flex\">").append("<span>I accept the <a href=\"ft-terms.jsp\" target=\"_blank\">"
                    + "terms of service</a></span>").append("</label>").append("</div>");
        }
        return form.toString();
    }

    public static String getSubmitButton(String btnText) {
        StringBuilder button = new StringBuilder();
        button.append("<button class=\"btn btn-submit btn-effect w-150\" type=\"submit\" name=\"submitBtn\" id=\"submitBtn\">").append(btnText).append("</button>");
        return button.toString();
    }

    /**
     * Example result: the request's protocol from ProtocolHandler, then "://", the bucket name and
     * ".s3.amazonaws.com". On failure, whatever was already appended is returned, which may be
     * empty or partial.
     */
    public static String getS3UploadURL(HttpServletRequest request) {
        StringBuilder url = new StringBuilder();
        try {
            url.append(ProtocolHandler.get(request)).append("://").append(FTS3FormBuilder.BUCKET_NAME)
                    .append(".s3.amazonaws.com");
        } catch (Exception e) {
            s_logger.error("Failed to build s3 upload URL - " + ExceptionUtil.getDetails(e));
        }
        return url.toString();
    }

    /**
     * The txnId comes from log4j's ThreadContext for the current thread. If it is not set,
     * ThreadContext.get returns null and the text "null" is appended.
     */
    public static String getS3SuccessURL() {
        StringBuilder url = new StringBuilder();
        url.append(FTS3FormBuilder.SUCCESS_URL_PATH).append("?").append("oTxnId_value")
                .append("=").append(ThreadContext.get("txnId"));
        return url.toString();
    }

    public static String getS3FriedlyLargeSizeMsg() {
        StringBuilder msg = new StringBuilder();
        msg.append("File size is too large. We recommend:<br/>1. Break down the file in to smaller files and upload once again<br/>2. ").append("Please purchase <a href=\"pricing.jsp\">"
                + "<u>\"Pro\" or \"Pro++\" or \"Enterprise\" version</u></a>");
        return msg.toString();
    }

    /**
     * Combines the fixed apology, the support email address and the current incident id from
     * UserErrorUtil.
     */
    public static String getS3FriedlyMsg() {
        StringBuilder msg = new StringBuilder();
        msg.append(S3_FRIENDLY_MSG).append(EmailConfig.supportEmail()).append(" ").append(INCIDENT_ID).append(UserErrorUtil.getIncidentId());
        return msg.toString();
    }

    /**
     * Returns the user's name followed by "!", or "" when there is no session user, the name is
     * not valid, or the lookup fails.
     */
    public static String getUserName(HttpServletRequest request) {
        StringBuilder userName = new StringBuilder();
        try {
            User user = UpdatePersonnelDetailsServlet.getUserFromSession(request);
            if (user != null && StringUtil.isValid(user.getName())) {
                userName = userName.append(user.getName() + "!");
            }
            return userName.toString();
        } catch (Exception e) {
            s_logger.error("Failed to get user name - " + ExceptionUtil.getDetails(e));
            return userName.toString();
        }
    }

    /**
     * Each call generates a new key and replaces any earlier "apiKey" in the session.
     */
    public static String setAPIKeyInSession(HttpServletRequest request) {
        String apiKey = KeyGenerator.generateKey();
        request.getSession().setAttribute("apiKey", apiKey);
        return apiKey;
    }
}
