/*
 * Receives uploaded crash data and stores it under a storage directory derived from the request.
 * BaseAPIServlet hands the uploaded lines to analyze, which reads the "dt" parameter. Thread dumps
 * and GC logs are replaced by the JSON result of FastThreadAPIServlet or GCAPIServlet, each run on
 * a copied child request, and NotesUtil records their error counts. The resulting lines go to the
 * path from computeCrashRecordFilePath, the same helper YCReaderServlet uses to read records back,
 * so a naming change here changes both sides.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.entity.Pair;
import com.renvalor.fastthread.api.FastThreadAPIServlet;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.storage.AWSS3Handler;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.NotesUtil;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;

public class YCReceiverServlet extends BaseAPIServlet {

	private static final Logger s_logger = LogManager.getLogger(YCReceiverServlet.class);

	public static final String DATA_TYPE = "dt";
	public static final String ORGANIZATION_UNIT = "ou";
	public static final String DEVICE = "de";
	public static final String APP_NAME = "app";
	public static final String TIME_STAMP = "ts";
	public static final String DEFAULT_APP_NAME = "yc";
	public static final String FIN_PACKET = "fin";
	public static final String GENERIC_ENTERPRISE = "ent";
	public static final String GENERIC_KEY = "hh-cxn";
	public static final String XML_ROOT_ELEMENT = "ycrashReceiver";

	@Override
	protected Object analyze(String filePath, String fileName, List<String> dumpLines,
			HttpServletRequest request, AuthData authData, String origin,
			AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
		try {
			YCrashDataType dataType = getDataType(request);
			s_logger.error("Received request for: " + dataType.getText());
			// The directory is computed once and shared by the notes writers and the record path
			// below.
			StringBuilder storageDir = StoreMan.computeStorageDir(request, getWorkflow());

			// Any type other than THREAD_DUMP and GC skips analysis, and its uploaded lines are
			// stored unchanged.
			switch (dataType) {
			case THREAD_DUMP:
				// After analysis, dumpLines holds a single element, the JSON result, and that is
				// what both NotesUtil and storage receive.
				dumpLines = doThreadDumpAnalysis(filePath, fileName, dumpLines, request, authData, origin, acceptType, xmlRootElement, isNormalizedUnits);
				NotesUtil.writeTDErrorCount(dumpLines, storageDir);
				break;
			case GC :
				dumpLines = doGCAnalysis(filePath, fileName, dumpLines, request, authData, origin, acceptType, xmlRootElement, isNormalizedUnits);
				NotesUtil.writeGCErrorCount(dumpLines, storageDir);
				break;
			}

			String storageFilePath = computeCrashRecordFilePath(storageDir, dataType, request);

			int lineCount = (dumpLines != null)? dumpLines.size() : 0;
			s_logger.error(lineCount + " lines will be written in to: " + storageFilePath);
			writeToStorage(storageFilePath, dumpLines);
			// The caller gets JSON true or false instead of an exception; a failed analysis or
			// write shows up only as false and a log entry.
			return new Gson().toJson(Boolean.TRUE);
		} catch(Exception e) {
			s_logger.error("Failed to received data: " + ExceptionUtil.getDetails(e));
			return new Gson().toJson(Boolean.FALSE);
		}
	}
	public Workflow getWorkflow() {
		return Workflow.RCA;
	}
	/**
	 * Returns null when no key pair can be extracted. IllegalAccessError is an Error, not an
	 * Exception, so catch (Exception) blocks such as the one in analyze do not catch it.
	 */
	public static String computeOU(HttpServletRequest request) {
		Pair<String, String> ouKey = extractOUKey(request);
		if(ouKey == null) {
			return null;
		}
		if(AppOffering.isFree() && GENERIC_KEY.equals(ouKey.el1)) {
			throw new IllegalAccessError("Invalid API Key");
		}
		return ouKey.el0;
	}
	/**
	 * Appends no pid prefix; the directory is built fresh from the request and workflow.
	 */
	public static String computeCrashRecordFilePath(HttpServletRequest request, YCrashDataType dataType, Workflow workflow) {
		return StoreMan.computeStorageDir(request, workflow).append(dataType.fileName()).toString();
	}
	public static String computeCrashRecordFilePath(StringBuilder storageDir, YCrashDataType dataType) {
		return computeCrashRecordFilePath(storageDir, dataType, null);
	}
	public static String computeCrashRecordFilePath(StringBuilder storageDir, YCrashDataType dataType, HttpServletRequest request) {
		// Copying into a new builder leaves the caller's storageDir unchanged, so analyze can
		// reuse it after this call.
		StringBuilder filePath = new StringBuilder(storageDir);
		if(request != null){
			String pid = request.getParameter("pid");
			if(pid != null){
				// Non-alphanumeric characters are stripped, so "12-34" becomes "1234" and the path
				// is dir + "1234-" + fileName. If what remains fails StringUtil.isValid, no prefix
				// is added.
				pid = TextUtil.removeNonAlphanumeric(pid);
			}
			if(StringUtil.isValid(pid)){
				filePath.append(pid).append("-");
			}
		}
		filePath.append(dataType.fileName()).toString();
		return filePath.toString();
	}

	private List<String> doGCAnalysis(String filePath, String fileName,	List<String> dumpLines, HttpServletRequest parentRequest,
			AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception
			{
		// The child request carries all of the parent's parameters plus y=t before it is passed to
		// GCAPIServlet.
		MockHttpServletRequest childRequest = buildGCChildRequest(parentRequest);
		String jsonResponse = (String)new GCAPIServlet().analyze(filePath, fileName, dumpLines, childRequest,
				authData, origin, acceptType, xmlRootElement, isNormalizedUnits);
		return Arrays.asList(jsonResponse);
	}

	public MockHttpServletRequest buildGCChildRequest(HttpServletRequest parentRequest) {
		MockHttpServletRequest childRequest = buildChildRequest(parentRequest);
		childRequest.setParameter("y", "t");
		return childRequest;
	}
	
	/**
	 * Copies only the scheme, ports, context path, server name and parameters; headers, body and
	 * attributes are not carried over. getParameter returns the first value, so multi-valued
	 * parameters keep only that value.
	 */
	public static MockHttpServletRequest buildChildRequest(HttpServletRequest parentRequest) {
		MockHttpServletRequest request = new MockHttpServletRequest(); 
		request.setScheme(parentRequest.getScheme());
		request.setServerPort(parentRequest.getServerPort());
		request.setRemotePort(parentRequest.getRemotePort());
		request.setContextPath(parentRequest.getContextPath());
		request.setServerName(parentRequest.getServerName());

		Enumeration<String> parameters = parentRequest.getParameterNames();
		while (parameters.hasMoreElements()) {
			String key = parameters.nextElement();
			String value = parentRequest.getParameter(key);
			request.setParameter(key, value);
		}
		return request;
	}

	private List<String> doThreadDumpAnalysis(String filePath, String fileName,	List<String> dumpLines, HttpServletRequest parentRequest,
			AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception
			{
		List<String> topHContent = getTopHContent(parentRequest);
		if(topHContent != null) {
			// Any TOP_H record for the same pid is appended after the uploaded dump lines, so the
			// thread analysis sees both. When none exists or the read fails, the dump is analyzed
			// alone.
			dumpLines.addAll(topHContent);
		}
		MockHttpServletRequest childRequest = buildChildRequest(parentRequest);
		childRequest.setParameter("y", "t");

		String jsonResponse = (String)new FastThreadAPIServlet().analyze(filePath, fileName, dumpLines, childRequest,
				authData, origin, acceptType, xmlRootElement, isNormalizedUnits);
		return Arrays.asList(jsonResponse);
	}

	private List<String> getTopHContent(HttpServletRequest parentRequest) {
		try {
			// The same pid-prefix rule as the main record applies, pairing this TOP_H record with
			// the dump from the same pid.
			String topHFilePath = computeCrashRecordFilePath(StoreMan.computeStorageDir(parentRequest, getWorkflow()), YCrashDataType.TOP_H, parentRequest);
			return StoreMan.read(topHFilePath);
		} catch (Exception e) {
			s_logger.error("Failed to getTopHContent(): " + ExceptionUtil.getDetails(e));
			// Failures are swallowed and logged, so a missing TOP_H file never aborts thread dump
			// analysis.
			return null;
		}
	}
	protected static void writeToStorage(String storageFilePath, List<String> dumpLines) {
		StoreMan.create(storageFilePath, dumpLines);
	}

	protected static YCrashDataType getDataType(HttpServletRequest request) {
		// The "dt" parameter selects both the analysis branch and the stored file name.
		String dataTypeText = request.getParameter(DATA_TYPE);
		return YCrashDataType.fromText(dataTypeText);
	}
	@Override
	public String getDefaultBucketName() {
		return AWSS3Handler.ycrashBucket();
	}
	@Override
	public String getXMLRootElement() {
		return XML_ROOT_ELEMENT;
	}

	public static String getAPIKey() {
		return StoreMan.defaultOU() + "@API_KEY_PLACEHOLDER";
	}
}
