/*
 * Delivers the heap dump tied to the current session's HDMetaData, either by streaming a local
 * file to the client or by writing back a URL built from a configured prefix, and also builds S3
 * pre-signed GET URLs and HTML download links. doProcess handles both GET and POST: it checks the
 * download permission, reads the metadata stored in the session under
 * HDUploadServlet.HD_META_DATA, resolves a local path with getFilePath, and then streams the file
 * when the downloadURLPrefix system property is unset or returns a URL when it is set. If the
 * "mat" request parameter is present, the path lookups return the Eclipse MAT file instead. The S3
 * client is kept in a static field that is created on first use.
 */
package com.renvalor.heaphero.ui;

import com.amazonaws.HttpMethod;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.framework.servlet.UsageStatsLogger;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.util.HDS3FormBuilder;
import com.renvalor.heaphero.util.HDStorageManager;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3ClientFactory;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.YCrashDataType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HeapDumpExportServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(HeapDumpExportServlet.class);
    /**
     * HTML fragment written as the whole response body when AppOffering refuses the download.
     */
    public static  String HEPDUMP_DOWNLOAD_NOT_SUPPORTED = "This feature is only supported in <a class=\"hh-upload-a-color\" href=\"https://vendor.example/heap-pricing.jsp\" target=\"_blank\"><u>Enterprise Edition</u></a>.";
    /**
     * The support address is read once, when the class is initialised.
     */
    public static final String HEAPDUMP_DOWNLOAD_FILE_NOT_FOUND = "Sorry! Failed to find your heap dump file. Please reach to "+EmailConfig.supportEmail()+"";;
    public static final String HEAPDUMP_DOWNLOAD_SUCCESS = "Congratulation! Successfully downloaded your heap dump file.";
    public static final String HEAPDUMP_DOWNLOAD_FAILED = "Sorry! Failed to download your heap dump file. Please reach to "+EmailConfig.supportEmail()+"";
    /**
     * Name of the system property whose presence switches doProcess from streaming the file to
     * returning a URL.
     */
    public static final String DOWNLOAD_URL_PREFIX = "downloadURLPrefix";
    public static final String INVALID_PREFIX = "Your <strong>-DdownloadURLPrefix</strong> property is invalid. Please set a valid -DdownloadURLPrefix property.";
    public static final String WEB_HEAP_DUMP_DOWNLAOD = "webHeapDumpDownload";
    public static final String APP_HEAP_DUMP_DOWNLAOD = "appHeapDumpDownload";
    /**
     * Name of the request parameter whose mere presence, with any value including empty, selects
     * the Eclipse MAT file over the heap dump.
     */
    public static final String ECLIPSE_FILE = "mat";
    public static final String DOWNLOAD_HEAP_DUMP = "Download Heap Dump";
    public static final String DOWNLOAD_MAT_FILE = "Download Eclipse MAT HTML";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * Failures are reported by printing a text message into the response rather than by setting an
     * error status. The usage-stats call in finally runs on every path, including refusal and
     * failure.
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException {
        BufferedReader br = null;
        try {
            // The permission check comes first, so a refused request never touches the session.
            if(!AppOffering.isDownloadAllowed(request)){
                response.getWriter().print(HEPDUMP_DOWNLOAD_NOT_SUPPORTED);
                return;
            }

            String downloadUrlPrefix = System.getProperty(DOWNLOAD_URL_PREFIX);
            HDMetaData hdMetaData = (HDMetaData) request.getSession().getAttribute(HDUploadServlet.HD_META_DATA);
            if(hdMetaData == null){
                s_logger.error("HDMetaData object is NULL in session!");
                response.getWriter().print(HEAPDUMP_DOWNLOAD_FAILED);
                return;
            }

            // An empty result here means neither a MAT path (when requested) nor any local dump
            // path was recorded.
            String filePath = getFilePath(hdMetaData, request);
            if(!StringUtil.isValid(filePath)){
                s_logger.error("Failed to download heap dump. Heap dump file path is - "+filePath);
                response.getWriter().print(HEAPDUMP_DOWNLOAD_FILE_NOT_FOUND);
                return;
            }

            // A missing or empty prefix streams the file from this server; any valid prefix only
            // returns a link.
            if(!StringUtil.isValid(downloadUrlPrefix)){
                appHeapDumpDownload(filePath, request, response, hdMetaData);
            }else{
                webHeapDumpDownload(downloadUrlPrefix, filePath, response);
            }

        } catch (Exception e){
            // Any exception, including FileNotFoundException from opening the dump, ends in the
            // generic failure message.
            s_logger.error("Failed to export heap dump file - "+ ExceptionUtil.getDetails(e));
            response.getWriter().print(HEAPDUMP_DOWNLOAD_FAILED);
        } finally {
            try{
                if(br != null){
                    br.close();
                }
            } catch (IOException ex) {
                s_logger.error("Failed to close buffer reader while exporting heap dump file - "+ ExceptionUtil.getDetails(ex));
            }

            // getLocalHost throws UnknownHostException, an IOException, which would leave
            // doProcess through its throws clause.
            UsageStatsLogger.fileDownloaded(YCrashDataType.HEAP_DUMP, InetAddress.getLocalHost().getHostAddress());
        }
    }

    /**
     * Lookup order: the MAT path if requested, returned as is with no fallback; otherwise the
     * uncompressed local file ahead of the compressed one; NONE if neither is valid.
     */
    public static String getFilePath(HDMetaData hdMetaData, HttpServletRequest request){
        if(isEclipseFile(request)){ return hdMetaData.getLocalEclipseFilePath(); }

        if(StringUtil.isValid(hdMetaData.getLocalFilePath())){ return hdMetaData.getLocalFilePath(); }
        else if(StringUtil.isValid(hdMetaData.getLocalCompressedFilePath())){ return hdMetaData.getLocalCompressedFilePath(); }
        return NONE;
    }

    private static boolean isEclipseFile(HttpServletRequest request){
        try {
            if(request.getParameter(ECLIPSE_FILE) != null){ return Boolean.TRUE;}
        } catch (Exception ex){
            s_logger.error("Failed in isEclipseFile(): "+ExceptionUtil.getDetails(ex));
        }
        return Boolean.FALSE;
    }

    /**
     * Unlike getFilePath, this prefers the compressed S3 object over the plain one, and returns an
     * empty string when neither is valid.
     */
    public static String getS3FilePath(HDMetaData hdMetaData, boolean isMat){
        if(isMat){ return hdMetaData.getS3EclipseFilePath(); }

        if(StringUtil.isValid(hdMetaData.getS3CompressedFilePath())){ return hdMetaData.getS3CompressedFilePath(); }
        else if(StringUtil.isValid(hdMetaData.getS3FilePath())){ return hdMetaData.getS3FilePath(); }
        return "";
    }

    /**
     * Tries the local path first and then the S3 path with the same MAT choice, then URL-encodes
     * it in UTF-8, so "a b/c" becomes "a+b%2Fc". It returns an empty string when no path exists or
     * encoding fails.
     */
    public static String getEncodedFilePath(HDMetaData hdMetaData, HttpServletRequest request){
        try {
            String filePath = null;
            filePath = getFilePath(hdMetaData, request);
            filePath = StringUtil.isValid(filePath) ? filePath : getS3FilePath(hdMetaData, isEclipseFile(request));
            filePath = StringUtil.isValid(filePath)? URLEncoder.encode(filePath, StandardCharsets.UTF_8.toString()) : "";
            return filePath;
        } catch(Exception e){ s_logger.error("Failed to encode filepath"); return NONE; }
    }

    /**
     * Precondition: filePath is non-empty, as doProcess guarantees.
     */
    public void appHeapDumpDownload(String filePath, HttpServletRequest request, HttpServletResponse response, HDMetaData hdMetaData) throws IOException {
        // A request attribute "isTest" holding Boolean true skips all file I/O and reports
        // success.
        boolean isTest = request.getAttribute("isTest") != null ? (Boolean) request.getAttribute("isTest") : Boolean.FALSE;
        if(isTest){
            response.getWriter().print(HEAPDUMP_DOWNLOAD_SUCCESS);
            return;
        }

        File downloadFile = new File(filePath);
        // The stream is opened before the try block, so a missing file throws before any header is
        // set. The finally block closes it in every other case.
        FileInputStream fis = new FileInputStream(downloadFile);
        try {
            ServletContext ctx = getServletContext();
            // Asks the servlet container for a MIME type first, then the activation framework's
            // type map, and falls back to application/octet-stream below.
            String mimeType = ctx.getMimeType(filePath);
            MimetypesFileTypeMap mimeTypesMap = new MimetypesFileTypeMap();
            mimeType = mimeType != null ? mimeType : mimeTypesMap.getContentType(filePath);
            String fileName = downloadFile.getName();

            // MAT downloads keep their on-disk name; heap dumps use the original uploaded name
            // when one was recorded.
            if(!isEclipseFile(request)) {
                fileName = hdMetaData.getOriginalFileName() != null ? hdMetaData.getOriginalFileName() : downloadFile.getName();
            }

            response.setHeader("Cache-Control", "no-cache");
            response.setContentType(mimeType != null ? mimeType : "application/octet-stream");
            // The length comes from the file on disk, so it matches the bytes copied below.
            response.setContentLengthLong(downloadFile.length());
            response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
            OutputStream os = response.getOutputStream();
            // Copies in 4 KB chunks until read returns -1 at end of file.
            byte[] bufferData = new byte[4096];
            int read=-1;
            while((read = fis.read(bufferData))!= -1){
                os.write(bufferData, 0, read);
            }
            os.flush();
            os.close();
        } finally {
            fis.close();
        }
    }

    public static void webHeapDumpDownload(String downloadUrlPrefix, String filePath, HttpServletResponse response ) throws IOException {
        filePath = subtractFilePath(filePath);

        // A separator is appended only when the prefix lacks one, so a prefix ending in the
        // separator is not doubled.
        downloadUrlPrefix = downloadUrlPrefix.endsWith(File.separator) ? downloadUrlPrefix : downloadUrlPrefix+File.separator;
        String url = downloadUrlPrefix+filePath;
        response.getWriter().write(url);
    }

    // Returns the file path relative to the upload directory
    public static String subtractFilePath(String filePath) throws   IOException{
        // Requires the uploadDir system property. filePath is expected to start with this
        // canonical directory.
        String uploadDirPath = new File(System.getProperty("uploadDir")).getCanonicalPath();
        String path = filePath.replaceAll("\\\\"," ");
        String uploadDir = uploadDirPath.replaceAll("\\\\", " ");
        filePath = path.replaceAll(uploadDir, "").replaceAll(" ", "\\\\").substring(1);
        return filePath;
    }

    public static boolean isValidPrefixURL(String prefix){
        boolean isValid = Boolean.FALSE;
        if(StringUtil.isValid(prefix)){
            Pattern p = Pattern.compile("(http://|https://)(www.)?" +
                            "([a-zA-Z0-9]+).[a-zA-Z0-9]*.[a-z]{3}.?([a-z]+)?",
                    Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(prefix);
            isValid = m.find();
        }
        return isValid;
    }

    /**
     * Returns null when the session has no metadata or no usable S3 path.
     */
    public static String buildS3ObjectURL(HttpServletRequest request, boolean isMAT){
        HDMetaData hdMetaData = (HDMetaData) request.getSession().getAttribute(HDUploadServlet.HD_META_DATA);
        if(hdMetaData == null){
            s_logger.info("HDMetaData object is NULL in session while generating pre-signed URL.");
            return null;
        }
        return generatePreSignedURL(getS3FilePath(hdMetaData, isMAT));
    }

    /**
     * One client shared by all callers, created on the first pre-signed URL request.
     */
    private static AmazonS3 s3Client = null;
    public static final String NONE = "";

    /**
     * Signs a GET request for the object key filePath in HDS3FormBuilder.BUCKET_NAME. It returns
     * null for an invalid path or any failure, including client creation.
     */
    public static String generatePreSignedURL(String filePath){
        try {
            if(!StringUtil.isValid(filePath)){ return null; }

            if(s3Client == null){
                s3Client = S3ClientFactory.withEndPointURL();
            }

            GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(HDS3FormBuilder.BUCKET_NAME, filePath)
                    .withMethod(HttpMethod.GET);
            URL url = s3Client.generatePresignedUrl(generatePresignedUrlRequest);
            return url.toString();
        } catch (Exception ex){
            s_logger.info("Failed to generate pre signed URL - "+ ExceptionUtil.getDetails(ex));
            return null;
        }
    }

    /**
     * Builds the "Download Heap Dump" link. The remote-download offering calls
     * s3HeapDumpExport(false), otherwise downloadHeapDump(false); false selects the heap dump and
     * true the MAT file. Any exception yields an empty string.
     */
    public static String downloadHeapDumpButton(){
        try {
            return
                    new StringBuilder().append("<h4 class=\"text-right\">")
                            .append(
                                    AppOffering.isRemoteDownloadHeapdump() ?
                                            "  <a id=s3_download_heapdump_button href=\"javascript:s3HeapDumpExport(false)\" style=\"color:#FB4D2A;\">" :
                                            "  <a href=\"#\" onclick=\"downloadHeapDump(false)\" id=\"download_heapdump_button\" style=\"color:#FB4D2A;\">")
                            .append("    <i class=\"fa fa-download\" aria-hidden=\"true\"></i>")
                            .append("    <u><b style=\"margin-left: 3px;\">").append(DOWNLOAD_HEAP_DUMP).append("</b></u>")
                            .append("  </a>")
                            .append("</h4>").toString();
        } catch (Exception ex){
            s_logger.info("Failed to downloadHeapDumpButton - "+ExceptionUtil.getDetails(ex));
            return NONE;
        }
    }

    public static String downloadEclipseButton(){
        try {
            // The MAT link is omitted entirely, as an empty string, when HDStorageManager disables
            // MAT file downloads.
            if(!HDStorageManager.isDownloadMATFile()){
                return NONE;
            }

            return
                    new StringBuilder().append("<h4 class=\"text-right\">")
                            .append(AppOffering.isRemoteDownloadHeapdump() ? "  <a id=\"s3_download_mat_button\" href=\"javascript:s3HeapDumpExport(true)\" style=\"color:#FB4D2A;\">":
                                    "  <a href=\"#\" onclick=\"downloadHeapDump(true)\" id=\"download_mat_button\" style=\"color:#FB4D2A;\">")
                            .append("    <i class=\"fa fa-download\" aria-hidden=\"true\"></i>")
                            .append("    <u><b style=\"margin-left: 3px;\">").append(DOWNLOAD_MAT_FILE).append("</b></u>")
                            .append("  </a>")
                            .append("</h4>").toString();
        } catch (Exception ex){
            s_logger.info("Failed to downloadEclipseButton - "+ExceptionUtil.getDetails(ex));
            return NONE;
        }
    }
}
