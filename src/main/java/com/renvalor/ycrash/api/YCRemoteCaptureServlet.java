/*
 * Takes host, port, token and protocol from a GET or POST, posts a capture action to the remote
 * agent's /action endpoint, and returns the first dashboard report URL as JSON. When
 * SecurityUtil.isTightSecure reports tight security, the inputs must also pass input checks, a
 * CSRF header check and a host whitelist read from the "whitelist" system property. A single
 * Response object is passed through the checks and the API call, and the finally block in
 * doProcess serializes it with Gson. buildRequest forms the request body from the default OU and
 * the API key.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.common.home.EEHomePageBuilder;
import com.renvalor.entity.Response;
import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.Protocol;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.storage.StoreMan;
import com.websina.license.LicenseManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class YCRemoteCaptureServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(YCRemoteCaptureServlet.class);
	public static final String HOST = "host";
	public static final String PORT = "port";
	public static final String TOKEN = "token";
	public static final String PROTOCOL = "protocol";
	public static final String CONTENT_TYPE = "application/json";
	public static final String ACTION_PREFIX = "capture ";
	public static final String PROCESS_UNKNOWN = "PROCESS_UNKNOWN";
	public static final String ACTION_API = "/action";
	public static final String SUCCESS_MSG = "Successfully invoked action API.";
	public static final String ERROR_MSG = "Sorry! Something went wrong.";
	public static final String PROCESS_EXPECTION_MSG = "Failed to identify process. To identify the process correctly <a href = \"https://docs.ycrash.io/ycrash-features/ycrash-faq/identifying-process.html\" target = \"_blank\" class = \"help-text\">refer here</a>.";
	public static final String EXPECTION_MSG = "Failed to establish connection.<br/>1. Validate whether Protocol, Host, Port is correct. <br/> 2. Make sure <a href = \"https://docs.ycrash.io/ycrash-agent/activate-action-api.html\" target = \"_blank\" class=\"color-green\">Action API</a> is enabled on the yCrash agent on the host. <br/> 3. Check whether you have whitelisted the host/ip.";
	private static final String LICENSEE_NAME = "Licensee";
	private static final String WHITELIST_HOST = "whitelist";
	private static final String NO_WHITELIST = "Sorry! You've not whitelisted Host/IP: ";
	private static final String FAILED_HOST_VALIDATION = "Sorry! Failed to validate host.";
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		Response res = new Response();
		// The writer is taken before the try block so that the finally block can always write the
		// result, including after an early return.
		PrintWriter out = response.getWriter();
		response.setContentType(CONTENT_TYPE);
		response.setCharacterEncoding("UTF-8");
		try {	
			String host = request.getParameter(HOST);
			String port = request.getParameter(PORT);
			String token = request.getParameter(TOKEN);
			String protocol = request.getParameter(PROTOCOL);
			
			// validate has already put its message in res, so returning here still sends that
			// message through the finally block.
			if(!validate(host, port, protocol, res)){
				return;
			}			
			
			boolean isTightSecure = SecurityUtil.isTightSecure(request);
			
			// The parameter checks run first, and the CSRF header is checked only if they pass.
			// The token is checked only in this mode.
			if(isTightSecure && (!isSecureParams(protocol, host, port, token, res) || !SecurityUtil.isCSRFRequest(request, request.getHeader("yc-csrf-token")))) {
				return;
			}
			
			if(isTightSecure && (!isValidHost(host, res))) {
				return;
			}

			String apiURL = new StringBuilder().append(protocol).append(":").append("//").append(host).append(":").append(port).append(ACTION_API).toString();
			String apiRequest = buildRequest(token);
			Map<String, String> httpHeaders = null;
			
			String apiResponse = HTTPConnector.postRequest(apiURL, apiRequest, CONTENT_TYPE, httpHeaders);
			JSONObject jsonResponse = new JSONObject(apiResponse);
			// A negative Code marks a failure reported by the agent, and the raw agent reply is
			// returned as the results. If Code is missing, getInt throws and the catch block
			// handles it.
			if(jsonResponse.getInt("Code") < 0) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(ERROR_MSG);
				res.setResults(apiResponse);
				return;
			}
			res.setStatus(Boolean.TRUE);
			res.setMessage(SUCCESS_MSG);
			// Only the first URL is returned. If the key is missing, the JSON exception text leads
			// getUserFriendlyMessage to choose the process message.
			res.setResults(jsonResponse.getJSONArray("DashboardReportURLs").getString(0));
		}catch(Exception e) {
			s_logger.error("Failed to collect artifacts from remote using action api - " + ExceptionUtil.getDetails(e));
			// The user sees one of two fixed messages, never the raw exception text. That text
			// goes only to the log.
			String errorMessage = getUserFriendlyMessage(e.getMessage());
			res.setStatus(Boolean.FALSE);
			res.setMessage(errorMessage);
		}finally {
			out.print(new Gson().toJson(res));
			out.flush();
		}
	}
	
	/**
	 * For token "abc" the body is { "key": "<OU>@<api key>", "actions": ["capture abc"],
	 * "waitFor": true }. The list prints in brackets because JSONObject.quote has already added
	 * the quotes. A missing token becomes "capture PROCESS_UNKNOWN". If anything fails, an empty
	 * string is returned and is still posted.
	 */
	private static String buildRequest(String token) {
		String request = "";
		try {
			String OU = StoreMan.defaultOU();
			String apiKey = EEHomePageBuilder.getApiKey();
			String key = OU + "@" + apiKey; //key -> <OU>@<api key>
			String action = ACTION_PREFIX + (StringUtil.isValid(token) ? token : PROCESS_UNKNOWN ); //prefix action: capture <token>
			ArrayList<String> actionList = new ArrayList<String>(1);
			actionList.add(JSONObject.quote(action));

			request = "{ \"key\": " + JSONObject.quote(key) + ", \"actions\": " + (actionList) + ", \"waitFor\": true }";
			s_logger.info("Action API request actions - " + actionList);
		}catch(Exception e) {
			s_logger.info("Failed to build request for action API - " + e);
		}
		return request;
		
	}
	
	/**
	 * Each failure is added to one message, joined by ", ". For example, a missing port and
	 * protocol give "Port is not valid, Please select protocol".
	 */
	private static boolean validate(String host, String port, String protocol, Response res) {
		StringBuilder builder = new StringBuilder();
		if(!StringUtil.isValid(host)) {
			builder.append("Host IP is not valid");
		}
		if(!StringUtil.isValid(port)) {
			builder.append(builder.length() > 0 ? ", Port is not valid" : "Port is not valid");
		}
		if(!StringUtil.isValid(protocol)) {
			builder.append(builder.length() > 0 ? ", Please select protocol" : "Please select protocol");
		}
		if(builder.length() > 0) {
			res.setStatus(Boolean.FALSE);
			res.setMessage(builder.toString());
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Spaces are removed from the licensee feature, so "Acme Ltd" becomes "AcmeLtd". A missing
	 * value or any exception gives "".
	 */
	public static String getLicenseeName() {
		try {
			LicenseManager manager = LicenseManager.getInstance();
			String licenseeName = manager.getFeature(LICENSEE_NAME);
			if(!StringUtil.isValid(licenseeName)) {
				return "";
			}
			return licenseeName.replace(" ", "");
		}catch(Exception e) {
			s_logger.error("Failed to retrive licensee name from the license.lic file - " + ExceptionUtil.getDetails(e));
		}
		return "";
	}
	
	/**
	 * The text is matched as a substring, so it depends on the exact wording of the JSON library's
	 * exception message.
	 */
	public static String getUserFriendlyMessage(String errorMessage) {
		if(errorMessage != null && errorMessage.contains("JSONObject[\"DashboardReportURLs\"] not found")) {
			return PROCESS_EXPECTION_MSG;
		}
		return EXPECTION_MSG;
	}
	
	/**
	 * The protocol must match the text of Protocol.HTTP or Protocol.HTTPS, ignoring case. Failed
	 * fields are listed in a fixed order, for example "Host, Token is not valid."
	 */
	private static boolean isSecureParams(String protocol, String host, String port, String token, Response res) throws IOException	{
		StringBuilder builder = new StringBuilder();
		
		if(!(Protocol.HTTP.toString().equalsIgnoreCase(protocol) || Protocol.HTTPS.toString().equalsIgnoreCase(protocol))) {
			builder.append("Protocol");
		}
		if(!SecurityUtil.isSecureInput(host)) {
			builder.append(builder.length() == 0 ? "Host" : ", Host");
		}
		if(!SecurityUtil.isSecureInput(port)) {
			builder.append(builder.length() == 0 ? "Port" : ", Port");
		}
		if(!SecurityUtil.isSecureInput(token)) {
			builder.append(builder.length() == 0 ? "Token" : ", Token");
		}

		if(builder.length() > 0)	{
			res.setStatus(Boolean.FALSE);
			res.setMessage(builder.append(" is not valid.").toString());
			return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}
	
	private static boolean isValidHost(String host, Response res) {
		try {
			String whitelist = System.getProperty(WHITELIST_HOST);
			if(!StringUtil.isValid(whitelist)) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(NO_WHITELIST + host);
				return Boolean.FALSE;
			}
			List<String> list = Arrays.asList(whitelist.split(","));
			if(!list.contains(host)) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(NO_WHITELIST + host);
				return Boolean.FALSE;
			}
		}catch(Exception e) {
			s_logger.error("Failed to validate whitlisted host - " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(FAILED_HOST_VALIDATION);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
}
