/*
 * Supplies the shared authorization, bucket choice and S3 permission for API servlets.
 * isAuthorized checks the key against several sources in turn: the key registry, or else the ACL
 * file, then the session, the database in the free offering, and the license feature in the
 * enterprise offering. Each later check runs only if the earlier ones failed. Every unauthorized
 * outcome, including exceptions, writes an error response and returns AuthData marked false.
 */
package com.renvalor.framework.api;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.entity.Pair;
import com.renvalor.framework.acl.ACLFileStorage;
import com.renvalor.framework.acl.KeyRegistry;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.util.YCS3FormBuilder;
import com.websina.license.LicenseManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseAPIServlet extends APIServlet{
	private static final Logger s_logger = LogManager.getLogger(BaseAPIServlet.class);
	
	/**
	 * Splits "apiKey" on "@": "abc@xyz" gives ("abc","xyz") and "a@b@c" gives ("a","b"). "a@"
	 * splits to just ["a"], so reading tokens[1] throws and the catch returns null. A key without
	 * "@" also returns null.
	 */
	public static Pair<String, String> extractOUKey (HttpServletRequest request) {
		try {
			String apiKey = request.getParameter(API_KEY);
			if (!StringUtil.isValid(apiKey)) return null;
			if(!apiKey.contains("@")) return null;
			String[] tokens = apiKey.split("@");
			return new Pair<String, String> (tokens[0], tokens[1]);
		} catch (Exception e) {
			s_logger.error("Failed to extract OU and Key: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	@Override
	public String getBucketName(HttpServletRequest request) {
		return AppOffering.isYCrashReport(request) ? YCS3FormBuilder.ycrashBucket () : getDefaultBucketName ();
	}
	
	@Override
	public boolean canUploadToS3 () {
		// S3 upload is refused only for an enterprise offering that is not enterprise-hosted and
		// has no S3 configuration; every other combination allows it.
		if (AppOffering.isEnterprise() && !AppOffering.isEnterpriseHosted() && !StorageConfigurations.isS3Configured()) {
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;
	}
	
	@Override
	public AuthData isTxnAuthorized(HttpServletRequest request, HttpServletResponse response, AcceptType acceptType, String xmlRootElement) {
		return isAuthorized(request, response, acceptType, xmlRootElement);
	}

	/**
	 * Method to verify if the requesting user has been authorized to access the API
	 * using the api_key provided in the parameters
	 *
	 * On Failure, Error Response will be written to the response stream Format of
	 * the response would depend on the value set in 'accept' parameter
	 */
	public static AuthData isAuthorized(HttpServletRequest request, HttpServletResponse response, 
			AcceptType acceptType, String xmlRootElement) {
		
		APIAccessData apiAccessData = null;
		try {
			String apiKey = request.getParameter(API_KEY);
			if(!StringUtil.isValid(apiKey)) {
				writeErrorResponse (response, null, API_KEY_MISSING, acceptType, xmlRootElement);
				return new AuthData (Boolean.FALSE, apiAccessData);
			}
			
			Pair<String, String> ouKey = extractOUKey (request);
			if (ouKey != null) {
				// From here on, every check uses only the part before "@": "abc@xyz" is checked as
				// "abc".
				apiKey = ouKey.el1;
			}
			
			boolean isAuthorized = Boolean.FALSE;

			//If Key Registry is present, it is checked instead of the ACL file.
			//If neither grants access, the remaining checks below still apply.
			
			if (KeyRegistry.exists()) {
				// When the registry exists it alone decides this step, and the ACL file is not
				// consulted even if the registry denies the key.
				isAuthorized = KeyRegistry.isAuthorized(apiKey);
				s_logger.info("key-registry.xml file authorization status: " + isAuthorized);
			} else if (ACLFileStorage.fileExist()) {
				isAuthorized = ACLFileStorage.isAuthorized(apiKey);
				s_logger.info("ACL file authorization status: " + isAuthorized);
			} 
			
			// For session
			if (!isAuthorized) {
				// request.getSession() creates a session if none exists, so this check can start a
				// new session for an API caller.
				if (apiKey.equals(request.getSession().getAttribute(API_KEY))) {
					isAuthorized = Boolean.TRUE;
				}
				s_logger.info("session authorization status: " + isAuthorized);
			}
			
			// For FREE version
			if (!isAuthorized && AppOffering.isFree()) {
				APIAccessDAO dao = new APIAccessDAO ();
				// apiAccessData is set only by this lookup, so AuthData returned after any other
				// kind of authorization carries null.
				apiAccessData = dao.select(apiKey);
				if (apiAccessData != null) {
					isAuthorized = Boolean.TRUE;
				}
				s_logger.info("DB file authorization status: " + isAuthorized);
			}
			
			// For Enterprise Version
			if (!isAuthorized && AppOffering.isEnterprise()) {
				LicenseManager manager = LicenseManager.getInstance();
				String licenseAPIKey = manager.getFeature(USER_NO);
				// Authorizes only when the license's USER_NO feature is present and equals the key
				// exactly.
				if (StringUtil.isValid(licenseAPIKey) && licenseAPIKey.equals(apiKey)) {
					isAuthorized = Boolean.TRUE;
				}
				s_logger.info("license.lic file authorization status: " + isAuthorized);
			}

			if (!isAuthorized) {
				s_logger.info("User is not authorized");
				writeErrorResponse (response, null, NOT_AUTHORIZED, acceptType, xmlRootElement);
				return new AuthData (Boolean.FALSE, apiAccessData);
			}
			s_logger.info("User is authorized");
			return new AuthData (Boolean.TRUE, apiAccessData);
			
		} catch (Exception e) {
			s_logger.error("Failed in isAuthorized(): " + ExceptionUtil.getDetails(e));
		}
		
		// Reached only after an exception in the checks above; the caller still gets a
		// NOT_AUTHORIZED response instead of an exception.
		writeErrorResponse (response, null, NOT_AUTHORIZED, acceptType, xmlRootElement);
		
		s_logger.error("Error response written to servlet");
		return new AuthData (Boolean.FALSE, apiAccessData);
	}
	
}
