/*
 * Accepts GET or POST uploads and saves the raw request body to a file under the run metrics
 * directory. doProcess reads the run.path parameter and checks it with validateFilePath. It then
 * resolves the path with storageFilePath and streams the input into a new file through a
 * LocalStorageWriter. An invalid path is logged and the method returns without setting a status,
 * while an exception during storage yields a 500.
 */
package com.renvalor.runmetrics.receiver;

import com.renvalor.runmetrics.entity.DataType;
import com.renvalor.runmetrics.receiver.storage.LocalStorageWriter;
import com.renvalor.runmetrics.receiver.storage.StorageWriter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringParserUtil;
import com.renvalor.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RunReceiverServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(RunReceiverServlet.class);

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public static String PATH_SEP = "/";
	public static int PATH_SEP_LEN = PATH_SEP.length();

	public static final String RUN_XML_ROOT_ELEMENT = "runmetricsResponse";

	public static final String RQ_TYPE = "run.type";
	public static final String RQ_TOKEN = "run.token";
	public static final String RQ_API_KEY = "run.apikey";

	public static final String RQ_PATH = "run.path";

	public static final String RQ_STORAGE = "st";

	/**
	 * Stores the request body in the local run metrics directory when the
	 * run path parameter is valid.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			s_logger.info("RunReceiver received request");
			String filePath = request.getParameter(RQ_PATH);

			if (!validateFilePath(filePath)) {
				s_logger.error("Invalid file path. Data will not be stored!");
				return;
			}
			StorageWriter storeMan = new LocalStorageWriter();
			String localFilepath = storageFilePath(filePath);
			storeMan.writeToNewFile(localFilepath, request.getInputStream());
		} catch (Exception e) {
			s_logger.error("Failed to handle Request: " + ExceptionUtil.getDetails(e));
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	public static boolean validateFilePath(String filePath) {
		try {
			if (!StringUtil.isValid(filePath)) {
				return Boolean.FALSE;
			}
			// Normalizing first lets the check catch paths like a/../../x that climb above the
			// base directory, as well as absolute paths.
			Path normalized = Paths.get(filePath).normalize();
			if (normalized.isAbsolute() || normalized.startsWith("..")) {
				s_logger.error("Invalid file path: " + filePath);
				return Boolean.FALSE;
			}
			// The leading part extracted by ploughFromStart must parse as a long; a
			// NumberFormatException falls into the catch and rejects the path.
			String parentDir = StringParserUtil.ploughFromStart(filePath, PATH_SEP);
			Long.valueOf(parentDir);
			String fileName = StringParserUtil.ploughFromLast(filePath, PATH_SEP, PATH_SEP_LEN);
			// The last part must name a known DataType; fromText returning null rejects the path.
			DataType datatype = DataType.fromText(fileName);
			return datatype != null ? Boolean.TRUE : Boolean.FALSE;

		} catch (Exception e) {
			s_logger.error("Invalid file path: " + filePath);
			return Boolean.FALSE;
		}
	}

	public static String storageFilePath(String filePath) {
		// Joins with File.separator while filePath itself keeps '/' separators; the result is what
		// doProcess hands to the writer.
		String baseDir = FileUtil.getRunMetricDir();
		return baseDir + File.separator + filePath;
	}

}
