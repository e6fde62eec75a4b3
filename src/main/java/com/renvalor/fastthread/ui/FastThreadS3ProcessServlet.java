/*
 * Builds a FastThread analysis from one or more stored thread dump files, kept either in S3 or on
 * local disk. doProcess takes the file paths from the session attribute "filePaths" if present, or
 * else from a base64 one-line path in the "p" parameter or request attribute, and hands them to
 * the S3 reader or the local reader. Each reader expands every file into one or more dump contents
 * and passes three index-aligned lists (paths, original names, contents) to doProcessFastThread.
 * Failures become a user error message stored in the session, with the error page path written as
 * the response body, and "filePaths" is removed from the session after every attempt.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.diamondgc.ui.DiamondGCS3ProcessServlet;
import com.renvalor.diamondgc.ui.MyGCReportServlet;
import com.renvalor.fastthread.util.FTS3FormBuilder;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3FileReadHelper;
import com.renvalor.util.S3Reader;
import com.renvalor.util.S3Util;
import com.renvalor.util.Storage;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.storage.AWSS3Handler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FastThreadS3ProcessServlet extends CrossOverServlet {
    private final static Logger s_logger = LogManager.getLogger(FastThreadS3ProcessServlet.class);

    public static final int MAX_FILE_UPLOAD_LIMIT = 5;

    /**
     * GET and POST both go through doProcess, so either method can start the same processing.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * Returns true for raw uploads. It returns false only when "isSharedReport" equals "t" in any
     * case, so isSharedReport=T gives false while isSharedReport=true gives true.
     */
    public static boolean isNewReport(HttpServletRequest request) {
        try {
            if (MyGCReportServlet.isRawUpload(request)) {
                return Boolean.TRUE;
            }
            String isSharedReport = request.getParameter("isSharedReport");
            if (isSharedReport != null) {
                if (isSharedReport.equalsIgnoreCase("t")) {
                    return Boolean.FALSE;
                }
            }
        } catch (Exception e) {
            // Any failure while checking falls through to the default of true, treating the
            // request as a new report.
            s_logger.error("Failed to compute isNewReport: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.TRUE;
    }


    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            // The session is created if absent and ThreadUtil.clearSession runs on it before any
            // file is read.
            HttpSession session = request.getSession(Boolean.TRUE);
            ThreadUtil.clearSession(session);
            // Exposes the base64 form of App.FAST_THREAD's string value to the request under the
            // attribute name "a".
            request.setAttribute("a", CodecUtil.base64Encode(App.FAST_THREAD.toString()));
            boolean isNewReport = isNewReport(request);
            // Paths staged in the session take precedence over the "p" parameter. Here
            // Storage.isStorageS3 picks the branch, not the shape of the paths.
            List<String> filePaths = (List<String>) request.getSession().getAttribute("filePaths");
            if (filePaths != null) {
                if (Storage.isStorageS3(session, request)) {
                    doProcessS3Files(request, response, filePaths, isNewReport);
                } else {
                    doProcessLocalFiles(request, response, filePaths, isNewReport);
                }
                return;
            }

            if (filePaths == null) {
                // The request parameter wins, and the request attribute is used only when
                // StringUtil.isValid rejects the parameter. The value is base64, the same encoding
                // that generateURL in MyThreadURLGeneratorServlet uses for its "p" parameter.
                String oneLineFilePath = request.getParameter("p");
                if (!StringUtil.isValid(oneLineFilePath)) {
                    oneLineFilePath = (String) request.getAttribute("p");
                }
                oneLineFilePath = CodecUtil.base64Decode(oneLineFilePath);
                // In this branch the decoded path itself decides whether the files are read from
                // S3 or from local disk.
                if (S3Util.isS3FilePath(oneLineFilePath)) {
                    filePaths = ShareURLUtil.convertToS3FilePaths(oneLineFilePath);
                    doProcessS3Files(request, response, filePaths, isNewReport);
                } else {
                    filePaths = ShareURLUtil.convertToLocalFilePaths(oneLineFilePath);
                    doProcessLocalFiles(request, response, filePaths, isNewReport);
                }
            }
        } catch (IllegalArgumentException iae) {
            s_logger.error("Failed to upload thread dump file - " + ExceptionUtil.getDetails(iae));
            // For an IllegalArgumentException, its own message is shown to the user unchanged.
            UserErrorUtil.setErrorMsgInSession(iae.getMessage(), request);
            response.getWriter().write("./ft-error.jsp");
            return;
        } catch (Throwable e) {
            // A storage-read failure is recognised by its message text and gets an explanatory
            // HTML message without being logged. All other failures are logged and get a generic
            // message, including the IllegalStateException thrown for an empty path list.
            if (e.getMessage() != null && e.getMessage().contains("Failed to read from the storage!")) {
                UserErrorUtil.setErrorMsgInSession("Failed to upload your file. It's caused because of one of the following reasons:<br/>" +
                        "<ol>" +
                        "<li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>" +
                        "<li> You are using old version of the browser. Try a different browser or newer version</li>" +
                        "<li> File size is very large.</li>" +
                        "</ol><br/>" +
                        "We recommend you to purchase <a href=\"pricing.jsp\"><u>'Enterprise Edition'</u></a>" +
                        " to enjoy 10x faster, secure, unlimited report archival and unlimited file size uploads",
                        request);
            } else {
                s_logger.error("Failed to handle your request - " + ExceptionUtil.getDetails(e));
                UserErrorUtil.setErrorMsgInSession("Failed to handle your request", request);
            }
            response.getWriter().write("./ft-error.jsp");
        } finally {
            // This runs on success and on failure, so a staged path list is used by at most one
            // request.
            HttpSession session = request.getSession();
            session.removeAttribute("filePaths");
        }
    }

    /**
     * Reads each S3 object, expanding zip files with several entries into one content each, and
     * keeps name and path lists aligned with the contents before the analysis runs.
     */
    protected void doProcessS3Files(HttpServletRequest request, HttpServletResponse response, List<String> filePaths, boolean isNewReport) throws Exception {
        // An empty list is rejected before any S3 access; doProcess reports it through its generic
        // error branch.
        if (filePaths.size() == 0) {
            throw new IllegalStateException("Failed to read the files");
        }
        List<String> fileNames = new ArrayList<String>();
        List<String> filePathList = new ArrayList<String>();
        List<List<String>> threadDumpsContent = new ArrayList<List<String>>();
        for (String s3FilePath : filePaths) {
            String originalFileName = DiamondGCS3ProcessServlet.extractS3OriginalFileName(s3FilePath);
            // The bucket is chosen per request: the yCrash bucket for yCrash reports,
            // FTS3FormBuilder.BUCKET_NAME otherwise.
            String bucket = AppOffering.isYCrashReport(request) ? AWSS3Handler.ycrashBucket() : FTS3FormBuilder.BUCKET_NAME;
            // try-with-resources closes each object's stream before the next file is opened.
            try (InputStream s3InputStream = S3Reader.getS3InputStream(bucket, s3FilePath)) {
                List<List<String>> multiThreadDumps = S3Reader.readS3ZipFileWithMultipleEntries(s3InputStream, s3FilePath, Boolean.FALSE);
                // With no entries found, the whole object is read as one dump. With one entry,
                // that entry is the dump. With several entries, each entry becomes its own dump.
                if (multiThreadDumps == null || multiThreadDumps.size() == 0) {
                    //[filename] [content]
                    List<String> threadDumpLines = S3FileReadHelper.readS3FileContents(s3InputStream, s3FilePath);
                    threadDumpsContent.add(threadDumpLines);
                    fileNames.add(originalFileName);
                    filePathList.add(s3FilePath);
                } else if (multiThreadDumps.size() == 1) {
                    //[filename] [content 1]
                    threadDumpsContent.add(multiThreadDumps.get(0));
                    fileNames.add(originalFileName);
                    filePathList.add(s3FilePath);
                } else {
                    //[filename] [content 1 2 3 4 ...] (multiple entries inside a compressed format)
                    threadDumpsContent.addAll(multiThreadDumps);
                    // The name and path are repeated once per entry to keep the lists
                    // index-aligned: an archive with 3 entries adds 3 contents, names [n, n, n]
                    // and paths [p, p, p].
                    for (int counter = 0; counter < multiThreadDumps.size(); counter++) {
                        fileNames.add(originalFileName);
                        filePathList.add(s3FilePath);
                    }
                }
            }
        }
        doProcessFastThread(request, response, filePathList, fileNames, threadDumpsContent, isNewReport);
    }

    /**
     * Local-disk counterpart of doProcessS3Files, producing the same three aligned lists from
     * files on disk.
     */
    protected void doProcessLocalFiles(HttpServletRequest request, HttpServletResponse response, List<String> filePaths, boolean isNewReport) throws Exception {
        if (filePaths.size() == 0) {
            throw new IllegalStateException("Failed to read the files");
        }
        List<String> fileNames = new ArrayList<String>();
        List<String> filePathList = new ArrayList<String>();
        List<List<String>> threadDumpsContent = new ArrayList<List<String>>();
        for (String filePath : filePaths) {
            // Every path is checked before anything is read from it. A check that throws ends the
            // whole request before analysis.
            FileUtil.checkReportFilePath(filePath);
            String originalFileName = DiamondGCS3ProcessServlet.extractLocalOriginalFileName(filePath);
            // An archive gives one content per entry; names and paths stay index-aligned with them.
            List<List<String>> entries = FileUtil.isCompressedFileWithMultipleEntries(filePath)
                    ? FileUtil.readCompressedFileWithMultipleEntries(filePath) : null;
            // A plain file, or an archive that yields no entries, is read whole as a single dump
            // content.
            if (entries == null || entries.isEmpty()) {
                entries = new ArrayList<List<String>>();
                entries.add(FileUtil.readFileContents(filePath));
            }
            for (List<String> threadDumpLines : entries) {
                fileNames.add(originalFileName);
                filePathList.add(filePath);
                threadDumpsContent.add(threadDumpLines);
            }
        }
        doProcessFastThread(request, response, filePathList, fileNames, threadDumpsContent, isNewReport);
    }
}
