/*
 * Records the object key of a file that the browser uploaded directly to S3. GET and POST are
 * handled the same way. The key request parameter passes through
 * DiamondGCS3ProcessServlet.chineseCharacterCompatible and is then appended by setFilePath to the
 * session's "filePaths" list. No response body is written here, and failures are only logged.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.diamondgc.ui.DiamondGCS3ProcessServlet;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FTS3FilePathReceiverServlet extends CrossOverServlet {

    private static final Logger s_logger = LogManager.getLogger(FTS3FilePathReceiverServlet.class);
    public static final int MAX_FILE_UPLOAD_LIMIT = 5;
    public static final String FILE_PATHS = "filePaths";
    public static final String ONE_LINE_FILE_PATH = "1LineFilePath";

    public FTS3FilePathReceiverServlet() {
        super();
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @SuppressWarnings("unchecked")
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            String key = request.getParameter("key");
            // The converted key, not the raw parameter, is what gets logged and stored.
            String filePath = DiamondGCS3ProcessServlet.chineseCharacterCompatible(key);
            s_logger.info("Uploaded file: " + filePath);
            setFilePath(filePath, request);
        } catch (Throwable e) {
            s_logger.error("Failed to upload your file. It's caused because of one of the following reasons:<br/><ol>"
                    + "<li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>"
                    + "<li> You are using old version of the browser. Try a different browser or newer version</li>"
                    + "<li> File size is very large.</li></ol>" + "<br/>We recommend you to purchase "
                    + "<a href=\"pricing.jsp\"><u>\"Pro\" or \"Pro++\" or \"Enterprise\" version</u></a>"
                    + " - " + ExceptionUtil.getDetails(e));
        }
    }

    /** Adds an uploaded object's key to the session's list of files to process. */
    @SuppressWarnings("unchecked")
    public static void setFilePath(String filePath, HttpServletRequest request) {
        // Creates a session if there is none, so the path is never dropped for lack of a session.
        HttpSession session = request.getSession(true);
        List<String> filePaths = (List<String>) session.getAttribute(FILE_PATHS);
        if (filePaths == null) {
            filePaths = new ArrayList<String>();
            // The new list is stored in the session before anything is added. Later adds then
            // change the stored list directly, with no need to call setAttribute again.
            session.setAttribute(FILE_PATHS, filePaths);
        }
        // Duplicates are kept and the upload order is preserved.
        filePaths.add(filePath);
    }
}
