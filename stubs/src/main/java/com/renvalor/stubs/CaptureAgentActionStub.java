package com.renvalor.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for the capture agent's action API (ycrash orchestrator.action.ActionAPIInvoker, api.YCRemoteCaptureServlet),
 * registered at /action: monitoring-tools.json's ycAgentPort/ycAgentProtocol and the remote-capture host/port point here.
 * POST {"key", "actions": ["capture ..."], "waitFor"} is answered {"Code": 0, "Msg", "DashboardReportURLs": [...]};
 * a request without a key or actions gets Code -1.
 */
public class CaptureAgentActionStub implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		JSONObject answer = new JSONObject();
		try {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JSONArray actions = request.getJSONArray("actions");
			request.getString("key");
			answer.put("Code", 0).put("Msg", actions.length() + " action(s) taken")
				.put("DashboardReportURLs", new JSONArray().put("http://127.0.0.1/yc-report.jsp?de=agent"));
		} catch (Exception e) {
			answer.put("Code", -1).put("Msg", "Invalid request: " + e.getMessage());
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
