/*
 * Turns an ELK alert webhook body into ActionRequests addressed to the agent on each affected
 * host. buildActionRequest joins the payload strings, strips backslashes and parses the result as
 * JSON. A top-level hits key selects the K8s path, which takes a pod IP from each hit; otherwise
 * the VM path reads the alert object and resolves its IP through the ELK search API. Both paths
 * borrow endpoint and key building from the New Relic and Prometheus transformers and add one
 * capture token. Failures are caught and logged inside the methods and surface as empty lists,
 * empty strings or a PROCESS_UNKNOWN capture instead of exceptions.
 */
package com.renvalor.ycrash.orchestrator.alert;

import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.MonitoringToolsLoader;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.entity.action.ActionRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates a list of ActionAPI requests from the ELK alert payload
 */
public class ELKAlertSourceTransformer implements AlertSourceTransformer {
	private static final Logger s_logger = LogManager.getLogger(ELKAlertSourceTransformer.class);
	
	/**
	 * A VM alert yields a request only when its state equals this value ignoring case; any other
	 * state returns an empty list.
	 */
	private static final String STATE_ALERT = "alert";
	/**
	 * Appended to the configured ELK API URL; the search covers the metricbeat-* indices and
	 * returns at most one document.
	 */
	private static final String ELK_IP_URL = "/metricbeat-*/_search?size=1";
	private static final String AUTHORIZATION = "Authorization";
	private static final String BASIC = "Basic";

	@Override
	public List<ActionRequest> buildActionRequest(List<String> payload) {
		List<ActionRequest> aRequests = new ArrayList<>(0);
		try {
			if(payload.size() == 0) {
				return aRequests;
			}
			// Strings are joined with no separator and backslashes are stripped, so the text must
			// be valid JSON once the escapes are gone.
			String content = makeSingleLine(payload);
			s_logger.info("Single line payload - " + content);
			JSONObject payloadJSON = new JSONObject(content);
			
			s_logger.info("ELK JSON Payload - " + payloadJSON);
			
			// The presence of the hits key alone picks the K8s path; its contents are only read
			// there.
			if(isK8sPayload(payloadJSON)) {
				aRequests = buildK8sRequest(payloadJSON);
			}else {
				aRequests = buildVMRequest(payloadJSON);
			}
		}catch(Exception e) {
			s_logger.error("Failed to build action API request for source ELK - " + ExceptionUtil.getDetails(e));
		}
		return aRequests;
	}
	
	/**
	 * Build the Action API list of VMs excluding alerts
	 * whose state is not alert
	 * @param payloadJSON
	 * @return
	 */
	public List<ActionRequest> buildVMRequest(JSONObject payloadJSON){
		List<ActionRequest> aRequests = new ArrayList<>();
		try {
			// getJSONObject throws when alert is missing, and the catch below turns that into an
			// empty list.
			JSONObject alert = payloadJSON.getJSONObject("alert");
			if(alert == null) {
				return aRequests;
			}
			String state = alert.getString("state");
			if(!STATE_ALERT.equalsIgnoreCase(state.toLowerCase())) {
				return aRequests;
			}	
			// One VM alert produces exactly one request, since getVMRequest catches its own
			// failures and still returns an object.
			ActionRequest actionRequest = getVMRequest(alert);
			aRequests.add(actionRequest);
			
		}catch(Exception e) {
			s_logger.error("Failed to build the Action API request for non-K8s env - " + ExceptionUtil.getDetails(e));
		}
		
		return aRequests;
		
	}
	
