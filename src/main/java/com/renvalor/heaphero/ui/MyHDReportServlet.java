/*
 * Serves a previously generated heap dump report. It decodes a Base64 path from the request and
 * resolves it either as an S3 object, copied to a local file, or as a local JSON file. It fills an
 * HDMetaData with the matching JSON, raw heap dump and Eclipse zip paths, then parses the JSON
 * into a WebResponse and stores both in the session. The response body is the JSP path the client
 * should load next. When the JSON can't be read or its timestamp has expired, reprocessHeapDump
 * hands the heap dump to HDProcessServlet instead.
 */
package com.renvalor.heaphero.ui;

import com.google.gson.Gson;
import com.renvalor.diamondgc.ui.DiamondGCS3ProcessServlet;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.framework.servlet.UsageStatsLogger;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.util.HDS3FormBuilder;
import com.renvalor.heaphero.util.WebResponseUtil;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3Util;
import com.renvalor.util.S3Writer;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Opens an existing HD Json report, reprocessing the heap dump when the report
 * can't be read or has expired.
 */
public class MyHDReportServlet extends CrossOverServlet {
    private static final Logger s_logger = LogManager.getLogger(MyHDReportServlet.class);
    /**
     * Key that reprocessHeapDump puts into TContext to mark the current request as a reprocessing
     * run.
     */
    public static final String IS_HEAP_DUMP_PROCESSED_AGAIN = "isHeapDumpReprocessedAgain";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        File file = null;
        HDMetaData metaData = new HDMetaData();

