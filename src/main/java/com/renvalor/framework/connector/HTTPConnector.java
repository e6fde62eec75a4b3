/*
 * Sends HTTP requests through HttpURLConnection and returns the response body, the status code, a
 * response stream or the open connection. Each request method opens a new connection, sets the
 * method and headers, writes an optional body, and then reads or returns the response. The calls
 * share no state apart from the constants. Most request methods print the endpoint, the payload
 * and the elapsed time to standard output, and print then rethrow any exception unchanged.
 * readFileContents loads a text file into a string, which main posts as a sample request.
 */
package com.renvalor.framework.connector;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * Only static methods, so callers use the class without creating an instance.
 */
public class HTTPConnector {

	/**
	 * Method and header names that callers can pass in; deleteRequest uses DELETE_METHOD as its
	 * request method.
	 */
	public static final String POST_METHOD = "POST";
	public static final String PUT_METHOD = "PUT";
	public static final String GET_METHOD = "GET";
	public static final String DELETE_METHOD = "DELETE";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String CONTENT_ENCODING = "Content-Encoding";
	private static final String LINE_FEED = "\r\n";

	/**
	 * 
	 * To send file as a bytes.
	 * 
	 * @param endPoint
	 * @param filePath
	 * @return
	 * @throws Exception
	 */
	public static String postBinRequest(String endPoint, String filePath) throws Exception {

		// Taken before any work so that the finally block can print the elapsed milliseconds,
		// whether the call succeeds or throws.
		long startTime = System.currentTimeMillis();
		try {

			System.out.println("End Point: " + endPoint);
			URL url = new URL(endPoint);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text");
			// The file bytes are sent unchanged; the code itself compresses nothing and only
			// declares these header values.
			connection.setRequestProperty("Content-Encoding", "zip");

			// The file is copied one byte at a time. Closing the output stream at the end of this
			// block finishes the request body before the response is read.
			try (InputStream is = new FileInputStream(filePath); OutputStream os = connection.getOutputStream();) {
				int byteRead;
				while ((byteRead = is.read()) != -1) {
					os.write(byteRead);
				}

			}

			// getResponseCode sends the request if it has not gone yet, then blocks until the
			// status line arrives.
			int respCode = connection.getResponseCode();
			// Only 200 and 202 count as success; any other code, 201 included, becomes an
			// IllegalStateException that carries the server's message.
			if (respCode != HttpURLConnection.HTTP_OK && respCode != HttpURLConnection.HTTP_ACCEPTED) {
				throw new IllegalStateException(
						"Server responded with status code: " + respCode + ", message: " + connection.getResponseMessage());
			}

			// The body is read in chunks of up to 4096 bytes, and each chunk is decoded on its own
			// with the platform default charset.
			StringBuilder sb = new StringBuilder();
			byte[] buff = new byte[4096];
			int n = 0;
			try (InputStream is = connection.getInputStream()) {
				while ((n = is.read(buff)) != -1) {
					sb.append(new String(buff, 0, n));
				}

			}

			System.out.println("Staus Code: " + respCode + ", Response Payload: " + sb.toString());
			return sb.toString();

		} catch (Exception e) {
			System.out.println("HTTPConnector :: postRequest() :: Failed to shoot request to " + endPoint + ", contents: " + filePath
					+ ", because of: " + e);
			e.printStackTrace();
			throw e;
		} finally {

			System.out.println( endPoint + " Elapsed Time: " + (System.currentTimeMillis() - startTime));

		}

	}

	/**
	 * Same as the four-argument form with no extra headers.
	 */
	public static String postRequest(String endPoint, String request, String contentType) throws Exception {

		return postRequest(endPoint, request, contentType, null);
	}

