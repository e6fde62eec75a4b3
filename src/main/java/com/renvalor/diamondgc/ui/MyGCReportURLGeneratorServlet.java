/*
 * Produces shareable report links. doProcess either reuses an existing "p" value or decodes an
 * archived path from "f" and copies that file to the shared location. In both cases it appends the
 * channel attribute and, for secure requests, the security parameter, then writes the URL as the
 * response body. The static helpers base64url-encode a path into a "resource?p=..." query, which
 * the report page decodes again. getFilePathToClient builds the "p" or "f" fragment that later
 * comes back to doProcess.
 */
package com.renvalor.diamondgc.ui;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.AppOffering;
import com.renvalor.util.Channel;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.S3Reader;
import com.renvalor.util.S3Util;
import com.renvalor.util.StringUtil;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MyGCReportURLGeneratorServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(MyGCReportURLGeneratorServlet.class);
	public static final String PATH = "p";
	public static final String FILE = "f";
	public static final String MY_GC = "myGC";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}


	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			String reportSharingURL = null; 

			String securityParam = "";
			if(AppOffering.isSecure(request)){
				// The security value is copied from the incoming request, so generated links keep
				// the caller's key.
				securityParam = "&" + AppOffering.S_PARAM_KEY + "=" + request.getParameter(AppOffering.S_PARAM_KEY);
			}

			// When a "p" is already present, the file is assumed to be shared already, so nothing
			// is copied.
			if(StringUtil.isValid(request.getParameter(PATH) )){
				reportSharingURL =  new StringBuilder()
						.append(ShareURLUtil.urlPrefix(request))
						.append("/my-gc-report.jsp?")
						.append(PATH).append("=").append(request.getParameter(PATH))
						.append(securityParam).toString();
			}else{
				String archivedFilePath = request.getParameter(FILE);
				String link = generateShareableLink(archivedFilePath);
				reportSharingURL = ShareURLUtil.urlPrefix(request) + link;
			}
			// This append relies on both branches having already produced a URL that contains "?".
			reportSharingURL = reportSharingURL + "&" + Channel.buildChannelAttribute(request);
			reportSharingURL = reportSharingURL + securityParam;
			s_logger.info("Generated report sharing Link: " + reportSharingURL);
			response.getWriter().write(reportSharingURL);
		} catch (Exception e) {
			s_logger.error("Failed to build link URL: " + request.getSession(true).getAttribute("FILE") + ExceptionUtil.getDetails(e));
			response.getWriter().write("Sorry, unable to generate URL");
		}

	}

	/**
	 * Decodes the base64url "f" value as UTF-8, copies the archived file to the shared location
	 * and returns a relative report URL for the copy. For S3 paths the shared key is formed by
	 * replacing every occurrence of the archived directory name, and the copy always uses the
	 * GCEasy bucket. A local path is treated as relative to the archived directory.
	 */
	private static String generateShareableLink(String archivedFilePath) throws Exception{
		archivedFilePath = new String (BaseEncoding.base64Url().decode(archivedFilePath), "utf-8");
		String sharedFilePath = null;
		if (S3Util.isS3FilePath(archivedFilePath)) {
			sharedFilePath = archivedFilePath.replace(S3FormBuilder.S3_ARCHIVED_DIR, S3FormBuilder.S3_SHARED_DIR);
			S3Reader.copyFile(GCEasyS3FormBuilder.BUCKET_NAME, archivedFilePath, sharedFilePath);
		}else{
			archivedFilePath = FileUtil.getArchivedDir() + archivedFilePath;
			String archivedDir = new File(FileUtil.getArchivedDir()).getCanonicalPath();
			// Canonicalising resolves ".." segments. For example, with archived dir "/data/arch",
			// the input "../x" becomes "/data/x", fails the prefix test and throws before any
			// copy.
			if (!new File(archivedFilePath).getCanonicalPath().startsWith(archivedDir + File.separator)) {
				throw new Exception("Invalid file path: " + archivedFilePath);
			}
			sharedFilePath = FileUtil.copyFileToSharedDrive(archivedFilePath);
			
		}
		return generateURL(sharedFilePath);
	}

	public static String generateURL(String sharedFilePath) {
		// Example: "s/x" encodes to "cy94", giving "/my-gc-report.jsp?p=cy94".
		return "/" + generateURLWithOutPath("my-gc-report.jsp?", sharedFilePath);
	}

	public static String generateURLWithOutPath(String sharedFilePath) {
		return generateURLWithOutPath("my-gc-report.jsp?", sharedFilePath);
	}

	public static String generateURLWithOutPath(String resource, String sharedFilePath) {
		String encodedFilePath= null;
		try{
			// If encoding throws, for example on a null path, the error is only logged and the
			// query ends with the text "null".
			encodedFilePath =  BaseEncoding.base64Url().encode(sharedFilePath.getBytes(Charsets.UTF_8)); 
		}catch(Exception e){ 
			s_logger.error("Failed to generateURLWithOutPath: " + ExceptionUtil.getDetails(e));
		}
		return new StringBuilder()
		.append(resource)
		.append(PATH)
		.append("=")
		.append(encodedFilePath).toString();
	}

	public static String generateGraphURL(String sharedFilePath){
		return "/" + generateURLWithOutPath("gc-api-graph.jsp?", sharedFilePath);
	}

	/**
	 * In this case, we don't move the file to shared directory. We maintain file at archive directory itself.
	 */
	public static String generateArchivedDirShareableLink(HttpServletRequest request, String archivedFilePath){
		// Any failure yields an empty string instead of propagating, so callers must treat "" as
		// "no link".
		try{
			return ShareURLUtil.urlPrefix(request) + generateURL(archivedFilePath );
		}catch(Exception e){
			s_logger.error("Failed to generateShareableLinkWithOutMoving: " + ExceptionUtil.getDetails(e));
		}
		return "";
	}
	
	public static String getFilePathToClient(HttpServletRequest request, String archivedFilePath){
		try{
			
			// An existing "p" is passed through unchanged and takes precedence over
			// archivedFilePath.
			if(StringUtil.isValid(request.getParameter(PATH) )){
				return "p=" + request.getParameter(PATH) + "&" + Channel.buildChannelAttribute(request);
			}
			
			if(!StringUtil.isValid(archivedFilePath)){
				return "";
			}

			
			// Local paths are cut down to the part after the archived directory, matching
			// generateShareableLink, which prepends it again. For example, archived dir "/a/" and
			// "/a/r.log" give "r.log"; a path outside that directory returns "".
			if (!S3Util.isS3FilePath(archivedFilePath)) {
				int index = archivedFilePath.indexOf(FileUtil.getArchivedDir());
				if (index == -1) {
					return "";
				}
				archivedFilePath = archivedFilePath.substring(index + FileUtil.getArchivedDir().length());
			}
			return FILE +  "=" + CodecUtil.base64Encode(archivedFilePath) + "&" + Channel.buildChannelAttribute(request);
		}catch(Exception e){
			s_logger.error("Failed build archive file path string: " + archivedFilePath + ", " + ExceptionUtil.getDetails(e));
		}
		return "";
	}
}
