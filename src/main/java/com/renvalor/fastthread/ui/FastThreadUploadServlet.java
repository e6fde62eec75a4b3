/*
 * Takes a multipart upload of thread-dump files and prepares them for the processing step. Each
 * part that has a file name is written to a generated archive path and read into lines, with each
 * entry of a multi-entry archive read as its own dump. The paths, names and contents are stored in
 * the session under "filePaths", "originalFileNames" and "threadDumpsContent", and the request is
 * forwarded to /ft-progress.jsp. A request with no file part goes back to the index page with an
 * error code. Files that could not be read go to the error page.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.App;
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
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@MultipartConfig
public class FastThreadUploadServlet extends HttpServlet {

    private final static Logger s_logger = LogManager.getLogger(FastThreadUploadServlet.class);

	public static final String FAST_THREAD_ANALYSIS_RESULT = "fastThreadAnalysisResult";
	public static final String COMPARATIVE_ANALYSIS_RESULT = "ComparativeAnalysisResult";
	public static final String THREAD_DUMP_ID = "dumpId";
	public static final String THREAD_ID = "tId";
	public static final String TYPE = "type";
	public static final String ERROR = "error";
	public static final String TRACE_ID = "traceId";
	
	public static final String THREAD_REPORT_URL = "/ft-thread-report.jsp?";
	/**
	 * Expands to "/ft-thread-report.jsp?dumpId=1", built from THREAD_DUMP_ID.
	 */
	public static final String THREAD_REPORT_URL_1 = "/ft-thread-report.jsp?"+THREAD_DUMP_ID+"=1";
	public static final String THREAD_REPORT_MULTI_URL = "/ft-thread-report-multi.jsp";
	/**
	 * These key values match the string literals that doPost uses when it fills the session.
	 */
	public static final String FILE_PATHS = "filePaths";
	public static final String ORIGINAL_FILE_NAMES = "originalFileNames";
	public static final String THREAD_DUMPS_CONTENT = "threadDumpsContent";
	
	/**
	 * Splits the Content-Disposition header on ';' and takes the first token that starts with
	 * "filename". The substring skips "=" plus the opening quote and drops the last character. For
	 * example, ` filename="dump.txt"` gives "dump.txt". A part with no filename token, such as a
	 * plain form field, gives "".
	 */
	private String extractFileName(Part part) {
		String contentDisp = part.getHeader("content-disposition");
		String[] items = contentDisp.split(";");
		for (String s : items) {
			s_logger.info("content-disposition: "+s);
			if (s.trim().startsWith("filename")) {
				return baseName(s.substring(s.indexOf("=") + 2, s.length() - 1));
			}
		}
		return "";
	}

	/**
	 * Keeps only the text after the last '/' or '\', so "C:\logs\td.txt" becomes "td.txt". The
	 * result "." or "..", or a path ending in a separator, gives "", which doPost treats as no
	 * file.
	 */
	private static String baseName(String fileName) {
		int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		String name = fileName.substring(separator + 1);
		if (name.equals(".") || name.equals("..")) {
			return "";
		}
		return name;
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		
		HttpSession session = request.getSession(Boolean.TRUE);
		ThreadUtil.clearSession(session);
		
		List<List<String>> threadDumpsContent = new ArrayList<List<String>>();
		List<String> fileNames = new ArrayList<String>();
		List<String> filePaths = new ArrayList<String>();
		response.setContentType("text/html");
		// This is set as soon as any part has a usable name, even if its contents are later
		// unreadable. That is how "no file sent" is told apart from "file unreadable".
		boolean isFilePassed = Boolean.FALSE;
		for (Part part : request.getParts()) {
			String fileName = extractFileName(part);
			if(StringUtil.isValid(fileName)){
				isFilePassed = Boolean.TRUE;
				String filePath = FileUtil.generateArchivedFilePath(fileName);
				part.write(filePath);
				s_logger.info("Contents has been written to: " + filePath);
				if(FileUtil.isCompressedFileWithMultipleEntries(filePath)){
				    List<List<String>> allEntriesContent = FileUtil.readCompressedFileWithMultipleEntries(filePath);
					if(allEntriesContent != null){
						threadDumpsContent.addAll(allEntriesContent);
						filePaths.add(filePath);
						for(List<String> list : allEntriesContent){
							fileNames.add(fileName); // Repeat the same file for each entry
						}
					}
				}
				else{
					// A read failure is only logged and the file is skipped. If every file is
					// skipped, the empty-content check below sends the user to the error page.
					try{
						List<String> content = FileUtil.readFileContents(filePath);
						if(content != null){	
							threadDumpsContent.add(content);
							filePaths.add(filePath);
							fileNames.add(fileName);
						}
					}
					catch(Exception e){
						s_logger.info("Failed to read: " + filePath);
					}
				}
			}
		}
		
		if(!isFilePassed){
			getServletConfig().getServletContext().
				getRequestDispatcher("/ft-index.jsp?err="+
					ErrorCode.NO_THREADDUMP + "&tool=te").forward(request, response);
			return;
		}
		else if(threadDumpsContent == null || threadDumpsContent.size() == 0){
			UserErrorUtil.routeToErrorPage(
					"Unable to read the file, check whether contents in the file are valid", 
					getServletContext(), request, response, App.FAST_THREAD);
			return;
		}
		
		// These attributes are read by the next step. FastThreadS3ProcessServlet reads "filePaths"
		// and removes it after use.
		request.getSession(Boolean.TRUE).setAttribute("filePaths", filePaths);
		request.getSession().setAttribute("originalFileNames", fileNames);
		request.getSession().setAttribute("threadDumpsContent", threadDumpsContent);
		
		getServletConfig().getServletContext().
			getRequestDispatcher("/ft-progress.jsp").forward(request, response);
		return;
	}

}
