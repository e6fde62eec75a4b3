package com.renvalor.ycrash.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.stubs.CaptureAgentActionStub;
import com.renvalor.util.MonitoringToolsLoader;
import com.renvalor.ycrash.api.alert.AlertReceiverServlet;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.sun.net.httpserver.HttpServer;

/**
 * Capture on demand and the monitoring alert webhook, against the capture agent's stand-in (on a port of the test's
 * own, and on monitoring-tools.json's ycAgentPort unless the stand-in server already holds it).
 */
class RemoteCaptureAlertTest {
	/**
	 * Bound to port 0, so the OS picks a free port; capture() reads it back with
	 * getAddress().getPort().
	 */
	static HttpServer agent;
	/**
	 * Stays null when its port is already bound, which is why stopAgent() checks for null before
	 * stopping it.
	 */
	static HttpServer settingsAgent;

	@BeforeAll
	static void startAgent() throws Exception {
		agent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		agent.createContext("/action", new CaptureAgentActionStub());
		agent.start();
		try {
			// The port comes from MonitoringToolsLoader as a string and is parsed here; a
			// non-numeric value would fail the whole class setup with NumberFormatException.
			settingsAgent = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(MonitoringToolsLoader.getMonitoringConfigData().getYcAgentPort())), 0);
			settingsAgent.createContext("/action", new CaptureAgentActionStub());
			settingsAgent.start();
		} catch (BindException e) {
			// A BindException is swallowed so the class can still run with only the ephemeral-port
			// server.
			settingsAgent = null;
		}
		System.setProperty("whitelist", "127.0.0.1");
	}

	@AfterAll
	static void stopAgent() {
		// stop(0) closes the server at once, without waiting for open exchanges to finish.
		agent.stop(0);
		if (settingsAgent != null) {
			settingsAgent.stop(0);
		}
		System.clearProperty("whitelist");
	}

	private static JSONObject capture(boolean validToken) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("host", "127.0.0.1");
		request.setParameter("port", String.valueOf(agent.getAddress().getPort()));
		request.setParameter("protocol", "http");
		request.setParameter("token", "PROCESS_HIGH_CPU");
		// A valid token is the session id of this same request; "forged" is any other value, which
		// the servlet is expected to reject.
		request.addHeader("yc-csrf-token", validToken ? request.getSession().getId() : "forged");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCRemoteCaptureServlet().doPost(request, response);
		return new JSONObject(response.getContentAsString());
	}

	@Test
	void remoteCaptureWithValidToken() throws Exception {
		JSONObject answer = capture(true);
		assertTrue(answer.getBoolean("status"), answer.toString());
		assertEquals("http://127.0.0.1/yc-report.jsp?de=agent", answer.getString("results"));
	}

	@Test
	void remoteCaptureWithForgedTokenIsRefused() throws Exception {
		assertFalse(capture(false).optBoolean("status", false));
	}

	@Test
	void prometheusAlertCapturesOnTheFiringHost() throws Exception {
		// Two alerts fire on different instances, and a resolved alert repeats the second one. The
		// test expects the whole batch to be handled without any "fault" in the response.
		String payload = "{\"alerts\": ["
			+ "{\"status\": \"firing\", \"labels\": {\"alertname\": \"HighCPU\", \"instance\": \"127.0.0.1:9100\"}, \"annotations\": {\"summary\": \"CPU is high\"}},"
			+ "{\"status\": \"firing\", \"labels\": {\"alertname\": \"HighMemory\", \"instance\": \"10.0.0.8:9100\"}, \"annotations\": {\"summary\": \"memory\"}},"
			+ "{\"status\": \"resolved\", \"labels\": {\"alertname\": \"HighMemory\", \"instance\": \"10.0.0.8:9100\"}, \"annotations\": {\"summary\": \"memory\"}}]}";
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("source", "prometheus");
		request.setContent(payload.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new AlertReceiverServlet().doPost(request, response);
		assertFalse(response.getContentAsString().contains("fault"), response.getContentAsString());
	}

	@Test
	void alertWithoutSourceIsRefused() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A bare request has no source parameter and no body; the expected reply names the missing
		// parameter.
		new AlertReceiverServlet().doPost(new MockHttpServletRequest(), response);
		assertTrue(response.getContentAsString().contains("source parameter is missing"), response.getContentAsString());
	}
}
