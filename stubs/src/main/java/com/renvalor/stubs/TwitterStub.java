package com.renvalor.stubs;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for Twitter's OAuth 1.0a and REST API as twitter4j 4.0.7 calls them for the Twitter sign-up
 * (diamondgc.ui.GCTwitterSignInServlet, then its callback diamondgc.ui.GCSignupServletTwitter), registered at /twitter;
 * twitter4j.properties points twitter4j here (oauth.requestTokenURL, oauth.authenticationURL, oauth.accessTokenURL,
 * restBaseURL). oauth/request_token answers a request token and keeps its oauth_callback; oauth/authenticate signs the
 * user in at once, sending the browser to that callback with oauth_token and oauth_verifier; oauth/access_token answers
 * a token pair naming user 1001; account/verify_credentials.json answers that user with a name, e-mail and picture.
 */
public class TwitterStub implements HttpHandler {

	private static final Pattern CALLBACK = Pattern.compile("oauth_callback=([^&]+)");
	private static final Pattern TOKEN = Pattern.compile("oauth_token=([^&]+)");

	private final AtomicInteger counter = new AtomicInteger();
	private final Map<String, String> callbacks = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher callback = CALLBACK.matcher(body);
		Matcher token = TOKEN.matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
		String type = "application/x-www-form-urlencoded";
		int status = 200;
		if (path.endsWith("/oauth/request_token") && callback.find()) {
			String requestToken = "request-token-" + counter.incrementAndGet();
			callbacks.put(requestToken, URLDecoder.decode(callback.group(1), StandardCharsets.UTF_8));
			body = "oauth_token=" + requestToken + "&oauth_token_secret=request-secret&oauth_callback_confirmed=true";
		} else if (path.endsWith("/oauth/authenticate") && token.find() && callbacks.containsKey(token.group(1))) {
			String url = callbacks.remove(token.group(1));
			status = 302;
			exchange.getResponseHeaders().set("Location", url + (url.contains("?") ? "&" : "?") + "oauth_token=" + token.group(1) + "&oauth_verifier=verifier");
			body = "";
		} else if (path.endsWith("/oauth/access_token")) {
			body = "oauth_token=1001-access-token&oauth_token_secret=access-secret&user_id=1001&screen_name=stand_in";
		} else if (path.endsWith("/account/verify_credentials.json")) {
			type = "application/json";
			body = new JSONObject().put("id", 1001L).put("id_str", "1001").put("name", "Stand In").put("screen_name", "stand_in")
					.put("email", "stand.in@twitter.example").put("profile_image_url_https", "https://twitter.example/1001.png")
					.put("created_at", "Mon Jan 01 00:00:00 +0000 2024").toString();
		} else {
			status = 404;
			type = "application/json";
			body = "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
