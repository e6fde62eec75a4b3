/*
 * Builds API error responses by stamping a BaseJSONResponse with an incident id and a Fault, then
 * rendering it according to the AcceptType. OBJECT returns a Pair of the response and its Gson
 * JSON, XML returns org.json XML under the given root element, and anything else returns a Gson
 * JSON string. The buildErrorResponse overloads all end in one that creates a fresh response and
 * passes it to buildBaseErrorResponse.
 */
package com.renvalor.framework.api;

import com.google.gson.Gson;
import com.renvalor.entity.Pair;
import com.renvalor.framework.api.entity.Fault;
import com.renvalor.util.BaseUserErrorUtil;

import org.json.JSONObject;
import org.json.XML;

public class BaseAPIResponseBuilder {
	
	/**
	 * Mutates the passed response, so the caller's object keeps the new id and fault; a null
	 * acceptType throws NullPointerException at the switch.
	 */
	public static Object buildBaseErrorResponse(BaseJSONResponse response, String reason, String details, AcceptType acceptType, String xmlRootElement) {
		Fault fault = new Fault (reason, details);
		response.setResponseId(BaseUserErrorUtil.getIncidentId());
		response.setFault(fault);
		
		Gson gson;
		switch (acceptType) {
		case OBJECT:
			String json = new Gson().toJson(response);			
			return new Pair<Object, String> (response, json);
			
		case XML:
			JSONObject obj = new JSONObject(response);
			return XML.toString(obj, xmlRootElement);
			
		case JSON:
		default:
			gson = new Gson();
			return gson.toJson(response);
		}
	}
	
	/**
	 * With isSuccess TRUE the response carries only its id, without a fault.
	 */
	public static Object buildBaseErrorResponse(BaseJSONResponse response, String reason, String details, AcceptType acceptType, String xmlRootElement, Boolean isSuccess) {
		Object content = buildBaseErrorResponse(response, reason, details, acceptType, xmlRootElement);
		// Null or FALSE keeps the full error; TRUE clears the fault and renders again, keeping the
		// incident id set above.
		if (!Boolean.TRUE.equals(isSuccess)) {
			return content;
		}
		response.setFault(null);
		if (AcceptType.OBJECT.equals(acceptType)) {
			return new Pair<Object, String> (response, new Gson().toJson(response));
		}
		return AcceptType.XML.equals(acceptType) ? XML.toString(new JSONObject(response), xmlRootElement) : new Gson().toJson(response);
	}
	
	public static Object buildErrorResponse (Throwable e, String reason, AcceptType acceptType, String xmlRootElement) {		

		// A null throwable yields null details, the same as the reason-only overload.
		String details = e != null ? e.getMessage():null;
		
		return buildErrorResponse (reason, details, acceptType, xmlRootElement);
	}
	

	public static Object buildErrorResponse (String reason, AcceptType acceptType, String xmlRootElement) {		

		return buildErrorResponse (reason, null, acceptType, xmlRootElement);
	}

	public static Object buildErrorResponse (String reason, String details, AcceptType acceptType, String xmlRootElement) {
		BaseJSONResponse response = new BaseJSONResponse ();
		return buildBaseErrorResponse(response, reason, details, acceptType, xmlRootElement);
	}
}
