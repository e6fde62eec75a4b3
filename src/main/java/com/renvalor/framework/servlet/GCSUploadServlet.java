/*
 * Accepts multipart uploads over GET or POST, writes each submitted file to a storage bucket, then
 * redirects to a per-app success page or routes to an error page. doProcess resolves the app from
 * the request and takes the bucket from storage configuration, falling back to an app-specific
 * constant. It builds one time-based path template, and for each file part substitutes the file
 * name into it and uploads through a StorageWriter. Each successful upload calls postUpload, and
 * the last path attempted feeds the success URL. A zero upload count at the end routes to the
 * error page.
 */
package com.renvalor.framework.servlet;

import com.renvalor.diamondgc.ui.GCUploadWidgetBuilder;
import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;
import com.renvalor.fastthread.ui.FTS3FilePathReceiverServlet;
import com.renvalor.fastthread.ui.FTUploadWidgetBuilder;
import com.renvalor.fastthread.util.FTS3FormBuilder;
import com.renvalor.heaphero.util.HDS3FormBuilder;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StorageWriter;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.util.YCS3FormBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * With no arguments, getParts() works under the annotation's default size limits.
 */
@MultipartConfig()
public class GCSUploadServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(GCSUploadServlet.class);

    /**
     * Shown when no file was uploaded, or when a later step failed after at least one upload.
     */
    public static final String UPLOAD_FAILED = "Sorry! Failed to upload your file. Please try again later. " +
            "Reach out to team@vendor.example in case if the issue still persist.";

    /**
     * Any exception escaping doProcess is only logged, so the container never sees it and the
     * response stays as doProcess left it.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            doProcess(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to upload file in GCS bucket - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Same handling as doGet, so both verbs run one upload flow.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            doProcess(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to upload file in GCS bucket - " + ExceptionUtil.getDetails(e));
        }
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        App app = null;
        // To check the status of upload operation.
        boolean isUploaded = Boolean.FALSE;
        // Update count if there are 1 or more files uploaded.
        int count = 0;
        // Set before each upload attempt, so it holds the path of the last file part tried, not
        // necessarily the last one stored.
        String storageFilePath = "";
        try {
            // Find the type of request.
            app = App.getApp(request);
            // A configured bucket wins; the per-app constant is used only when StringUtil.isValid
            // rejects the configured value.
            String bucket = StorageConfigurations.bucketName();
            if (!StringUtil.isValid(bucket)) {
                bucket = getBucket(app);
            }

            // Pick a unique file-path at storage.
            String storagePath = getStoragePath();
            // get list of Parts (files) to iterate uploading one-by-one.
            List<Part> fileParts = request.getParts().stream().collect(Collectors.toList());
            // get the list of part(s)
            for (Part filePart : request.getParts()) {
                // Skip other non-file form fields.
                if (filePart.getSubmittedFileName() == null) {
                    // Parts without a submitted file name are plain form fields.
                    continue;
                }
                // Set file name.
                String fileName = Paths.get(filePart.getSubmittedFileName()).getFileName().toString();
                InputStream fileContent = filePart.getInputStream();

                // Create storage writer instance.
                StorageWriter storageWriter = StorageUtil.getWriter();
                // Place the file name at the specified location.
                storageFilePath = storagePath.replace(StorageUtil.FILE_NAME_STR, fileName);
                // Upload.
                isUploaded = storageWriter.upload(bucket, storageFilePath, fileContent);
                // A false result leaves count unchanged and skips postUpload. Because the template
                // was built once before the loop, files in one request share a directory and time
                // suffix and differ only by name.
                if (isUploaded) {
                    postUpload(storageFilePath, app, request);
                    count++;
                }
            }
            // One successful part is enough to redirect; for two uploads a.log then b.log, the URL
            // uses the b.log path.
            if (count != 0) {
                String successURL = getSuccessURL(app, storageFilePath);
                // After successful upload redirect to success page.
                response.sendRedirect(successURL);
            }
        } catch (Exception e) {
            s_logger.error("Failed to upload file in GCS bucket - " + ExceptionUtil.getDetails(e));
            // With nothing uploaded, the finally block routes to the error page.
            if (count != 0) {
                // Reached only if something failed after an upload, such as the redirect. The
                // zero-count case is left to finally so the error page is not routed twice.
                UserErrorUtil.routeToErrorPage(UPLOAD_FAILED, getServletContext(), request,
                        response, app);
            }
        } finally {
            // If none of the file was uploaded, then redirect to error page.
            if (count == 0) {
                // Runs after both the normal path and the catch, so an exception before any upload
                // also lands here.
                s_logger.error("Failed to upload file in GCS bucket");
                UserErrorUtil.routeToErrorPage(UPLOAD_FAILED, getServletContext(), request,
                        response, app);
            }
        }
    }

    /**
     * Unlisted apps yield null.
     */
    private static String getBucket(App app) {
        switch (app) {
            case GC_EASY: {
                return GCEasyS3FormBuilder.BUCKET_NAME;
            }
            case FAST_THREAD: {
                return FTS3FormBuilder.BUCKET_NAME;
            }
            case HEAP_HERO: {
                return HDS3FormBuilder.BUCKET_NAME;
            }
            case YC: {
                return YCS3FormBuilder.DEFAULT_BUCKET_NAME;
            }
            default: {
                return null;
            }

        }
    }

    /**
     * For GC_EASY the path is URL-encoded as UTF-8 and appended as key, so "a b/c.txt" becomes
     * "&key=a+b%2Fc.txt". FAST_THREAD and HEAP_HERO get fixed URLs. Any other app, or any
     * exception, yields null.
     */
    private static String getSuccessURL(App app, String filePath) {
        try {
            switch (app) {
                case GC_EASY: {
                    return GCUploadWidgetBuilder.getS3SuccessURL() + "&key=" + URLEncoder.encode(filePath, "UTF-8");
                }
                case FAST_THREAD: {
                    return FTUploadWidgetBuilder.getS3SuccessURL();
                }
                case HEAP_HERO: {
                    return new HDS3FormBuilder().getSuccessURL(null);
                }
                default: {
                    return null;
                }

            }
        } catch (Exception e) {
            s_logger.error("Failed to get the success URL - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    private static String getStoragePath() {
        // Read hour, minute, and second
        Calendar cal = Calendar.getInstance();
        // Fields are not zero-padded, so 14:05:09 gives "14-5-9".
        String fileSuffix = cal.get(Calendar.HOUR_OF_DAY) + "-" + cal.get(Calendar.MINUTE)
                + "-" + cal.get(Calendar.SECOND);
        // One Calendar instance feeds both calls, so the directory and the suffix come from the
        // same instant.
        String uploadDir = StorageUtil.getUploadDir(cal);
        // Where to upload the file at storage.
        String uploadFilePath = StorageUtil.getUploadFilePath(cal, uploadDir, fileSuffix);
        // doProcess replaces StorageUtil.FILE_NAME_STR in this path with each file name.
        return uploadFilePath;
    }

    /**
     * Failures here are only logged; they neither undo the upload nor change the count.
     */
    private static void postUpload(String filePath, App app, HttpServletRequest request) {
        try {
            if (App.FAST_THREAD.equals(app)) {
                FTS3FilePathReceiverServlet.setFilePath(filePath, request);
            }
        } catch (Exception e) {
            s_logger.error("Failed to invoke FTS3FilePathReceiverServlet - " + ExceptionUtil.getDetails(e));
        }
    }
}