	public static String postRequest(String endPoint, String request, String contentType, Map<String, String> httpHeaders) throws Exception {

		long startTime = System.currentTimeMillis();
		try {

			System.out.println("End Point: " + endPoint + ", Content Type:" + contentType);
			URL url = new URL(endPoint);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			// With a null contentType no Content-Type header is set.
			if (contentType != null) {
				connection.setRequestProperty("Content-Type", contentType);
			}
			// Map headers are set after Content-Type, and setRequestProperty replaces an existing
			// value. A "Content-Type" key in the map therefore overrides contentType.
			if (httpHeaders != null) {
				for (String headers : httpHeaders.keySet()) {
					connection.setRequestProperty(headers, httpHeaders.get(headers));
				}

			}
			// A null request writes no body; the POST then goes out empty when getResponseCode is
			// called.
			if (request != null) {
				try (OutputStream os = connection.getOutputStream()) {
					// getBytes with no argument encodes the text in the platform default charset.
					byte[] lBytes = request.getBytes();
					os.write(lBytes);
				}
			}

			int respCode = connection.getResponseCode();
			// 200, 201 and 202 count as success; for example, a 204 throws IllegalStateException
			// before any body is read.
			if (respCode != HttpURLConnection.HTTP_OK && respCode != HttpURLConnection.HTTP_ACCEPTED && respCode != HttpURLConnection.HTTP_CREATED) {
				throw new IllegalStateException(
						"Server responded with status code: " + respCode + ", message: " + connection.getResponseMessage());
			}

			StringBuilder sb = new StringBuilder();
			byte[] buff = new byte[4096];
			int n = 0;
			try (InputStream is = connection.getInputStream()) {
				while ((n = is.read(buff)) != -1) {
					sb.append(new String(buff, 0, n));
				}

			}

			System.out.println("Staus Code: " + respCode + ", Response Payload: " + sb.toString());
			return sb.toString();

		} catch (Exception e) {
			System.out.println(
					"HTTPConnector :: postRequest() :: Failed to shoot request to " + endPoint + ", contents: " + request + ", because of: " + e);
			e.printStackTrace();
			throw e;
		} finally {

			System.out.println(endPoint + " Elapsed Time: " + (System.currentTimeMillis() - startTime));

		}

	}

