/*
 * Talks to GCS over plain HTTP. Every operation builds an object or listing URL from the
 * configured host, the bucket and the percent-encoded name, then opens a connection through
 * request, which fetches a fresh bearer token each time. Reads return the media stream, existence
 * and deletion go by status code, and listings follow nextPageToken until the last page.
 */
package com.renvalor.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.framework.connector.HTTPConnector;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads, lists and deletes objects of a GCS bucket through the GCS JSON API, with a bearer token
 * from GCSClientFactory. Listing methods log a failure and give null.
 */
public class GCSReader implements StorageReader {
	private static final Logger s_logger = LogManager.getLogger(GCSReader.class);

	private static final String STORAGE_API_PATH = "/storage/v1/b/";

	@Override
	public InputStream getStorageInputStream(String bucket, String path) throws Exception {
		// alt=media asks for the object's bytes; without it the same URL returns the object's
		// metadata JSON.
		HttpURLConnection connection = request(objectURL(bucket, path) + "?alt=media", HTTPConnector.GET_METHOD);
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IllegalStateException(S3Reader.STORAGE_READ_FAILED + bucket + "/" + path + ", status: " + connection.getResponseCode());
		}
		return connection.getInputStream();
	}

	/**
	 * The object's lines; a compressed object (by its name) is decompressed first.
	 */
	public List<String> readStorageFileContents(String bucket, String path) throws Exception {
		// The stream is closed once the lines are read, even when decoding fails.
		try (InputStream is = getStorageInputStream(bucket, path)) {
			return S3FileReadHelper.readS3FileContents(is, path);
		}
	}

	/**
	 * Every object name under the folder, at any depth.
	 */
	public List<String> listings(String bucket, String folder) {
		return list(bucket, folder, Boolean.FALSE);
	}

	/**
	 * The folders directly under root, e.g. "ycrash/acme/" for root "ycrash".
	 */
	public List<String> listingsFirstLevel(String bucket, String root) {
		return list(bucket, S3Reader.asFolder(root), Boolean.TRUE);
	}

	public boolean doesObjectExist(String bucket, String path) {
		try {
			// Fetches only the metadata, so the body is not downloaded. Any status other than 200,
			// such as 404, counts as absent, and a thrown error also gives false.
			return request(objectURL(bucket, path), HTTPConnector.GET_METHOD).getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			s_logger.error("Failed to check " + path + ": " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	public void deleteFile(String bucket, String path) throws Exception {
		int status = request(objectURL(bucket, path), HTTPConnector.DELETE_METHOD).getResponseCode();
		// GCS answers a delete with 204; 200 is accepted as well.
		if (status != HttpURLConnection.HTTP_NO_CONTENT && status != HttpURLConnection.HTTP_OK) {
			throw new IllegalStateException("Failed to delete " + path + ", status: " + status);
		}
	}

	private List<String> list(String bucket, String prefix, boolean firstLevel) {
		try {
			List<String> names = new ArrayList<>();
			String pageToken = null;
			do {
				// With firstLevel, the %2F delimiter makes GCS group deeper names into prefixes,
				// so prefix ycrash/ yields ycrash/acme/ once rather than every object below it.
				String url = GCSClientFactory.host() + STORAGE_API_PATH + encode(bucket) + "/o?prefix=" + encode(prefix)
						+ (firstLevel ? "&delimiter=%2F" : "") + (pageToken != null ? "&pageToken=" + encode(pageToken) : "");
				HttpURLConnection connection = request(url, HTTPConnector.GET_METHOD);
				JsonObject page;
				// An error status makes HttpURLConnection.getInputStream throw, which lands in the
				// catch and gives null rather than a partial list.
				try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
					page = JsonParser.parseReader(reader).getAsJsonObject();
				}
				// First-level mode keeps only prefixes and the other mode only item names, so a
				// page with neither adds nothing.
				if (firstLevel && page.has("prefixes")) {
					for (JsonElement folder : page.getAsJsonArray("prefixes")) {
						names.add(folder.getAsString());
					}
				} else if (!firstLevel && page.has("items")) {
					for (JsonElement item : page.getAsJsonArray("items")) {
						names.add(item.getAsJsonObject().get("name").getAsString());
					}
				}
				pageToken = page.has("nextPageToken") ? page.get("nextPageToken").getAsString() : null;
			} while (pageToken != null);
			return names;
		} catch (Exception e) {
			s_logger.error("Failed to list " + prefix + ": " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	private static String objectURL(String bucket, String path) {
		return GCSClientFactory.host() + STORAGE_API_PATH + encode(bucket) + "/o/" + encode(path);
	}

	/**
	 * Form encoding turns a space into '+', which a URL path would read literally, so it becomes
	 * %20; a real '+' was already %2B. '/' is encoded too, keeping the object name one path
	 * segment: "a b/c.log" becomes "a%20b%2Fc.log".
	 */
	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static HttpURLConnection request(String url, String method) throws Exception {
		Map<String, String> headers = new HashMap<>();
		// Each request reads the key file and does a full token exchange; no token is reused.
		headers.put("Authorization", "Bearer " + GCSClientFactory.generateGCSToken());
		return HTTPConnector.httpRequest(url, null, null, headers, method);
	}
}