        try {
            // Creates the session if absent; when reprocessHeapDump is reached from here, its
            // plain getSession() call returns this same session.
            HttpSession session = request.getSession(Boolean.TRUE);
            ThreadUtil.clearSession(session);

            // The path comes from the "p" parameter, or from a request attribute of the same name
            // when no such parameter is present; either way it is Base64-encoded.
            String path = request.getParameter("p");
            if (path == null) {
                path = (String) request.getAttribute("p");
            }

            path = CodecUtil.base64Decode(path);

            if (S3Util.isS3FilePath(path)) {
                s_logger.info("S3 FilePath: " + path);

                String originalFileName = DiamondGCS3ProcessServlet.extractS3OriginalFileName(path);
                String bucket = HDS3FormBuilder.BUCKET_NAME;

                // Copies the S3 object to a local file for reading; the result may be null, and
                // then the local JSON path stays unset.
                file = S3Writer.archiveS3File(path, bucket);

                metaData.setS3JSONFilePath(path);
                
                // The S3 heap dump key is derived from the JSON key, e.g. "x/dump.hprof.json"
                // becomes "x/dump.hprof", and the Eclipse zip key adds "_eclipse.zip" to it.
                String s3FilePath = buildS3FilePath(path);
                metaData.setS3FilePath(s3FilePath);
                metaData.setS3EclipseFilePath(s3FilePath + "_eclipse.zip");
                metaData.setOriginalFileName(originalFileName);
                if (file != null) {
                    metaData.setLocalJSONFilePath(file.getAbsolutePath());
                }
            } else {
                file = new File(path);
                
                metaData.setLocalJSONFilePath(path);
                
                String rawFile = buildLocalFilePath(path);
                metaData.setLocalFilePath(rawFile);
                metaData.setLocalEclipseFilePath(rawFile + "_eclipse.zip");
                metaData.setOriginalFileName(new File(rawFile).getName());
                
                // Rejects missing files and paths that FileUtil does not accept as report paths;
                // the error page is routed first, then the exception reaches the
                // IllegalArgumentException handler below.
                if (!file.exists() || !FileUtil.isReportFilePath(path)) {
                    s_logger.info("Unable to find the file: " + file.getAbsolutePath());
                    UserErrorUtil.routeToErrorPage("Unable to find Report file. Is this file deleted? - " + path, request, response, App.HEAP_HERO);
                    throw new IllegalArgumentException("Unable to find Report file. Is this file deleted?");
                }
            }

            WebResponse webResponse = null;
            try {
                // Any failure here leads to reprocessing instead of an error page, including
                // malformed JSON or a null file left by the S3 archive step, which fails on
                // getAbsolutePath.
                String json = FileUtil.readFileContentsAsSingleString(file.getAbsolutePath());
                webResponse = new Gson().fromJson(json, WebResponse.class);
            } catch (Exception e) {
                reprocessHeapDump(path, request, response);
                return;
            }

            // An expired report is regenerated; if reprocessing returns false because no heap dump
            // file came back from S3, the stale report is still shown.
            if ((WebResponseUtil.timestampExpired(webResponse)) && reprocessHeapDump(path, request, response)) {
                return;
            }

            session.setAttribute("hdJsonResponse", webResponse);
            session.setAttribute("hdMetaData", metaData);
            // The response body holds only the relative URL of the report page, not the page
            // itself.
            response.getWriter().write("./heap-report2_0.jsp");

        } catch (IllegalArgumentException e) {
            // Logs the failed file and rethrows; the error page was already routed where this
            // exception was thrown.
            UsageStatsLogger.logFileProcessingFailed(file != null ? file.getAbsolutePath() : "");
            throw e;
        } catch (Throwable e) {
            // storage read failures get a detailed upload error message
            if (e.getMessage() != null && e.getMessage().contains("Failed to read from the storage!")) {
                UserErrorUtil.setErrorMsgInSession(
                        "Failed to upload your file. It's caused because of one of the following reasons:<br/>" +
                                "<ol><li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>" +
                                "<li> You are using old version of the browser. Try a different browser or newer version</li>" +
                                "<li> File size is very large.</li></ol>" +
                                "<br/>We recommend you to purchase <a href=\"heap-pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy " +
                                "10x faster, secure, unlimited report archival and unlimited file size uploads", request);
            } else {
                // Any other failure is logged in full but shown to the user only as a generic
                // message.
                s_logger.error("Failed to handle your request - " + ExceptionUtil.getDetails(e));
                UserErrorUtil.setErrorMsgInSession("Failed to handle your request", request);
            }
            response.getWriter().write("./heap-error.jsp");
            return;
        }
    }

    /**
     * Regenerates the report from the heap dump that belongs to jsonFilePath. It returns false
     * only when the S3 archive step yields no file; a missing local heap dump routes to the error
     * page and throws IllegalArgumentException. Otherwise HDProcessServlet.doProcess writes the
     * response, so callers must return without writing their own.
     */
    public boolean reprocessHeapDump(String jsonFilePath, HttpServletRequest request, HttpServletResponse response) throws Exception {
        TContext.getTContext().put(IS_HEAP_DUMP_PROCESSED_AGAIN, Boolean.TRUE);
        String heapDumpFilePath = WebResponseUtil.getHeapDumpFilePath(jsonFilePath);
        File file = null;
        if (S3Util.isS3FilePath(heapDumpFilePath)) {
            s_logger.info("S3 heap file path: " + heapDumpFilePath);
            file = S3Writer.archiveS3File(heapDumpFilePath, HDS3FormBuilder.BUCKET_NAME);
        } else {
            file = new File(heapDumpFilePath);
            if (!file.exists()) {
                UserErrorUtil.routeToErrorPage("Unable to find Report file. Is this file deleted? - "
                        + file.getAbsolutePath(), request, response, App.HEAP_HERO);
                throw new IllegalArgumentException("Unable to find Report file. Is this file deleted?");
            }
        }

        if (file == null) {
            return Boolean.FALSE;
        }
        List<String> paths = new ArrayList<>();
        paths.add(file.getAbsolutePath());

        // The single local heap dump path is passed to HDProcessServlet as the "filePaths" list in
        // the session.
        request.getSession().setAttribute("filePaths", paths);

        new HDProcessServlet().doProcess(request, response);

        return Boolean.TRUE;
    }

    /**
     * Strips the last extension from a path ending in ".json".
     */
    public static String buildLocalFilePath(String filePath) {
        // Null or invalid input yields an empty string; a first dot at index 0, or a last suffix
        // without ".json", returns the path unchanged.
        if (StringUtil.isValid(filePath)) {
            int index = filePath.lastIndexOf(".");
            if (index > 0) {
                // The suffix from the last dot onward, dot included, e.g. ".json".
                String lastTxt = filePath.substring(filePath.lastIndexOf('.') + 0).trim();

                if (lastTxt.contains(".json")) {
                	// Drops the last dot-separated piece and rejoins the rest, e.g.
                	// "/tmp/dump.hprof.json" splits into three pieces and becomes
                	// "/tmp/dump.hprof".
                	String[] pathArr = filePath.split("[.]");
                	StringBuilder sb = new StringBuilder();
                	for (int i = 0; i < pathArr.length - 1; i++) {
                		sb.append(pathArr[i] + ".");
                	}
                	// Removes the trailing dot that the loop appends after the final piece.
                	return sb.toString().substring(0, sb.toString().length() - 1);
                }
            }
            return filePath;
        }

        return "";
    }
    
    /**
     * Removes ".json" from the S3 Json path.
     */
    public static String buildS3FilePath(String jsonFilePath) {
        if (!StringUtil.isValid(jsonFilePath)) {
            return null;
        }

        // Removes every ".json" occurrence, not only a trailing one; invalid input gives null,
        // unlike the empty string that buildLocalFilePath returns.
        return jsonFilePath.replace(".json", "");
    }

}
