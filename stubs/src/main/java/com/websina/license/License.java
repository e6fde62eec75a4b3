package com.websina.license;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the licence class of the proprietary licence library com.websina (not on Maven
 * Central). Does the real work: holds the features and expiration and writes the licence text,
 * one "name=value" line each, the signature line last.
 */
public class License {

	public static final String EXPIRATION = "Expiration";
	public static final String SIGNATURE = "Signature";

	private final Map<String, String> features = new LinkedHashMap<String, String>();
	private String expiration;
	private String signature;

	public static License newLicense() {
		return new License();
	}

	public void setFeature(String name, String value) {
		features.put(name, value);
	}

	/** yyyy-MM-dd */
	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	/** The text that is signed: every feature and the expiration, without the signature. */
	public String format() {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> feature : features.entrySet()) {
			builder.append(feature.getKey()).append('=').append(feature.getValue()).append('\n');
		}
		return builder.append(EXPIRATION).append('=').append(expiration).append('\n').toString();
	}

	public void create(String path) throws Exception {
		Files.write(Paths.get(path), (format() + SIGNATURE + "=" + signature + "\n").getBytes(StandardCharsets.UTF_8));
	}
}
