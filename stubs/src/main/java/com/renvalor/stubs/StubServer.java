package com.renvalor.stubs;

import java.io.File;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in host for the outside HTTP services the program calls (see README, "Stand-ins"): one server on loopback,
 * each service's stand-in registered at its own path prefix. Started by scripts/services.sh.
 */
public class StubServer {

	public static HttpServer start(int port, String dataDir) throws Exception {

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		register(server, "/stripe", new StripeStub());
		register(server, "/recaptcha", new RecaptchaStub());
		register(server, "/twitter", new TwitterStub());
		register(server, "/gcs", new GCSStorageStub(new File(dataDir, "gcs")));
		register(server, "/jira", new JiraStub());
		register(server, "/newrelic", new NewRelicStub());
		register(server, "/elk", new ElkStub());
		register(server, "/action", new CaptureAgentActionStub());
		server.start();
		return server;
	}

	private static void register(HttpServer server, String prefix, HttpHandler handler) {

		server.createContext(prefix, handler);
	}

	public static void main(String[] args) throws Exception {

		start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir"));
	}
}
