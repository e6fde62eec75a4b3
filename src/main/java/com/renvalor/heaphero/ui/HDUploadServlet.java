/*
 * Accepts a multipart heap dump upload, saves each part that carries a file name to disk, and
 * passes the saved paths on through the HTTP session. doPost first clears earlier analysis results
 * from the session. It then uses extractFileName to tell file parts from plain form fields, and
 * writes each file part to a path generated by FileUtil. The list of written paths is stored under
 * FILE_PATHS before the request is forwarded to the progress page. The string constants serve as
 * session attribute keys and page paths shared with other servlets, such as the export servlet
 * that reads HD_META_DATA.
 */
package com.renvalor.heaphero.ui;

import com.renvalor.framework.profiler.MemoryProfiler;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ErrorCode;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@MultipartConfig
public class HDUploadServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(HDUploadServlet.class);
    /**
     * Session attribute keys; clearSession removes the analysis result, metadata, HTML builder and
     * JSON entries before each new upload.
     */
    public static final String HD_META_DATA = "hdMetaData";
    public static final String HD_ANALYSIS_RESULT = "hdAnalysisResult";
    public static final String RCA_REPORT = "rcaReport";
    public static final String HD_ANALYSIS_ORCHESTRATOR = "hdAnalysisOrchestrator";
    public static final String HD_HTML_BUILDERS = "hdHtmlBuilders";
    public static final String HD_JSON_RESULT = "hdJsonResponse";
    public static final String HD_REPORT2_0_URL = "/heap-report2_0.jsp";
    public static final String HD_REPORT_URL = "/heap-report.jsp";
    public static final String HD_ASYNC_REPORT_URL = "/heap-report-async.jsp";
    public static final String FILE_PATH = "filePath";
    public static final String FILE_PATHS = "filePaths";
    public static final String FILE_NAMES = "fileNames";
    public static final String COMPRESSED_FILE_PATH = "compressedFilePath";
    public static final String ORIGINAL_FILE_NAME = "originalFileName";
    public static final String HEAP_DUMP_CONTENT = "heapDumpContent";
    public static final String DOWNLOAD_TRIAL = "download <a href=\"heap-trial-registration.jsp\" target=\"_blank\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>Enterprise Edition</u></a> and run tool locally.";

    /**
     * Chosen once when the class loads: enterprise and enterprise-hosted offerings get only the
     * compression hint, and other offerings also get the link to run the tool locally.
     */
    public static final String UPLOAD_TIP = AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted() ? "<span style=\"color:#ffff00;\"><i class=\"far fa-lightbulb fa-2x\" aria-hidden=\"true\"></i></span>  Compress to .zip, .gz formats for fast uploads":
          "<span style=\"color:#ffff00;\"><i class=\"far fa-lightbulb fa-2x\" aria-hidden=\"true\"></i></span>  Tips for fast uploads: <br/>1. Compress to .zip, .gz format and then upload.<br/>2. For large files, "+DOWNLOAD_TRIAL;
    
    /**
     * Empty only for the enterprise offering; every other offering, including enterprise-hosted,
     * gets the local-run suggestion.
     */
    public static final String PROGRESS_TIP = AppOffering.isEnterprise()? "":"For fast processing, "+DOWNLOAD_TRIAL;
    /**
     * Returns the uploaded file's base name from the part's content-disposition header, or an
     * empty string when there is no filename segment, which is how doPost skips plain form fields.
     * The value is cut from two characters after '=' to one before the end, dropping the
     * surrounding quotes: the segment filename="logs/heap.hprof" gives logs/heap.hprof, and
     * baseName then reduces it to heap.hprof.
     */
    public static String extractFileName(Part part) {
        String contentDisp = part.getHeader("content-disposition");
        String[] items = contentDisp.split(";");
        for (String s : items) {
        	s_logger.info("content-disposition: " + s);
            if (s.trim().startsWith("filename")) {
                return baseName(s.substring(s.indexOf("=") + 2, s.length()-1));
            }
        }
        return "";
    }

    /**
     * Keeps the text after whichever of the last '/' or '\' comes later, so both Unix and Windows
     * client paths reduce to a name; for example C:\dumps\a.hprof gives a.hprof. A bare "." or
     * ".." becomes empty, which doPost then treats as no file.
     */
    private static String baseName(String fileName) {
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        return ".".equals(name) || "..".equals(name) ? "" : name;
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession(true);
        clearSession(session);

        MemoryProfiler.printMemoryUsage("Heap Dump Upload Servlet started");
        List<String> filePaths = new ArrayList<String>();
        response.setContentType("text/html");

        Boolean isFilePassed = Boolean.FALSE;
        for(Part part : request.getParts()) {
            String fileName = extractFileName(part);
            if(StringUtil.isValid(fileName)) {
                isFilePassed = Boolean.TRUE;
                // Each file part gets its own generated path, and Part.write puts the uploaded
                // bytes straight to that location.
                String filePath = FileUtil.generateArchivedFilePath(fileName);
                part.write(filePath);
                s_logger.info("Contents has been written to: " + filePath);
                try {
                    filePaths.add(filePath);
                }catch (Exception ex) {
                    s_logger.info("Failed to read: " + filePath);
                }
            }
        }

        // No part carried a usable file name, so nothing was saved and the user is routed to the
        // error page.
        if(filePaths.size() == 0) {
            UserErrorUtil.routeToErrorPage("Unable to read the file, check whether contents in the file are valid", getServletContext(), request, response, App.HEAP_HERO);
            return;
        }

        if(isFilePassed == Boolean.FALSE) {
            getServletConfig().getServletContext().getRequestDispatcher("/heap-index.jsp?err="+ErrorCode.NO_HEAP_DUMP+"&tool=te").forward(request, response);
            return;
        }else {
            // Stored before forwarding so the saved paths are in the session for the progress page
            // and later requests.
            request.getSession(true).setAttribute(FILE_PATHS, filePaths);
            getServletConfig().getServletContext().getRequestDispatcher("/heap-progress.jsp").forward(request, response);
            MemoryProfiler.printMemoryUsage("Heap Dump Upload Servlet completed");
        }
    }

    /**
     * Removes the per-analysis session entries; any failure is logged and not rethrown, so an
     * upload goes on even if clearing fails.
     */
    public static void clearSession(HttpSession session) {
        try {
            session.removeAttribute(HD_ANALYSIS_RESULT);
            session.removeAttribute(HD_META_DATA);
            session.removeAttribute(HD_HTML_BUILDERS);
            session.removeAttribute(HD_JSON_RESULT);
        } catch (Exception e) {
            s_logger.error("Failed to clearSession: " + ExceptionUtil.getDetails(e));
        }
    }
}