	/**
	 * Builds Action API request for K8s environment
	 * @param payloadJSON
	 * @return
	 */
	public List<ActionRequest> buildK8sRequest(JSONObject payloadJSON){
		List<ActionRequest> aRequests = new ArrayList<>();
		try {
			JSONArray hits = payloadJSON.getJSONArray("hits");
			s_logger.info("hits length - " + hits.length());
			List<String> uniqueIPs = new ArrayList<>(hits.length() - 1);
			for(Object obj : hits) {
				JSONObject hit = (JSONObject)obj;
				s_logger.info("Got hit object...");
				JSONObject source = hit.getJSONObject("_source");
				s_logger.info("Got _source object...");
				JSONObject kubernetes = source.getJSONObject("kubernetes");
				s_logger.info("Got kubernetes object...");
				JSONObject pod = kubernetes.getJSONObject("pod");
				s_logger.info("Got pod object...");
				
				String ip = pod.getString("ip");
				s_logger.info("IP Address - " + ip);
				
				if(uniqueIPs.contains(ip)) {
					s_logger.info("It's duplicate alert. Skipping this alert.");
					continue;
				}
				uniqueIPs.add(ip);
				
				// Tokens are read from the top-level payload, not from the hit, so all requests
				// from one call carry the same capture action.
				ActionRequest aRequest = getK8sRequest(payloadJSON, ip);
				aRequests.add(aRequest);
			}
		}catch(Exception e) {
			// Requests built before a failing hit stay in the returned list; later hits are not
			// processed.
			s_logger.error("Failed to build the Action API request for k8s env - " + ExceptionUtil.getDetails(e));
		}
		
		return aRequests;
	}
	
	/**
	 * Resolves the IP from alert.id through the ELK search, then sets endpoint, key, one capture
	 * action and waitFor false. If a step throws, the partly filled object is still returned.
	 */
	public static ActionRequest getVMRequest(JSONObject alert) {
		ActionRequest aRequest = new ActionRequest();
		try {
			s_logger.info("Building VM action request");
			String ip = getIPAddress(alert);
			s_logger.info("IP Address - " + ip);
			
			String endpoint = NewRelicAlertSourceTransformer.getEndPoint(ip);
			s_logger.info("Endpoint built - " + endpoint);
			
			String key = PrometheusAlertSourceTransformer.getKey();
			s_logger.info("APIKey built");
			
			// Reads reason, title and message from inside the alert object, whereas the K8s path
			// reads them from the payload's top level.
			List<String> tokens = getTokens(alert);
			s_logger.info("Tokens built - " + tokens);
			
			aRequest.setEndpoint(endpoint);
			aRequest.setKey(key);
			aRequest.setActions(tokens);
			aRequest.setWaitFor(Boolean.FALSE);
		}catch(Exception e) {
			s_logger.error("Failed to build the Action API request - " + ExceptionUtil.getDetails(e));
		}
		return aRequest;
	}
	
	/**
	 * Builds the Action API for the K8s environment
	 * @param payloadJSON
	 * @param ip
	 * @return
	 */
	public static ActionRequest getK8sRequest(JSONObject payloadJSON, String ip) {
		ActionRequest aRequest = new ActionRequest();
		try {
			s_logger.info("Building K8s action request");
			
			String endpoint = NewRelicAlertSourceTransformer.getEndPoint(ip);	
			s_logger.info("Endpoint built - " + endpoint);
			
			String key = PrometheusAlertSourceTransformer.getKey();	
			s_logger.info("APIKey built");
			
			List<String> tokens = getTokens(payloadJSON);		
			s_logger.info("tokens built - " + tokens);
			
			aRequest.setEndpoint(endpoint);
			aRequest.setKey(key);
			aRequest.setActions(tokens);
			aRequest.setWaitFor(Boolean.FALSE);
		}catch(Exception e) {
			s_logger.error("Failed to build the Action API request for K8s env - " + ExceptionUtil.getDetails(e));
		}
		return aRequest;
	}
	
	private static String PAYLOAD_TYPE_DOCKER = "docker";
	
