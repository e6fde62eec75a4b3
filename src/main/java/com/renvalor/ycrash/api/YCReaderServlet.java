/*
 * Serves a stored crash record back to the caller. doGet and doPost both go to doProcess, which
 * picks the response format, checks authorization, and reads the data type with
 * YCReceiverServlet.getDataType. For thread dump, GC and heap dump types, it reads the file at the
 * path YCReceiverServlet builds under the RCA storage directory and returns the file's lines
 * joined into one string. Any other type gets NO_DATA, and any exception becomes an error
 * response.
 */
package com.renvalor.ycrash.api;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCReaderServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(YCReceiverServlet.class);

	public static final String NO_DATA = "no data found!";
	public static final String ROOT_ELEMENT = "ycrashReader";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException {
		doProcess(request, response);
	}

	@SuppressWarnings("incomplete-switch")
	public void doProcess(HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException {
		try {
			AcceptType acceptType = BaseAPIServlet.acceptType(request);
			s_logger.info("Accept Type: " + acceptType);

			AuthData authData = BaseAPIServlet.isAuthorized(request, response, acceptType, ROOT_ELEMENT);
			// Unauthorized requests end here, and this method writes no body for them.
			if(!authData.isAuthorized()) {
				return;
			}

			YCrashDataType dataType = YCReceiverServlet.getDataType(request);
			s_logger.info("Received request for: " + dataType.getText());

			switch (dataType) {
			case THREAD_DUMP:
			case GC:
			case HEAP_DUMP:
				StringBuilder storageDir = StoreMan.computeStorageDir(request, Workflow.RCA);
				// Heap dumps pass a null request, so their path never gets a pid prefix. With
				// pid=1234, a GC record is read from dir + "1234-" + fileName, but a heap dump is
				// read from dir + fileName.
				String storageFilePath = YCReceiverServlet.computeCrashRecordFilePath(storageDir, dataType, dataType == YCrashDataType.HEAP_DUMP ? null : request);
				List<String> content = StoreMan.read(storageFilePath);
				StringBuilder singleLineContent = new StringBuilder(); 
				// A null read is not treated as missing data: the reply is an empty body, not
				// NO_DATA.
				if(content != null) {
					for(String topHLine : content) {
						// Each line is preceded by a newline, so lines "a" and "b" become "\na\nb"
						// with a leading newline.
						singleLineContent.append("\n").append(topHLine);
					}
				}
				HttpResponseUtil.writeResponse(response, singleLineContent.toString(), acceptType);
				break;
			default :
				HttpResponseUtil.writeResponse(response, NO_DATA, acceptType);
			}
		} catch (Exception e) {
			s_logger.error("Failed to received data: " + ExceptionUtil.getDetails(e));
			// The accept type is worked out again because the local from the try block is out of
			// scope here.
			BaseAPIServlet.writeErrorResponse(response, e, "Failed to handle the request",
					BaseAPIServlet.acceptType(request), ROOT_ELEMENT);
		}
	}
}
