/*
 * Builds the GCS settings lookups and the access tokens that GCSReader uses. Settings come from
 * the storage properties shared with S3. Each token call reads the key file, builds a one-hour
 * RS256 JWT, signs it with the account's key and posts it to the token URL for an access token. No
 * token is cached, so every call does the full exchange.
 */
package com.renvalor.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.framework.connector.HTTPConnector;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * GCS settings (storage.xml) and OAuth2 access tokens for a service account: a JWT signed with the
 * account's RSA key is exchanged at the token URL.
 * gcs.credentials: the service account key file (JSON with client_email, private_key, token_uri),
 * relative to uploadDir; gcs.endPointURL: replaces https://storage.googleapis.com;
 * gcs.tokenURL: replaces the key file's token_uri.
 */
public class GCSClientFactory {
	private static final Logger s_logger = LogManager.getLogger(GCSClientFactory.class);

	public static final String GCS_HOST = "https://storage.googleapis.com";
	public static final String PROP_CREDENTIALS = "gcs.credentials";
	public static final String PROP_END_POINT_URL = "gcs.endPointURL";
	public static final String PROP_TOKEN_URL = "gcs.tokenURL";
	private static final String SCOPE = "https://www.googleapis.com/auth/devstorage.read_write";
	private static final String GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";

	/**
	 * Reads one key from the storage properties shared with the S3 settings. The result of
	 * isS3Configured is discarded, and when s3properties is null every setting comes back null.
	 */
	private static String setting(String key) {
		StorageConfigurations.isS3Configured();
		return StorageConfigurations.s3properties != null ? StorageConfigurations.s3properties.getProperty(key) : null;
	}

	/**
	 * GCS counts as configured only when the credentials path holds non-blank text; a blank entry
	 * leaves StorageUtil on S3.
	 */
	public static boolean isGCSConfigured() {
		return StringUtil.isValid(setting(PROP_CREDENTIALS));
	}

	/**
	 * The configured GCS host, or GCS_HOST.
	 */
	public static String host() {
		return StringUtil.isValid(setting(PROP_END_POINT_URL)) ? setting(PROP_END_POINT_URL) : GCS_HOST;
	}

	public static String generateGCSToken() throws Exception {
		JsonObject account = JsonParser.parseString(
				Files.readString(Paths.get(FileUtil.getUploadDir(), setting(PROP_CREDENTIALS)))).getAsJsonObject();
		// The setting wins over the key file's token_uri, and the chosen URL is also the JWT
		// audience.
		String tokenURL = StringUtil.isValid(setting(PROP_TOKEN_URL)) ? setting(PROP_TOKEN_URL) : account.get("token_uri").getAsString();
		long now = System.currentTimeMillis() / 1000;
		JsonObject claims = new JsonObject();
		claims.addProperty("iss", account.get("client_email").getAsString());
		claims.addProperty("scope", SCOPE);
		claims.addProperty("aud", tokenURL);
		claims.addProperty("iat", now);
		// The token lives one hour: now 1000 gives exp 4600.
		claims.addProperty("exp", now + 3600);
		String unsigned = base64("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ base64(claims.toString().getBytes(StandardCharsets.UTF_8));

		// Strips the PEM header and footer lines and all whitespace, leaving the bare Base64 of
		// the PKCS#8 key that PKCS8EncodedKeySpec expects.
		String pem = account.get("private_key").getAsString().replaceAll("-----[A-Z ]+-----|\\s", "");
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
		signature.update(unsigned.getBytes(StandardCharsets.UTF_8));
		String assertion = unsigned + "." + base64(signature.sign());

		// The assertion is sent unescaped, since unpadded base64url text joined by dots holds only
		// letters, digits, '-', '_' and '.', none of which need form escaping.
		String response = HTTPConnector.postRequest(tokenURL, "grant_type=" + URLEncoder.encode(GRANT_TYPE, StandardCharsets.UTF_8)
				+ "&assertion=" + assertion, "application/x-www-form-urlencoded");
		s_logger.info("GCS access token received");
		// A response without access_token makes get return null, and this line then throws.
		return JsonParser.parseString(response).getAsJsonObject().get("access_token").getAsString();
	}

	private static String base64(byte[] bytes) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
