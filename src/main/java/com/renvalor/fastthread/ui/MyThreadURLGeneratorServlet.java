/*
 * Produces a sharing link for a thread dump report by copying each of its files from the archived
 * location to a shared one and encoding the shared paths into a URL. doProcess base64-decodes the
 * "1LineFilePath" parameter and picks the S3 or local branch from the decoded path. Each branch
 * splits the path into file paths, copies those files, rebuilds a one-line path and writes
 * urlPrefix followed by generateURL's result as the response body. Any exception is logged
 * together with the raw parameter, and the body becomes SORRY_NO_URL.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.fastthread.util.FTS3FormBuilder;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.S3Reader;
import com.renvalor.util.S3Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet that generates a sharing URL for a thread dump report
 */
public class MyThreadURLGeneratorServlet extends HttpServlet {
    private final static Logger s_logger = LogManager.getLogger(MyThreadURLGeneratorServlet.class);
	
    /**
     * Plain-text body written instead of a URL whenever any step of doProcess throws.
     */
    public static final String SORRY_NO_URL = "Sorry, unable to generate URL";


	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}


	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		try{
		    String oneLineFilePath = request.getParameter("1LineFilePath");
		    oneLineFilePath = CodecUtil.base64Decode(oneLineFilePath);
		    // The decoded path itself decides the branch, S3 or local file system.
		    if(S3Util.isS3FilePath(oneLineFilePath)){
		    	doProcessS3File(request, response, oneLineFilePath);
		    }
		    else{
			    doProcessLocalFile(request, response, oneLineFilePath);
		    }
		}
		catch(Exception e){
			s_logger.error("Failed to build report sharing URL: " +
					ExceptionUtil.getDetails(e) + ", " + request.getParameter("1LineFilePath"));
			response.getWriter().write(SORRY_NO_URL);
		}
	}
	
	public void doProcessS3File(HttpServletRequest request, HttpServletResponse response, String oneLineFilePath) throws IOException, ServletException {
		
		List<String> filePaths = ShareURLUtil.convertToS3FilePaths(oneLineFilePath);
		for(String archivedFilePath : filePaths){
	        // The destination key is the source key with the archived directory text replaced by
	        // the shared one. The copy stays within FTS3FormBuilder.BUCKET_NAME.
	        String sharedFilePath = archivedFilePath.replace(S3FormBuilder.S3_ARCHIVED_DIR, S3FormBuilder.S3_SHARED_DIR);
			// Copy the archived file to the shared location
 			S3Reader.copyFile(FTS3FormBuilder.BUCKET_NAME, archivedFilePath, sharedFilePath);
		}
		
        String singleLineFilePath = ShareURLUtil.convertTo1LineFilePath(filePaths);
        // String.replace swaps every occurrence, so the one-line path points at the shared copies.
        // Those copies are made above, before the link is produced.
        singleLineFilePath = singleLineFilePath.replace(S3FormBuilder.S3_ARCHIVED_DIR, S3FormBuilder.S3_SHARED_DIR);
        String reportSharingURL = generateURL(singleLineFilePath);
        response.getWriter().write(ShareURLUtil.urlPrefix(request)+reportSharingURL);
	}
	
	public void doProcessLocalFile(HttpServletRequest request, HttpServletResponse response, String oneLineFilePath) throws IOException, ServletException {
		
		List<String> filePaths = ShareURLUtil.convertToLocalFilePaths(oneLineFilePath);
		List<String> sharedFilePaths = new ArrayList<String>();
		for(String archivedFilePath : filePaths){
			// Each path is checked before it is copied. A failing check stops the remaining copies
			// and no URL is written.
			FileUtil.checkReportFilePath(archivedFilePath);
			// copyFileToSharedDrive returns the new location, and these are collected in the same
			// order as the source paths.
			sharedFilePaths.add(FileUtil.copyFileToSharedDrive(archivedFilePath));
		}
		
        String singleLineFilePath = ShareURLUtil.convertTo1LineFilePath(sharedFilePaths);
        String reportSharingURL = generateURL(singleLineFilePath);
        response.getWriter().write(ShareURLUtil.urlPrefix(request)+reportSharingURL);
	}
	
	public static String SHARE_URL = "/my-thread-report.jsp?";
	/**
	 * The whole path is base64-encoded, so a one-line path naming several files travels as a
	 * single "p" value, giving SHARE_URL followed by "p=" and the encoded text.
	 */
	public static String generateURL(String sharedFilePath){
        String encodedFilePath = CodecUtil.base64Encode(sharedFilePath);
        return SHARE_URL
                + "p" +"="+ encodedFilePath;
	}
}