	/**
	 * Returns the first address of the first search hit for the host or container named by
	 * alert.id, or an empty string on any failure, including no hits.
	 */
	public static String getIPAddress(JSONObject alert) {
		try {
			String hostName = alert.getString("id");
			String authToken = MonitoringToolsLoader.getMonitoringConfigData().getELKAuthToken();
			String apiURL = MonitoringToolsLoader.getMonitoringConfigData().getELKApiUrl();
			if(TContext.isTest()) {
				StringBuilder sb = new StringBuilder();
				sb.append("127.0.0.1").append("#").append(authToken).append("#").append(apiURL).append("#").append(hostName);
				return sb.toString(); 
			}
			String url = apiURL + ELK_IP_URL;
			// JSONObject.quote escapes the host name and wraps it in quotes
			String query = "{ \"query\": { \"term\": { \"host.hostname\": " + JSONObject.quote(hostName) + " } } }";
			// Docker alerts match container.name plus event.dataset docker.container instead of
			// host.hostname, and their IP is read from docker.container.ip_addresses.
			boolean isDockerPayload = isDockerPayload(alert);
			if(isDockerPayload) {
				query = "{ \"query\": { \"bool\": {\"must\": [{\"term\": {\"container.name\": " + JSONObject.quote(hostName) + "}}, {\"term\": {\"event.dataset\": \"docker.container\"}}]}}}";
			}
			Map<String, String> httpHeaders = new HashMap<>();
			httpHeaders.put("Content-Type", "application/json");
			httpHeaders.put(AUTHORIZATION, BASIC + " " + authToken);
			s_logger.info("Invoking ELK API to get IP address");
			s_logger.info("ELK API URL - " + url);
			s_logger.info("ELK API Request - " + query);
			String result = HTTPConnector.postRequest(url, query, null, httpHeaders);
			s_logger.info("ELK API Response - " + result);
			JSONObject resultObj = new JSONObject(result);
			// Only hits.hits[0] and then the first IP entry are used; an empty array throws and
			// ends in the empty-string return.
			JSONObject hits = (JSONObject)resultObj.getJSONObject("hits").getJSONArray("hits").get(0);
			JSONArray ips =  isDockerPayload? hits.getJSONObject("_source").getJSONObject("docker").
									getJSONObject("container").getJSONArray("ip_addresses") : 
					hits.getJSONObject("_source").getJSONObject("host").getJSONArray("ip");
			
			return ips.get(0).toString();
		}catch(Exception e) {
			s_logger.error("Failed to get IP address using ELK API - " + ExceptionUtil.getDetails(e));
		}
		return "";
	}
	
	/**
	 * Builds the tokens for the Action API
	 * @param alert
	 * @return
	 */
	public static List<String> getTokens(JSONObject alert){
		List<String> tokens = new ArrayList<>();
		
		try {
			s_logger.info("getTokens() invoked...");
			String reason = "";
			String title = "";
			String message = "";
			
			if(alert.has("reason")) { 
				reason = alert.getString("reason");
			}
			if(alert.has("title")) {
				title = alert.getString("title");
			}
			if(alert.has("message")) {
				message = alert.getString("message");
			}
			s_logger.info("Reason - " + reason);
			s_logger.info("Title - " + title);
			s_logger.info("Message - " + message);
			String token = PrometheusAlertSourceTransformer.getUniqueToken(reason, title, message);
			s_logger.info("Token - " + token);
			tokens.add("capture " + token);
			
		}catch(Exception e) {
			s_logger.error("Failed to build the unique token for Action API - " + ExceptionUtil.getDetails(e));
			// Whichever branch runs, the list ends with exactly one action, falling back to
			// capture PROCESS_UNKNOWN.
			tokens.add("capture PROCESS_UNKNOWN");
		}
		
		return tokens;
		
	}
	
	/**
	 * Removes the \ (backslash) from the original request
	 * @param payload
	 * @return
	 */
	public static String makeSingleLine(List<String> payload) {
		StringBuilder sb = new StringBuilder();
		try {
			for(String str : payload) {
				sb.append(str);
			}
		}catch(Exception e) {
			s_logger.error("Failed to build JSON in single line - " + ExceptionUtil.getDetails(e));
		}
		// Every backslash is removed: {\"a\":\"b\"} becomes {"a":"b"}, and a value such as C:\x
		// becomes C:x.
		return sb.toString().replaceAll("\\\\", "");
	}
	
	/**
	 * Checks whether payload is from K8s environment or from Non K8s environment
	 * @param payloadJSON
	 * @return
	 */
	public static boolean isK8sPayload(JSONObject payloadJSON) {
		try {
			// Only key presence counts, so a hits value of any type selects the K8s path.
			return payloadJSON.has("hits");
		}catch(Exception e) {
			s_logger.error("Failed to check whether payload is from K8s or VM - " + ExceptionUtil.getDetails(e));

		}
		return Boolean.FALSE;
	}
	
	private static boolean isDockerPayload(JSONObject alert) {
		try {
			// True only when a type key exists and equals docker ignoring case; anything else, or
			// an error, gives false.
			if((alert.has("type") && PAYLOAD_TYPE_DOCKER.equalsIgnoreCase(alert.getString("type")))) {
				return Boolean.TRUE;
			}
		}catch(Exception e) {
			s_logger.error("Failed to determine whether payload is from Docker - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
}
