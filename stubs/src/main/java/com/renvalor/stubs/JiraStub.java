/*
 * Any body with fields.project.key gets an issue, with no credentials, summary or issue type
 * checked as JIRA requires, and one counter numbers keys across all projects.
 */
package com.renvalor.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for JIRA's REST API (framework.connector.ticket.JiraTicketConnector), registered at /jira:
 * jira.properties' url points here. POST rest/api/2/issue with {"fields": {"project": {"key"}, ...}} is answered
 * 201 {"id", "key": "&lt;project&gt;-&lt;n&gt;"}; anything else 404.
 */
public class JiraStub implements HttpHandler {

	private final AtomicInteger counter = new AtomicInteger();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 404;
		JSONObject answer = new JSONObject();
		if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().endsWith("/rest/api/2/issue")) {
			try {
				JSONObject fields = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("fields");
				int id = counter.incrementAndGet();
				answer.put("id", String.valueOf(10000 + id)).put("key", fields.getJSONObject("project").getString("key") + "-" + id);
				status = 201;
			} catch (Exception e) {
				answer.put("errorMessages", new String[] {e.getMessage()});
				status = 400;
			}
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
