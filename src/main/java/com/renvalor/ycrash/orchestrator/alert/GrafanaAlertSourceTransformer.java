/*
 * Turns a Grafana alert webhook into ActionRequests, one for each distinct agent IP found in the
 * alert's evalMatches. buildActionRequest skips alerts in the ok state. buildRequest derives an IP
 * from each match's tags, and getRequest pairs it with an ip:port/action endpoint, the shared key
 * and a capture token.
 */
package com.renvalor.ycrash.orchestrator.alert;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.MonitoringToolsLoader;
import com.renvalor.ycrash.entity.action.ActionRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class GrafanaAlertSourceTransformer implements AlertSourceTransformer {
	private static final Logger s_logger = LogManager.getLogger(GrafanaAlertSourceTransformer.class);
	public static final String STATE_OK = "ok";
	
	@Override
	public List<ActionRequest> buildActionRequest(List<String> payload) {
		
		List<ActionRequest> aRequests = new ArrayList<>(0);
		
		try {
			if(payload.size() == 0) {
				return aRequests;
			}
			// Only the first string is parsed; any further elements are ignored, unlike the ELK
			// transformer, which joins them.
			JSONObject payloadJSON = new JSONObject(payload.get(0));
			s_logger.info("JSON Payload - " + payloadJSON);
			String state = payloadJSON.getString("state"); 	
			// The check ignores case, so a state of OK or ok yields no requests, while any other
			// value continues.
			if(STATE_OK.equalsIgnoreCase(state)) {
				return aRequests;
			}
			// When buildRequest throws IllegalStateException, the catch below returns the empty
			// list, so requests already built there are discarded.
			aRequests = buildRequest(payloadJSON);
		}catch(Exception e) {
			s_logger.error("Failed to build action api request for source grafana " + ExceptionUtil.getDetails(e));
		}
		
		return aRequests;
		
	}
	
	public List<ActionRequest> buildRequest(JSONObject payloadJSON){
		List<ActionRequest> aRequests = new ArrayList<>();
		try {
			JSONArray evalMatches = payloadJSON.getJSONArray("evalMatches");
			if(evalMatches.length() == 0) {
				return aRequests;
			}
			
			List<String> ips = new ArrayList<>();
			
			for(Object obj : evalMatches) {
				JSONObject alert = (JSONObject)obj;
				if(!alert.has("tags")) {
					continue;
				}
				
				JSONObject tags = alert.getJSONObject("tags");
				if(tags == null) {
					continue;
				}
				
				String ip = PrometheusAlertSourceTransformer.buildIP(tags);
				
				// Remove duplicate endpoints
				if(!ips.contains(ip)) {
					// Deduplicates by derived IP, so two matches resolving to the same address
					// produce one request, in first-seen order.
					ips.add(ip);
					aRequests.add(getRequest(ip, payloadJSON));
				}	
			}
			ips = null;
		}catch(Exception e) {
			s_logger.error("Failed to build the action api request - " + ExceptionUtil.getDetails(e));
            // Any failure, even after some requests were built, is rethrown with a fixed message;
            // the details only reach the log.
            throw new IllegalStateException("Failed to handle request");
		}
		return aRequests;
	}
	
	private static ActionRequest getRequest(String ip, JSONObject payloadJSON) {
		ActionRequest aRequest = new ActionRequest();
		
		try {
			String endpoint = getEndPoint(ip);
			String key = PrometheusAlertSourceTransformer.getKey();
			List<String> tokens = getTokens(payloadJSON);
			aRequest.setEndpoint(endpoint);
			aRequest.setKey(key);
			aRequest.setActions(tokens);
			aRequest.setWaitFor(Boolean.FALSE);
		}catch(Exception e) {
			s_logger.error("Failed to build request - " + ExceptionUtil.getDetails(e));
		}
		
		return aRequest;
		
	}
	
	private static String getEndPoint(String ip) {
		try {
			String port = MonitoringToolsLoader.getMonitoringConfigData().getYcAgentPort();
			String endpoint = ip + ":" + port +  "/action";
			
			return endpoint;
		}catch(Exception e) {
			s_logger.error("Failed to build the Action API URL - " + ExceptionUtil.getDetails(e));
		}
		return "";
	}
	
	private static List<String> getTokens(JSONObject payloadJSON){
		List<String> tokens = new ArrayList<>();
		try {
			if(payloadJSON == null) {
				tokens.add("capture PROCESS_UNKNOWN");
				return tokens;
			}
			String title = "";
			String message = "";
			String ruleName = "";
			
			if(payloadJSON.has("title")) {
				title = payloadJSON.getString("title");
			}
			if(payloadJSON.has("message")) {
				message = payloadJSON.getString("message");
			}
			if(payloadJSON.has("ruleName")) {
				ruleName = payloadJSON.getString("ruleName");
			}
			
			// The three fields, each empty when absent, are lowercased, so inputs differing only
			// in case reach getUniqueToken identically.
			String token = PrometheusAlertSourceTransformer.getUniqueToken(title.toLowerCase(), message.toLowerCase(),
					ruleName.toLowerCase());
			tokens.add("capture " + token);
			
		}catch(Exception e) {
			s_logger.error("Failed to build the Action API URL - " + ExceptionUtil.getDetails(e));
			// An absent payload or a failure still gives exactly one action, capture
			// PROCESS_UNKNOWN.
			tokens.add("capture PROCESS_UNKNOWN");
		}
		
		return tokens;
		
	}

}
