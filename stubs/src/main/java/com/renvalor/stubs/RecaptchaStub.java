package com.renvalor.stubs;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for Google reCAPTCHA's siteverify (util.CaptchaVerifier), registered at /recaptcha: captcha.properties'
 * captcha.url points at /recaptcha/api/siteverify. A POST with a secret and a response token answers
 * {"success": true}, except for the token "fail", which answers {"success": false}, as a wrong answer would.
 */
public class RecaptchaStub implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String secret = null;
		String token = null;
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				secret = pair.startsWith("secret=") ? value : secret;
				token = pair.startsWith("response=") ? value : token;
			}
		}
		boolean success = secret != null && !secret.isEmpty() && token != null && !token.isEmpty() && !"fail".equals(token);
		JSONObject answer = new JSONObject().put("success", success);
		if (!success) {
			answer.put("error-codes", new JSONArray().put("invalid-input-response"));
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
