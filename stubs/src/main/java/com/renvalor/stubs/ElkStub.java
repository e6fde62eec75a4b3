package com.renvalor.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for Elasticsearch's search API as the ELK alert transformer calls it
 * (ycrash orchestrator.alert.ELKAlertSourceTransformer.getIPAddress), registered at /elk: monitoring-tools.json's
 * elkApiUrl points here. POST metricbeat-*&#47;_search is answered with one hit whose host and container address
 * is 127.0.0.1.
 */
public class ElkStub implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		JSONArray ip = new JSONArray().put("127.0.0.1");
		JSONObject source = new JSONObject().put("host", new JSONObject().put("ip", ip))
			.put("docker", new JSONObject().put("container", new JSONObject().put("ip_addresses", ip)));
		JSONObject answer = new JSONObject().put("hits", new JSONObject().put("hits", new JSONArray().put(new JSONObject().put("_source", source))));
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