	/**
	 * Returns the raw status code without checking it. fileName appears only in the failure
	 * message.
	 */
	public static int uploadMultipartRequest(String url, String boundary, String fileName,InputStream inputStream, Map<String, String> httpHeaders)
			throws Exception {	
		try {
			URL u = new URL(url);
			HttpURLConnection httpConn = (HttpURLConnection)u.openConnection();
			httpConn.setUseCaches(false);
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			// The boundary goes into the header only; the stream bytes are written as given, so
			// the caller must supply a body already framed with this boundary.
			httpConn.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary);
			httpConn.setRequestProperty("User-Agent", "CodeJava Agent");
			// writes
			OutputStream outputStream = httpConn.getOutputStream();
			// Nothing is printed through this writer. Closing it also closes outputStream, which
			// ends the request body.
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream), true);
			writer.flush();
			byte[] buffer = new byte[4096];
			int bytesRead = -1;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);				
			}
			outputStream.flush();
			// The caller's inputStream is closed here on success; if reading fails it is left
			// open.
			inputStream.close();
			writer.flush(); 

			writer.close();
			
			// Sends the request and waits for the status line; the response body is not read.
			int statusCode = httpConn.getResponseCode();
			return statusCode;
		} catch (Exception e) {
			System.out.println(
					"Failed to upload multipart file - " + fileName +  ", due to - " + e.getMessage());
			e.printStackTrace();
			throw e;
		} 
	}

	/**
	 * Returns the connection once the response status is known, so the caller reads the body and
	 * closes the stream. No status code is treated as a failure here.
	 */
	public static HttpURLConnection httpRequest(String endPoint, String request, String contentType, Map<String, String> httpHeaders, String methodType) throws Exception {

		long startTime = System.currentTimeMillis();
		try {

			System.out.println("End Point: " + endPoint + ", Content Type:" + contentType);
			URL url = new URL(endPoint);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(methodType);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			if (contentType != null) {
				connection.setRequestProperty("Content-Type", contentType);
			}
			if (httpHeaders != null) {
				for (String headers : httpHeaders.keySet()) {
					connection.setRequestProperty(headers, httpHeaders.get(headers));
				}
			}
			if (request != null) {
				try (OutputStream os = connection.getOutputStream()) {
					byte[] lBytes = request.getBytes();
					os.write(lBytes);
				}
			}

			// Calling getResponseCode here is what actually sends the request before the
			// connection is returned.
			System.out.println("Staus Code: " + connection.getResponseCode() + ", Response Message: " + connection.getResponseMessage());
			return connection;

		} catch (Exception e) {
			System.out.println( "HTTPConnector :: postMultipartRequest() :: Failed to shoot request to " + endPoint
					+ ", contents: " + request + ", because of: " + e);
			e.printStackTrace();
			throw e;
		} finally {
			System.out.println(endPoint + " Elapsed Time: " + (System.currentTimeMillis() - startTime));
		}
	}

	public static String putRequest(String endPoint, String request) {

		return null;
	}

	/**
	 * request appears only in the failure message; no body is written for this GET.
	 */
	public static String getRequest(String endPoint, String request, String contentType, Map<String, String> httpHeaders) throws Exception {

		long startTime = System.currentTimeMillis();
		try {

			System.out.println("End Point: " + endPoint + ", Content Type:" + contentType);
			URL url = new URL(endPoint);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoOutput(true);
			if (contentType != null) {
				connection.setRequestProperty("Content-Type", contentType);
			}
			if (httpHeaders != null) {
				for (String headers : httpHeaders.keySet()) {
					connection.setRequestProperty(headers, httpHeaders.get(headers));
				}

			}

			StringBuilder sb = new StringBuilder();
			byte[] buff = new byte[4096];
			int n = 0;
			// HttpURLConnection.getInputStream throws an IOException for error statuses such as
			// 404. That exception reaches the catch block and is rethrown.
			try (InputStream is = connection.getInputStream()) {
				while ((n = is.read(buff)) != -1) {
					sb.append(new String(buff, 0, n));
				}

			}

			System.out.println("Staus Code: " + "Response Payload: " + sb.toString());
			return sb.toString();

		} catch (Exception e) {
			System.out.println(
					"HTTPConnector :: getRequest() :: Failed to shoot request to " + endPoint + ", contents: " + request + ", because of: " + e);
			e.printStackTrace();
			throw e;
		} finally {

			System.out.println(endPoint + " Elapsed Time: " + (System.currentTimeMillis() - startTime));

		}

	}

	/**
	 * The caller owns the returned stream and must close it. The finally block runs before the
	 * caller reads, so the printed time covers only the wait for the response headers.
	 */
	public static InputStream getRequest(String endPoint,String contentType, Map<String, String> httpHeaders) throws Exception {

		long startTime = System.currentTimeMillis();
		try {

			System.out.println("End Point: " + endPoint + ", Content Type:" + contentType);
			URL url = new URL(endPoint);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoOutput(true);
			if (contentType != null) {
				connection.setRequestProperty("Content-Type", contentType);
			}
			if (httpHeaders != null) {
				for (String headers : httpHeaders.keySet()) {
					connection.setRequestProperty(headers, httpHeaders.get(headers));
				}

			}

			System.out.println("Response Code: " + connection.getResponseCode());
			System.out.println("Response Message: " + connection.getResponseMessage());

			// Throws the same IOException as the body-reading form if the server answered with an
			// error status.
			return connection.getInputStream();
				
		} catch (Exception e) {
			System.out.println(
					"HTTPConnector :: getRequest() :: Failed to shoot request to " + endPoint + ", because of: " + e);
			e.printStackTrace();
			throw e;
		} finally {

			System.out.println(endPoint + " Elapsed Time: " + (System.currentTimeMillis() - startTime));

		}

	}

	/**
	 * Works like the four-argument getRequest but sends DELETE and returns the response body
	 * decoded chunk by chunk.
	 */
	public static String deleteRequest(String endPoint, String request, String contentType, Map<String, String> httpHeaders) throws Exception {

		long startTime = System.currentTimeMillis();
		try {

			System.out.println("End Point: " + endPoint + ", Content Type:" + contentType);
			URL url = new URL(endPoint);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(DELETE_METHOD);
			connection.setDoOutput(true);
			if (contentType != null) {
				connection.setRequestProperty("Content-Type", contentType);
			}
			if (httpHeaders != null) {
				for (String headers : httpHeaders.keySet()) {
					connection.setRequestProperty(headers, httpHeaders.get(headers));
				}

			}

			StringBuilder sb = new StringBuilder();
			byte[] buff = new byte[4096];
			int n = 0;
			try (InputStream is = connection.getInputStream()) {
				while ((n = is.read(buff)) != -1) {
					sb.append(new String(buff, 0, n));
				}

			}

			System.out.println("Staus Code: " + "Response Payload: " + sb.toString());
			return sb.toString();

		} catch (Exception e) {
			System.out.println(
					"HTTPConnector :: getRequest() :: Failed to shoot request to " + endPoint + ", contents: " + request + ", because of: " + e);
			e.printStackTrace();
			throw e;
		} finally {

			System.out.println(endPoint + " Elapsed Time: " + (System.currentTimeMillis() - startTime));

		}

	}

	public static String readFileContents(String filePath) throws Exception {

		StringBuilder content = new StringBuilder();
		// Decodes the whole file as UTF-8. A byte sequence that is not valid UTF-8 makes
		// readAllLines throw.
		List<String> lines = Files.readAllLines(Paths.get(filePath), StandardCharsets.UTF_8);
		for (String string : lines) {
			// Each line, the last included, gets "\n", so line endings become LF. For example,
			// "a\r\nb" becomes "a\nb\n", and an empty file becomes "".
			content.append(string).append("\n");
		}
		return content.toString();
	}

	/**
	 * Sample run that reads a local text file and posts it with Content-Type "text" to the
	 * endpoint below.
	 */
	public static void main(String[] args) throws Exception {

		String endPoint = "http://api.analyzer.example/analyzeGC?apiKey=YOUR_API_KEY";
		
		String GCContent = readFileContents("C:\\workspace\\tier1app-svn\\trunk\\tier1app\\test\\data\\g1\\g1-comma.txt");
		String contentType = "text";
		postRequest(endPoint, GCContent, contentType);

	}

}
