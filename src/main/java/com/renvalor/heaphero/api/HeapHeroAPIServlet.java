package com.renvalor.heaphero.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.fastthread.api.ThreadDumpAPIResponseBuilder;
import com.renvalor.fastthread.entity.ProblemCountDescriptionType;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.APIServlet;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.parser.PowerBroker;
import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.heaphero.util.HDS3FormBuilder;
import com.renvalor.heaphero.util.HDStorageManager;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.json.XML;

/**
 * Servlet entry point for heap dump analysis: reads the uploaded dump, runs the analysis and
 * writes a JSON or XML report in the format the Accept type asks for.
 */
public class HeapHeroAPIServlet extends HttpServlet {
	protected static final Logger	s_logger							= LogManager.getLogger(HeapHeroAPIServlet.class);

	public static String			HEAP_DUMP_NOT_FOUND					= "Heap Dump not sent in the request";
	public static final String		CONTENT_TYPE_NOT_FOUND				= "Content-Type parameter not found. Please pass Content-Type in HTTP URL or in a request header.";
	public static final String		HH_XML_ROOT_ELEMENT					= "heapheroResponse";

	/**
	 * Handle POST
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		HDMetaData metadata = null;
		boolean isAnalysisComplete = Boolean.FALSE;
		try {
			preProcess(request);

			AcceptType acceptType = BaseAPIServlet.acceptType(request);
			s_logger.info("Accept Type: " + acceptType);

			AuthData authData = BaseAPIServlet.isAuthorized(request, response, acceptType, getXMLRootElement());
			// isAuthorized is expected to have written the rejection to the response already, so
			// this returns without writing anything more.
			if (!authData.isAuthorized()) {
				return;
			}

			//Read the payload and write the data to disk.
			FileIdentifier fid = PayloadReaderOne.readPayload(request, PayloadReaderOne.Mode.WRITE_TO_DISK);

			metadata = new HDMetaData(null, fid.getPath(), FileUtil.extractFileNameWithOutSuffix(fid.getPath()));
			String json = analyze(fid, request, response, authData, metadata);
			isAnalysisComplete = Boolean.TRUE;
			s_logger.info("Response: " + json);
			// analyze returns null after it has already written an error response, so writing here
			// too would send a second body.
			if (json != null) {
				HttpResponseUtil.writeResponse(response, json, acceptType);
			}

		} catch (Throwable e) {
			s_logger.error("Failed to handle API request: " + ExceptionUtil.getDetails(e));
			String message = "Failed to handle the request";
			APIServlet.writeErrorResponse(response, e, message, BaseAPIServlet.acceptType(request), HH_XML_ROOT_ELEMENT);
		} finally {
			// Cleanup runs here only when analysis did not finish; on the success path
			// analyze(FileIdentifier, ...) has already called uploadAndCleanup in its own finally
			// block. metadata is still null if the failure came before line 71.
			if (!isAnalysisComplete) {
				HDStorageManager.uploadAndCleanup(getBucketName(), metadata);
			}
		}
	}

	/**
	 * Handle preprocessing: assign a random dump file name when none is given.
	 * 
	 * @param request
	 */
	protected void preProcess(HttpServletRequest request) {
		// The random name is stored as a request attribute, not a parameter, so later payload
		// reading can pick it up; an explicit fileName parameter always takes priority.
		if (request.getParameter("fileName") == null) {
			request.setAttribute("fileNameAsIs", UUID.randomUUID() + ".hprof");
		}
	}

	/**
	 * Analyze the heap dump
	 * 
	 * @param filePath
	 * @return response in the requested content type (JSON or XML)
	 */
	public Object analyze(String filePath, HttpServletRequest request, HDMetaData metaData, AcceptType acceptType) throws Throwable {
		return analyze(filePath, request, metaData, acceptType, null);
	}

