/*
 * Sends an action request to an agent over HTTP and turns the JSON answer into an ActionResponse.
 * It normalises the endpoint, builds the body from the request's key, actions and waitFor, posts
 * it as JSON, and copies Code and Msg back. Any exception is logged and reported as code -1 with a
 * message, from a null endpoint to an unreachable host or a non-JSON answer. No exception escapes
 * invoke, and it returns a response on every such path.
 */
package com.renvalor.ycrash.orchestrator.action;

import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.action.ActionRequest;
import com.renvalor.ycrash.entity.action.ActionResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls the capture agent's action API: POST {"key", "actions", "waitFor"} to the request's endpoint
 * ("proto://ip:port/action", or "ip:port/action" which is taken as http), and reads {"Code", "Msg"}.
 */
public class ActionAPIInvoker {
	private static final Logger s_logger = LogManager.getLogger(ActionAPIInvoker.class);

	public static final String CONTENT_TYPE = "application/json";

	public static ActionResponse invoke(ActionRequest request) {
		ActionResponse response = new ActionResponse();
		try {
			String endpoint = request.getEndpoint().contains("://") ? request.getEndpoint() : "http://" + request.getEndpoint();
			JSONObject body = new JSONObject()
				.put("key", request.getKey())
				.put("actions", new JSONArray(request.getActions()))
				.put("waitFor", request.getWaitFor());
			// The whole reply body is parsed as one JSON object. An empty or non-JSON body throws
			// and falls into the catch block.
			JSONObject answer = new JSONObject(HTTPConnector.postRequest(endpoint, body.toString(), CONTENT_TYPE));
			// A missing Code reads as -1, the same value the catch block uses. A missing Msg gives
			// null.
			response.setCode(answer.optInt("Code", -1));
			response.setMsg(answer.optString("Msg", null));
		} catch (Exception e) {
			s_logger.error("Failed to invoke the action API: " + ExceptionUtil.getDetails(e));
			response.setCode(-1);
			response.setMsg("Failed to reach the yc agent: " + e.getMessage());
		}
		return response;
	}
}
