package com.renvalor.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for New Relic's NerdGraph API (ycrash orchestrator.alert.NewRelicAlertSourceTransformer.getNewRelicIP),
 * registered at /newrelic. A POSTed NRQL query is answered with one NetworkSample row, ipV4Address 127.0.0.1/8.
 */
public class NewRelicStub implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		JSONObject answer = new JSONObject().put("data", new JSONObject().put("actor", new JSONObject().put("account",
			new JSONObject().put("nrql", new JSONObject().put("results", new JSONArray().put(new JSONObject().put("ipV4Address", "127.0.0.1/8")))))));
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
