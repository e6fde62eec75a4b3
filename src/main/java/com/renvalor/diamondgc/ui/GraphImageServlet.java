/*
 * Sends a graph image file to the browser for both GET and POST. The relative path comes from
 * parameter p and is resolved under FileUtil.getUploadDir()/graphs. A request goes to gc-error.jsp
 * with a session message if p is missing, or the resolved path falls outside that directory. It
 * also goes there if the file does not exist, or the servlet context does not map the file name to
 * an image MIME type. Otherwise the file's bytes are copied to the response with matching type and
 * length headers.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.util.FileUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class gets the graphs from the local disk and displays it on the User Browser.
 **/
public class GraphImageServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(GraphImageServlet.class);
	@Override
	public void init() throws ServletException {
	}
	
	@Override
	public void doGet(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
			throws IOException, ServletException {
		doProcess(httpRequest, httpResponse);
	}

	@Override
	public void doPost(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
				throws IOException, ServletException {
		doProcess(httpRequest, httpResponse);		
	}
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response) 
		throws IOException, ServletException {
		try {
			String path = request.getParameter("p");
			if (path == null) {
				s_logger.error("Image path is null in the request object");
				UserErrorUtil.setErrorMsgInSession("Sorry! Graph image file path is wrong.", request);
				request.getRequestDispatcher("./gc-error.jsp").forward(request, response);
				return ;
			} 
			String graphPath = FileUtil.getUploadDir() + File.separator + "graphs" + File.separator + path;			
					
			final File imageFile = new File(graphPath);
			
			// Only files inside the graphs directory may be served
			File graphsDir = new File(FileUtil.getUploadDir() + File.separator + "graphs");
			// Canonical paths resolve ".." and symbolic links, so p="../x.png" becomes
			// uploadDir/x.png and fails the prefix. The trailing separator also rejects the graphs
			// directory itself and a sibling such as "graphsOld".
			if (!imageFile.getCanonicalPath().startsWith(graphsDir.getCanonicalPath() + File.separator)) {
				s_logger.error("Graph image path is outside the graphs directory: " + graphPath);
				UserErrorUtil.setErrorMsgInSession("Sorry! Graph image file path is wrong.", request);
				request.getRequestDispatcher("./gc-error.jsp").forward(request, response);
				return ;
			}
			
			if(!imageFile.exists()) {
				s_logger.error("Graph image doesn't exist in the following path: " + graphPath);
				UserErrorUtil.setErrorMsgInSession("Sorry! Graph image doesn't exist in " + graphPath + " directory.", request);
				request.getRequestDispatcher("./gc-error.jsp").forward(request, response);
				return ;
			}
			
			// The MIME type comes from the file name's extension, so "heap.png" maps to
			// "image/png" and a name with no known mapping returns null.
			String mimeType = this.getServletContext().getMimeType(imageFile.getName());
			if (mimeType == null || !mimeType.startsWith("image")) {
				UserErrorUtil.setErrorMsgInSession("Sorry! Graph image doesn't exist in " + graphPath + " directory.", request);
				request.getRequestDispatcher("./gc-error.jsp").forward(request, response);
				return ;
			}

			// Output in browser
			response.reset();
			response.setContentType(mimeType);
			// The header is set from the file's size on disk before the bytes are streamed.
			response.setHeader("Content-Length", String.valueOf(imageFile.length()));
			Files.copy(imageFile.toPath(), response.getOutputStream());
		} catch(Exception e) {
			// Only the exception message is logged, and the user is sent to the same error page as
			// for a missing image.
			s_logger.error("Failed to get graph image from filesystem:- " + e.getMessage());
			UserErrorUtil.setErrorMsgInSession("Sorry! Graph image doesn't exist.", request);
			request.getRequestDispatcher("./gc-error.jsp").forward(request, response);
		} 
	}
}
