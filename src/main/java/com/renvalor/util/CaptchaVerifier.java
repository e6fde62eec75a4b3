package com.renvalor.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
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
			Properties properties = new Properties();
			String text = FileUtil.loadConfigFile(CAPTCHA_PROPERTIES);
			if (text == null) {
				s_logger.error(CAPTCHA_PROPERTIES + " is not found");
				return false;
			}
			properties.load(new StringReader(text));
			String body = "secret=" + URLEncoder.encode(properties.getProperty("captcha.secret", ""), "UTF-8")
					+ "&response=" + URLEncoder.encode(gRecaptchaResponse, "UTF-8")
					+ "&remoteip=" + URLEncoder.encode(String.valueOf(request.getRemoteAddr()), "UTF-8");
			HttpURLConnection connection = (HttpURLConnection) new URL(properties.getProperty("captcha.url")).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			String answer = IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
			JsonObject json = JsonParser.parseString(answer).getAsJsonObject();
			return json.has("success") && json.get("success").getAsBoolean();
		} catch (Exception e) {
			s_logger.error("Failed to verify the captcha: " + ExceptionUtil.getDetails(e));
		}
		return false;
	}
}
