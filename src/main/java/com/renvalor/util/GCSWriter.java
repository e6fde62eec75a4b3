/*
 * Writes files to Google Cloud Storage buckets through its JSON upload API, and copies stored
 * objects into a dated local archive directory. Each upload first posts the object name to open a
 * resumable session, using a bearer token from GCSClientFactory. It then sends the content as a
 * multipart request to the session URL returned in the location header; the File and InputStream
 * paths follow the same two steps. Failures are logged and turned into false, null or status 0
 * rather than thrown. Archiving reads the object through GCSReader and streams it to disk in 1 KB
 * chunks.
 */
package com.renvalor.util;

import com.renvalor.framework.connector.HTTPConnector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCSWriter implements StorageWriter
{
	private static final Logger s_logger = LogManager.getLogger(GCSWriter.class);
	/**
	 * The bucket name is appended directly after the trailing "/b/", followed by
	 * "/o?uploadType=resumable".
	 */
	private static final String STORAGE_UPLOAD_API_PREFIX = "https://storage.googleapis.com/upload/storage/v1/b/";
	public static final String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";
	@Override
	public File archiveS3File(final String filePath, final String bucket)
	{
		try
		{
			s_logger.info("archiveS3File API invoked");
			s_logger.info("File Path - " + filePath);
			s_logger.info("Bucket - " + bucket);
			final Calendar cal = Calendar.getInstance();
			// Calendar.MONTH is zero-based, hence the +1; no value is zero-padded, so a
			// single-digit month or day appears as one digit in the directory name.
			final String subDirectory = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-"
					+ cal.get(Calendar.DATE);

			final String archiveDir = FileUtil.getArchivedDir() + File.separatorChar + subDirectory + File.separatorChar;
			s_logger.info("archiveDir - " + archiveDir);
			// The dated directory is created before the output file is opened inside it.
			FileUtil.createDirectory(archiveDir);

			final String archivedFilePath = archiveDir + StringParserUtil.ploughFromLast(filePath, "/", 1);
			s_logger.info("archivedFilePath - " + archivedFilePath);
			final File archivedFile = new File(archivedFilePath);
			final StorageReader reader = new GCSReader();
			// The try-with-resources closes the GCS input stream once copying ends or fails.
			try (InputStream is = reader.getStorageInputStream(bucket, filePath);)
			{
				final FileOutputStream fos = new FileOutputStream(archivedFile);
				final byte[] read_buf = new byte[1024];
				int read_len = 0;
				// The loop ends when read returns -1 at end of stream; each pass writes only the
				// read_len bytes actually filled.
				while ((read_len = is.read(read_buf)) > 0)
					fos.write(read_buf, 0, read_len);
				fos.close();
			}
			return archivedFile;
		}
		catch (final Exception e)
		{
			s_logger.error("Failed to move the file to archived folder from GCS bucket - " + ExceptionUtil.getDetails(e));
			// A null result is how callers learn that archiving failed.
			return null;
		}
	}

	/**
	 * Two steps: open a resumable session, then send the file to the session URL. HTTP 200 or 201
	 * from the second step counts as success.
	 */
	@Override
	public boolean upload(final String bucket, final String storageFilePath, final File file)
	{
		try
		{
			s_logger.info("upload API invoked");
			final String token = GCSClientFactory.generateGCSToken();
			final String sessionURL = initiateResumableUpload(bucket, storageFilePath, token);
			s_logger.info("Session URL - " + sessionURL);
			// Without a session URL, no content is sent and the upload reports false.
			if (!StringUtil.isValid(sessionURL))
				return Boolean.FALSE;
			final int statusCode = uploadFile(sessionURL, file, token);
			s_logger.info("Upload status - " + statusCode);
			// Any other status, including the 0 that uploadFile returns after an exception, falls
			// through to false.
			if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED)
				return Boolean.TRUE;
			s_logger.info("Retrying the upload");
		}
		catch (final Exception e)
		{
			s_logger.error("Failed to upload file in GCS - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	private String initiateResumableUpload(final String bucket, final String filePath, final String token)
	{
		String sessionUri = null;
		try
		{
			s_logger.info("Initiating the uploads");
			final String initialAPIURL = bucket + "/o?uploadType=resumable";
			// The host part of the prefix that matches GCSClientFactory.GCS_HOST is replaced by
			// GCSClientFactory.host(), so the endpoint host comes from that factory.
			final String initialEndpoint = STORAGE_UPLOAD_API_PREFIX.replace(GCSClientFactory.GCS_HOST, GCSClientFactory.host()) + initialAPIURL;
			s_logger.info("Endpoint URL - " + initialEndpoint);
			// Escape the object name so it cannot break out of the JSON string
			final String escapedPath = filePath == null ? null
					: filePath.replace("\\", "\\\\").replace("\"", "\\\"");
			// The body is a JSON object holding only the name. escapedPath doubles backslashes
			// before escaping quotes, so the added backslashes are not doubled again; a name a"b\c
			// becomes a\"b\\c.
			final String requestBody = "{\"name\": \"" + escapedPath + "\"}";
			s_logger.info("Request - " + requestBody);
			final Map<String, String> headers = new HashMap<>();
			// Content-Length is the byte length of the JSON body.
			headers.put("Content-Length",
					String.format(Locale.ENGLISH, "%d", requestBody.getBytes().length));
			headers.put("Authorization", "Bearer " + token);
			headers.put("Content-Type", "application/json; charset=UTF-8");
			final HttpURLConnection response = HTTPConnector.httpRequest(initialEndpoint, requestBody, null, headers,
					"POST");
			final int status = response.getResponseCode();
			s_logger.info("Response status - " + status);
			// 200, 201 and 202 are all accepted, and the session URI is read from the location
			// header; any other status leaves sessionUri null for the caller's validity check.
			if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_ACCEPTED
					|| status == HttpURLConnection.HTTP_CREATED)
				sessionUri = response.getHeaderField("location");
		}
		catch (final Exception e)
		{
			s_logger.error("Failed to initiate upload - " + ExceptionUtil.getDetails(e));
		}
		return sessionUri;
	}

	private int uploadFile(final String url, final File file, final String token)
	{
		try
		{
			s_logger.info("UploadFile API invoked");
			s_logger.info("URL - " + url);
			// The boundary is built from the current time in milliseconds. The same string goes
			// into the Content-Type header and to uploadMultipartRequest, so the parts and the
			// header agree.
			final String boundary = "===" + System.currentTimeMillis() + "===";
			final Map<String, String> headers = new HashMap<>();
			// Content-Length is the size of the file on disk.
			headers.put("Content-Length",
					String.format(Locale.ENGLISH, "%d", file.length()));
			headers.put("Authorization", "Bearer " + token);
			headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
			final FileInputStream inputStream = new FileInputStream(file);
			final int statusCode = HTTPConnector.uploadMultipartRequest(url, boundary, file.getName(), inputStream,
					headers);
			s_logger.info("Response status - " + statusCode);
			// The raw HTTP status is returned; upload decides which codes count as success.
			return statusCode;
		}
		catch (final Exception e)
		{
			s_logger.error("Failed to upload file - " + ExceptionUtil.getDetails(e));
		}
		return 0;
	}

	/**
	 * Resumes an interrupted session by first asking the server how much it holds, then sending a
	 * PUT that starts just past that point. It returns false for any non-5XX status, because the
	 * thrown IOException lands in the catch.
	 */
	private boolean retryUpload(final String sessionURL, final int statusCode, final File file, final String token)
	{
		try
		{
			// Only 5XX responses are retried
			if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == HttpURLConnection.HTTP_BAD_GATEWAY
					|| statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT || statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR
					|| statusCode == HttpURLConnection.HTTP_NOT_IMPLEMENTED)
			{
				final Map<String, String> headers = new HashMap<>();
				headers.put("Content-Length",
						String.format(Locale.ENGLISH, "%d", file.length()));
				headers.put("Authorization", "Bearer " + token);
				headers.put("Content-Range", "bytes */*");
				HttpURLConnection retryResponse = HTTPConnector.httpRequest(sessionURL, null, null, headers,
						"PUT");
				final String range = retryResponse.getHeaderField("Range");
				final int startBytes = Integer.valueOf(range.split("-")[1]);
				headers.clear();
				headers.put("Content-Length",
						String.format(Locale.ENGLISH, "%d", file.length()));
				headers.put("Authorization", "Bearer " + token);
				headers.put("Content-Range", "bytes " + (startBytes + 1) + "-*/*");
				retryResponse = HTTPConnector.httpRequest(sessionURL, null, null, headers,
						"PUT");
				final int responseCode = retryResponse.getResponseCode();
				// Any response other than 200 triggers another round with the same statusCode, so
				// the 5XX check passes again each time.
				if (responseCode != HttpURLConnection.HTTP_OK)
					retryUpload(sessionURL, statusCode, file, token);
			}
			else
				throw new IOException("Server returned non-OK status: " + statusCode);
			return Boolean.TRUE;
		}
		catch (final Exception e)
		{
			s_logger.error("Failed to retry the upload file in GCS - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	@Override
	public boolean upload(final String bucket, final String filePath, final InputStream is)
	{
		try
		{
			final String token = GCSClientFactory.generateGCSToken();
			// The token obtained here opens the session; uploadFile below fetches its own token
			// for the content request.
			final String sessionURL = initiateResumableUpload(bucket, filePath, token);
			s_logger.info("Session URL - " + sessionURL);
			if (!StringUtil.isValid(sessionURL))
				return Boolean.FALSE;
			// Only the extracted file name goes into the multipart part, while the full filePath
			// was used as the object name when the session was opened.
			final String fileName = FileUtil.extractFileName(filePath);
			final int statusCode = uploadFile(sessionURL, fileName, is);
			// As in the File variant, only 200 or 201 counts as success.
			if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED)
				return Boolean.TRUE;
		}
		catch (final Exception e)
		{
			s_logger.error("Failed to upload file in GCS - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Mirrors the File variant but reads from a caller-supplied stream and generates a fresh token
	 * instead of receiving one.
	 */
	private int uploadFile(final String url, final String fileName, final InputStream is)
	{
		try
		{
			final String boundary = "===" + System.currentTimeMillis() + "===";
			final String token = GCSClientFactory.generateGCSToken();
			final Map<String, String> headers = new HashMap<>();
			// Content-Length is taken from is.available() rather than from a known file size.
			headers.put("Content-Length", String.format(Locale.ENGLISH, "%d", is.available()));
			headers.put("Authorization", "Bearer " + token);
			headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
			final int statusCode = HTTPConnector.uploadMultipartRequest(url, boundary, fileName, is,
					headers);
			return statusCode;
		}
		catch (final Exception e)
		{
			s_logger.error("Failed to upload file - " + ExceptionUtil.getDetails(e));
		}
		return 0;
	}

	/**
	 * Same resume sequence as the File overload, with Content-Length taken from is.available() on
	 * each request.
	 */
	private boolean retryUpload(final String sessionURL, final int statusCode, final InputStream is, final String token)
	{
		try
		{
			// Only 5XX responses are retried
			if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == HttpURLConnection.HTTP_BAD_GATEWAY
					|| statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT || statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR
					|| statusCode == HttpURLConnection.HTTP_NOT_IMPLEMENTED)
			{
				final Map<String, String> headers = new HashMap<>();
				headers.put("Content-Length", String.format(Locale.ENGLISH, "%d", is.available()));
				headers.put("Authorization", "Bearer " + token);
				headers.put("Content-Range", "bytes */*");
				HttpURLConnection retryResponse = HTTPConnector.httpRequest(sessionURL, null, null, headers,
						"PUT");
				final String range = retryResponse.getHeaderField("Range");
				final int startBytes = Integer.valueOf(range.split("-")[1]);
				headers.clear();
				headers.put("Content-Length", String.format(Locale.ENGLISH, "%d", is.available()));
				headers.put("Authorization", "Bearer " + token);
				headers.put("Content-Range", "bytes " + (startBytes + 1) + "-*/*");
				retryResponse = HTTPConnector.httpRequest(sessionURL, null, null, headers,
						"PUT");
				final int responseCode = retryResponse.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK)
					retryUpload(sessionURL, statusCode, is, token);
			}
			else
				throw new IOException("Server returned non-OK status: " + statusCode);
			return Boolean.TRUE;
		}
		catch (final Exception e)
		{
			s_logger.error("Failed to retry the upload file in GCS - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	@Override
	public boolean upload(String bucket, String storageFilePath, InputStream is, String contentType)
	{
		return false;
	}

}