	/**
	 * Analyze
	 * 
	 * @param filePath
	 * @param request
	 * @param acceptType
	 * @return response in the requested content type (JSON or XML)
	 */
	@SuppressWarnings("unused")
	public Object analyze(String filePath, HttpServletRequest request, HDMetaData metaData, AcceptType acceptType, String shareURLPrefix) throws Throwable {
		try {
			ProblemPrinter matRCAReport = new ProblemPrinter(AppOffering.displayFTPremiumFeature(request));
			ProblemPrinter superPowerRCAReport = new ProblemPrinter(AppOffering.displayFTPremiumFeature(request));
			WebResponse webResponse = new WebResponse();
			HeapHeroJSONResponse apiResponse = new HeapHeroJSONResponse();

			// webInvoke fills both reports and apiResponse in place; which report ends up used
			// depends on the engine that webInvoke records in webResponse.matReportResponse.processor.
			PowerBroker.webInvoke(filePath, metaData, matRCAReport, superPowerRCAReport, request, webResponse, apiResponse);
			// A response with no total size counts as a failed analysis and is raised as an error,
			// not returned as an empty report.
			if (!isValid(apiResponse)) {
				throw new IllegalStateException("Failed to handle request");
			}

			// The same share URL is used for both the graph and the web report fields. On failure
			// it is the empty string, not null.
			String graphURL = buildGraphURL(request, shareURLPrefix, metaData);
			apiResponse.setGraphURL(graphURL);
			apiResponse.setWebReport(graphURL);

			/**
			 * Map the RCA report of the engine that ran (MAT or the other one) to the API problem list
			 */
			ProblemPrinter rcaReport = webResponse.matReportResponse.processor == PowerBroker.Type.MAT_POWER ? matRCAReport : superPowerRCAReport;
			ProblemCountDescriptionType dataType = AppOffering.isYCrashReport(request) ? ProblemCountDescriptionType.YC_HEADER : ProblemCountDescriptionType.API_DESCRIPTION;
			List<Problem> problems = ThreadDumpAPIResponseBuilder.mapProblemPrinter(rcaReport, dataType);
			// The problem list is only set when the mapping returns one, so the response object
			// keeps whatever default it already holds.
			if (problems != null) {
				apiResponse.setProblem(problems);
			}

			// The return type is Object: JSON and XML build a String, which the FileIdentifier
			// overload relies on when it casts the result; OBJECT builds a Pair.
			Object object = buildResponseObject(acceptType, apiResponse, request);
			return object;
		} catch (Exception e) {
			s_logger.error("Failed to analyze heap dump: " + ExceptionUtil.getDetails(e));
			throw e;
		}
	}

	/**
	 * @param apiResponse
	 * @return true if the response carries a total size
	 */
	public static boolean isValid(HeapHeroJSONResponse apiResponse) {
		try {
			if (apiResponse == null) {
				return Boolean.FALSE;
			} else if (StringUtil.isValid(apiResponse.getTotalSize())) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to isValid: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * @param fid
	 * @return response string, or null if an error response was written
	 */
	public String analyze(FileIdentifier fid, HttpServletRequest request, HttpServletResponse response, AuthData authData, HDMetaData metaData) throws Throwable {
		AcceptType acceptType = BaseAPIServlet.acceptType(request);
		try {
			return (String) analyze(fid.getPath(), request, metaData, acceptType);
		} catch (Exception e) {
			s_logger.error("Failed to analyze heap dump:" + ExceptionUtil.getDetails(e));
			APIServlet.writeErrorResponse(response, e, null, acceptType, HH_XML_ROOT_ELEMENT);
		} finally {
			HDStorageManager.uploadAndCleanup(metaData);
		}
		return null;
	}

	/**
	 * @return String element
	 */
	public String getXMLRootElement() {
		return HH_XML_ROOT_ELEMENT;
	}

	/**
	 * @param request
	 * @param shareURLPrefix
	 * @param metaData
	 * @return share URL of the report, or an empty string on failure
	 */
	public static String buildGraphURL(HttpServletRequest request, String shareURLPrefix, HDMetaData metaData) {
		try {
			// S3 paths must be computed before the share URL is built from the metadata.
			metaData.computeS3Paths();
			return ShareURLUtil.generateHeapHeroShareURL(request, shareURLPrefix, metaData);
		} catch (Exception e) {
			s_logger.error("Failed to buildGraphURL: " + ExceptionUtil.getDetails(e));
		}
		return "";
	}

	public static Object buildResponseObject(AcceptType acceptType, HeapHeroJSONResponse response, HttpServletRequest request) {
		switch (acceptType) {
		case XML:
			// XML is produced by turning the bean into a JSONObject and wrapping it in the
			// heapheroResponse root element.
			JSONObject obj = new JSONObject(response);
			return XML.toString(obj, HH_XML_ROOT_ELEMENT);
		case OBJECT:
			// Callers asking for OBJECT read the response and its JSON as a pair.
			return new Pair<>(response, new GsonBuilder().disableHtmlEscaping().create().toJson(response));
		default:
			// HTML escaping is turned off so characters like < and & in the report appear as they
			// are in the JSON.
			Gson gson = new GsonBuilder().disableHtmlEscaping().create();
			return gson.toJson(response);
		} //switch
	}

	public String getBucketName() {
		return HDS3FormBuilder.BUCKET_NAME;
	}
}
