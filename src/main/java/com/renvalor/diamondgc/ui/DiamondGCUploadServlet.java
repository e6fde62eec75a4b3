/*
 * Accepts a multipart upload and saves the first part that names a file to a generated path. It
 * then reads that file's lines and archives it, always in that order. The archived path, the
 * original name and the lines are stored in the session before forwarding to the progress page. If
 * no part names a file, the request is forwarded to the index page with an error code. Size-limit
 * failures are turned into a user-facing message.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.util.ErrorCode;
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
import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@MultipartConfig
public class DiamondGCUploadServlet extends HttpServlet {
  private static final Logger s_logger = LogManager.getLogger(DiamondGCUploadServlet.class);
  public static final String FILE_SIZE_EXCEED_LIMIT = "GC log file size exceed the limit 1 GB. Buy our 'Enterprise Edition' and enjoy unlimited file size upload feature.";
  public static final String HS_ERR_ANALYSIS_RESULT = "hsErrPidAnalysisResult";
  /**
   * Session key under which GCDurationComputeServlet reads and then removes an analysis result.
   */
  public static final String DIAMOND_GC_ANALYSIS_RESULT = "diamondGCAnalysisResult";
  
  public static final String FILE_PATH = "filePath";
  public static final String ORIGINAL_FILE_NAME = "originalFileName";
  public static final String GC_LINES = "gcLines";
  
  /**
   * Reads the filename attribute from the content-disposition header, skipping the '=' and opening
   * quote and dropping the final closing quote: filename="gc.log" gives gc.log. A part without a
   * filename attribute, such as a plain form field, yields an empty string.
   */
  private String extractFileName(Part part) {
    String contentDisp = part.getHeader("content-disposition");
    String[] items = contentDisp.split(";");
    for (String s : items) {
      if (s.trim().startsWith("filename")) {
        return s.substring(s.indexOf("=") + 2, s.length()-1);
      }
    }
    return "";
  }
  
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    try {
      // Clears any earlier error so a stale message is not shown for this upload.
      UserErrorUtil.clearSessionError(request);
      List<String> gcLines = new ArrayList<>();
      
      response.setContentType("text/html"); 
      String filePath = null;
      String originalFilePath = null;
      boolean isFilePassed = Boolean.FALSE;
      for (Part part : request.getParts()) {
        originalFilePath = extractFileName(part);
        // Parts without a file name come back as "" and are skipped.
        if (!StringUtil.isValid(originalFilePath)) {
          continue;  
        }
        isFilePassed = Boolean.TRUE;
        filePath = FileUtil.generateFilePath(originalFilePath);
        part.write(filePath);
        // The finally block archives the saved file even if reading fails, and filePath is
        // replaced by the archive location that later goes into the session.
        try {
          gcLines = FileUtil.readFileContents(filePath);
        } finally {
          filePath = FileUtil.archiveFile(filePath);
        }
        break; // Consider the first file and leave.
      }
      if(!isFilePassed) {
        getServletConfig().getServletContext().getRequestDispatcher("/gc-index.jsp?err="+ErrorCode.NO_GC+"&tool=d").forward(request, response);
        return;
      }
      
      // getSession(true) creates the session if needed, so the following getSession() calls find
      // it.
      request.getSession(Boolean.TRUE.booleanValue()).setAttribute(FILE_PATH, filePath);
      request.getSession().setAttribute(ORIGINAL_FILE_NAME, FileUtil.extractFileName(originalFilePath));
      request.getSession().setAttribute(GC_LINES, gcLines);
      String rURL =  "/gc-easy-progress.jsp";
      
      getServletConfig().getServletContext().getRequestDispatcher(rURL).forward(request, response);
      return;
    } catch(IllegalStateException e) {
      // Multipart size overruns reach here as IllegalStateException, so the message is matched on
      // "exceeds " to tell them apart; any other IllegalStateException is rethrown unchanged.
      if (e.getMessage().contains("exceeds ")) {
        request.getSession().setAttribute("error", FILE_SIZE_EXCEED_LIMIT);
        throw new ServletException(FILE_SIZE_EXCEED_LIMIT);
      }
      throw e;
    } 
  }
}
