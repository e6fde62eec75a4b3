/*
 * Checks a form's captcha answer by posting it, with the configured secret and the client's
 * address, to the siteverify URL. The reply is read as JSON. A blank answer, missing settings, or
 * a network or parse error all give false.
 */
package com.renvalor.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.framework.connector.HTTPConnector;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Asks reCAPTCHA's siteverify whether the answer the form sent is good. Settings in
 * captcha.properties: captcha.url (the siteverify address) and captcha.secret.
 */
public class CaptchaVerifier {

	private static final Logger s_logger = LogManager.getLogger(CaptchaVerifier.class);

	public static final String CAPTCHA_PROPERTIES = "captcha.properties";

	public static boolean verify(String gRecaptchaResponse, HttpServletRequest request) {
		if (!StringUtil.isValid(gRecaptchaResponse)) {
			return false;
		}
		try {
			Properties properties = FileUtil.loadConfigProperties(CAPTCHA_PROPERTIES);
			if (properties == null) {
				s_logger.error(CAPTCHA_PROPERTIES + " is not found");
				return false;
			}
			// Each value is URL-encoded so an '&' or '=' inside it cannot split the form fields. A
			// missing secret is sent empty, and a null remote address is sent as "null".
			String body = "secret=" + URLEncoder.encode(properties.getProperty("captcha.secret", ""), StandardCharsets.UTF_8)
					+ "&response=" + URLEncoder.encode(gRecaptchaResponse, StandardCharsets.UTF_8)
					+ "&remoteip=" + URLEncoder.encode(String.valueOf(request.getRemoteAddr()), StandardCharsets.UTF_8);
			String answer = HTTPConnector.postRequest(properties.getProperty("captcha.url"), body, "application/x-www-form-urlencoded");
			JsonObject json = JsonParser.parseString(answer).getAsJsonObject();
			// A reply without a "success" field counts as a failed check.
			return json.has("success") && json.get("success").getAsBoolean();
		} catch (Exception e) {
			// Errors are logged and end in false, so callers never see an exception.
			s_logger.error("Failed to verify the captcha: " + ExceptionUtil.getDetails(e));
		}
		return false;
	}
}
