package com.renvalor.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for Twitter's OAuth 1.0a and REST API as twitter4j 4.0.7 calls them for the Twitter sign-up
 * (diamondgc.ui.GCSignupServletTwitter), registered at /twitter; twitter4j.properties points twitter4j here
 * (oauth.accessTokenURL, restBaseURL); the request token comes from the session, as the sign-up reads it.
 * oauth/access_token answers a token pair naming user 1001; account/verify_credentials.json
 * answers that user with a name, e-mail and picture.
 */
public class TwitterStub implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		exchange.getRequestBody().readAllBytes();
		String body;
		String type = "application/x-www-form-urlencoded";
		int status = 200;
		if (path.endsWith("/oauth/access_token")) {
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
