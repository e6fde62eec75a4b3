/*
 * Runs every API request, GET or POST alike, through one pipeline. It picks the response format,
 * asks the subclass to authorize the request, and reads the payload in the mode from readMode().
 * It may move the stored file to S3, then passes the file path, name and content to the subclass's
 * analyze() and writes its string result. Subclasses supply authorization, analysis, S3
 * permission, bucket names and the XML root element. Static helpers read flags from request
 * parameters, with header fallback where present, and write error responses through
 * BaseAPIResponseBuilder. Any Throwable in the pipeline becomes a FAILED_TO_PROCESS_REQUEST error
 * in the request's format.
 */
package com.renvalor.framework.api;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.renvalor.framework.api.PayloadReaderOne.Mode;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.S3ClientFactory;
import com.renvalor.util.S3Util;
import com.renvalor.util.S3Writer;
import com.renvalor.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class APIServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(APIServlet.class);
	
	public static final String API_KEY 	= "apiKey";
	public static final String ORIGINATOR = "originator";
	public static final String USER_NO = "UserNo";
	public static final String IMAGE_SERVLET = "/graph-image";
	
	public static final String API_KEY_MISSING = API_KEY + " is missing";
	public static final String NOT_AUTHORIZED = "Not Authorized to access the API";
	public static final String FAILED_TO_READ_REQUEST = "Failed to read the request";
	public static final String FAILED_TO_PROCESS_REQUEST = "Failed to process request";
	public static final String NO_CONTENT = "No content was present in the request";
	public static final String NO_LINE_BREAKS ="Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing";
	public static final String NO_LINE_BREAKS_SOLUTION = "If you are using CURL to fire the request, please use the option '--data-binary' instead of '--data'";
	
	public static final String X_FORWARADED_FOR = "X-FORWARDED-FOR";
	public static final String ACCEPT = "accept";
	public static final String NORMALIZED_UNITS = "normalizeUnits";
	/**
	 * saveOnly counts as set only when its value is exactly "t"; "true" or "T" are treated as not
	 * set.
	 */
	public static final String SAVE_ONLY_TRUE = "t";
	public static final String SAVE_ONLY = "saveOnly";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// The catch block computes acceptType(request) again instead of using this variable, so a
		// failure before it is assigned still gets a formatted error.
		AcceptType acceptType = null;
		try {
			String xmlRootElement = getXMLRootElement();
			acceptType = acceptType(request);
			s_logger.info("Accept Type: " + acceptType);

			boolean isNormalizedUnits = isNormalizedUnits(request);

			// A failed authorization has already written its error response inside
			// isTxnAuthorized, so this method just returns without writing anything more.
			AuthData authData = isTxnAuthorized(request, response, acceptType, xmlRootElement);
			if (!authData.isAuthorized()) {
				return;
			}
						
			FileIdentifier fid = FileIdentifier.NONE;
			Mode mode = readMode();
			fid = PayloadReaderOne.readPayload(request, mode);
			// In DO_NOT_READ mode null content is expected, so processing continues to the upload
			// and analysis with no content.
			if (fid.getContent() == null && Mode.DO_NOT_READ != mode) {
				s_logger.info("No content in the payload, exiting");
				String content = (String) BaseAPIResponseBuilder.buildErrorResponse(NO_CONTENT, acceptType, getXMLRootElement());
				HttpResponseUtil.writeResponse(response, content, acceptType);
				return;
			}
			// Must run before logging and analyze, because uploadToS3 may replace the local path
			// with the S3 key, and analyze receives whichever path comes back.
			fid = uploadToS3 (fid, fid.getContent(), getBucketName(request), mode);
			s_logger.info("Request has been written to file path: " + fid.getPath());

			String originator = originator(request);
			s_logger.info("filePath: "+fid.getPath()+", name: "+fid.getName()+", originator: " + originator + 
					", acceptType: " +  acceptType+", isNormalized: "+isNormalizedUnits);
			// The cast requires analyze to return a String on this path; any other result type
			// ends in the catch block as a failed request.
			String json = (String) analyze (fid.getPath(), fid.getName(), fid.getContent(), request, authData, originator, acceptType, xmlRootElement, isNormalizedUnits);
			s_logger.info("Response: "+json);
			HttpResponseUtil.writeResponse(response, json, acceptType);
			
		} catch (Throwable e) {
			s_logger.error("Failed to handle API request: " + ExceptionUtil.getDetails(e));
			writeErrorResponse(response, e, FAILED_TO_PROCESS_REQUEST, acceptType(request), getXMLRootElement());
		}

	}

	/**
	 * Method to verify if the requesting user has been authorized to access the API
	 * using the api_key provided in the parameters
	 *
	 * On Failure, Error Response will be written to the response stream Format of
	 * the response would depend on the value set in 'accept' parameter
	 */
	public abstract AuthData isTxnAuthorized(HttpServletRequest request, HttpServletResponse response, AcceptType acceptType, String xmlRootElement);

	/**
	 * Read Mode. Derived class may override to return a different mode.
	 */
	protected Mode readMode () {
		// Default for subclasses that don't override: write the payload to disk first, then read
		// it into memory.
		return Mode.WRITE_TO_DISK_THEN_READ_TO_MEMORY;
	}

	protected abstract Object analyze(String filePath, String fileName, List<String> content, HttpServletRequest request, AuthData authData, String originator, 
			AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception;
	
	/**
	 * Method to get the requesting origin from the request. Returns the parameter
	 * value, if present. If not, returns the value set in header, if present If not,
	 * returns the remote IP from which the request was initiated/originated
	 */
	public static String originator(final HttpServletRequest request) {
		// Precedence is the "originator" parameter, then the X-FORWARDED-FOR header taken whole
		// (so it may hold a comma-separated chain), then the socket's remote address. Null is
		// returned only when one of these calls throws.
		try {
			String origin = request.getParameter(ORIGINATOR);
			if (StringUtil.isValid(origin))
				return origin;

			String loadBalancer = request.getHeader(X_FORWARADED_FOR);
			if (StringUtil.isValid(loadBalancer))
				return loadBalancer;

			return request.getRemoteAddr();
		} catch (Exception e) {
			s_logger.error("Failed to retrieve Originator: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Returns the 'accept' Type to be used for the response content type
	 *
	 * It looks for value from request parameters ('accept' request parameter If not
	 * present, it looks for header value If not present, it returns default, which
	 * is JSON.
	 *
	 */
	public static AcceptType acceptType(final HttpServletRequest request) {
		// A parameter beats the header: with ?accept=xml and an "accept: json" header,
		// lineantValueOf receives "xml". Any exception, including one from lineantValueOf on text
		// it can't map, falls back to JSON.
		try {
			String acceptTypeInRequest = request.getParameter(ACCEPT);
			if (StringUtil.isValid(acceptTypeInRequest))
				return AcceptType.lineantValueOf(acceptTypeInRequest);

			String acceptTypeInHeader = request.getHeader(ACCEPT);
			if (StringUtil.isValid(acceptTypeInHeader))
				return AcceptType.lineantValueOf(acceptTypeInHeader);

		} catch (Exception e) {
			s_logger.error("Failed to retrieve Accept Type: " + ExceptionUtil.getDetails(e));
		}
		return AcceptType.JSON;
	}

	public static boolean isNormalizedUnits(final HttpServletRequest request) {
		try {
			String normalizeUnitesInRequest = request.getParameter(NORMALIZED_UNITS);
			// Only a case-insensitive "true" returns early. With ?normalizeUnits=false, the header
			// is still checked, and a "true" header makes the result true. Values such as "1" or
			// "yes" count as false.
			if (StringUtil.isValid(normalizeUnitesInRequest) && normalizeUnitesInRequest.equalsIgnoreCase(Boolean.TRUE.toString()))
				return Boolean.TRUE;

			String normalizeUnitesInRequestHeader = request.getHeader(NORMALIZED_UNITS);
			if (StringUtil.isValid(normalizeUnitesInRequestHeader) && normalizeUnitesInRequestHeader.equalsIgnoreCase(Boolean.TRUE.toString()))
				return Boolean.TRUE;

		} catch (Exception e) {
			s_logger.error("Failed to retrieve Normalized Units: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	public static boolean isSaveOnlyFlagPassed(final HttpServletRequest request) {
		try {
			String saveOnlyString = request.getParameter(SAVE_ONLY);
			if (!StringUtil.isValid(saveOnlyString)) {
				return Boolean.FALSE;
			}
			
			if (saveOnlyString.equals(SAVE_ONLY_TRUE)) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to retrieve isSaveOnlyFlagPassed: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	public static void writeErrorResponse (HttpServletResponse response, Throwable e, String prefixText, 
			AcceptType acceptType, String xmlRootElement) {
		String json = (String) BaseAPIResponseBuilder.buildErrorResponse(e, prefixText, acceptType, 
				xmlRootElement);
		HttpResponseUtil.writeResponse(response, json, acceptType);
	}
	
	/**
	 * graphName is appended to the generated path with no separator added. The graph is written to
	 * local disk first, because uploadToS3 uploads the file found at fid's path.
	 */
	public FileIdentifier writeGraphToFileSystem (String content, String bucketName, HttpServletRequest request, String graphName,  Mode mode) {
		FileIdentifier fid = PayloadReaderOne.generateFilePath(request);
		fid.setPath(fid.getPath() + graphName);
		FileUtil.writeReport(fid.getPath(), content);
		return uploadToS3 (fid, content, bucketName, mode);
	}

	public FileIdentifier uploadToS3 (FileIdentifier fid, Object content, String bucketName, Mode mode) {
		// READ_TO_MEMORY keeps the payload off disk, so there is no file to upload and fid is
		// returned unchanged.
		if (mode == Mode.READ_TO_MEMORY) {
			return fid;
		}
		
		if (canUploadToS3()) {
			String s3FilePath = S3Util.buildS3FilePath (fid.getPath());
			
			boolean isUploaded = S3Writer.upload(bucketName, s3FilePath, new File (fid.getPath()));
			
			// On a failed upload the local file is kept and fid still points to it. On success the
			// local copy is deleted first, while fid still holds its path, and only then is the
			// path switched to the S3 key.
			if (isUploaded) {
				FileUtil.delete(fid.getPath());
				fid.setPath(s3FilePath); 
			}
		}
		
		return fid;
	}
	
	public abstract boolean canUploadToS3();
	
	public static boolean upload(String bucketName, String s3FilePath, String filePath, InputStream is) {
		try {
			s_logger.info("Upload started: " + s3FilePath);
			// The content length comes from is.available(), and the object is stored as a PNG
			// image with a public-read ACL.
			Long contentLength = (long) is.available();
			ObjectMetadata metadata = new ObjectMetadata ();
			metadata.setContentLength(contentLength);
			metadata.setContentType("image/png");
			
			AmazonS3 s3Client = S3ClientFactory.withEndPointURL();			
			s3Client.putObject(new PutObjectRequest (bucketName, s3FilePath,
					is, metadata).withCannedAcl(CannedAccessControlList.PublicRead));			
			s_logger.info("Successfully uploaded: " + s3FilePath);
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to upload the file to S3: " + ExceptionUtil.getDetails(e));
			// Every failure, from reading the stream length to the put call, is logged and
			// reported as false instead of being thrown.
			return Boolean.FALSE;
		}
	}
	
	/**
	 * Derived class must override and return its respective bucket name
	 * for API requests
	 */
	public abstract String getBucketName (HttpServletRequest request);
	/**
	 * Used by BaseAPIServlet.getBucketName as the bucket for requests that are not routed to the
	 * other bucket.
	 */
	public abstract String getDefaultBucketName ();
	
	/**
	 * Called at the start of doProcess and again when building the error response in its catch
	 * block.
	 */
	public abstract String getXMLRootElement ();
}
