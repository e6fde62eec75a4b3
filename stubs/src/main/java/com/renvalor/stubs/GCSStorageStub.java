/*
 * Maps each call to a file under root/bucket/name and keeps issued tokens and open upload sessions
 * only in memory; its responses carry far fewer fields than Google Cloud Storage returns.
 */
package com.renvalor.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for Google Cloud Storage and its OAuth2 token endpoint (util.GCSClientFactory,
 * GCSReader, GCSWriter). Objects are files under root/&lt;bucket&gt;/&lt;object name&gt;. Paths
 * below the registered prefix:
 * POST token (JWT-bearer grant; hands out an access token);
 * POST upload/storage/v1/b/{bucket}/o?uploadType=resumable opens a session (Location header),
 * PUT or POST to that session URL stores the body;
 * GET storage/v1/b/{bucket}/o?prefix=&amp;delimiter= lists; GET .../o/{object} gives metadata,
 * with alt=media the content; DELETE .../o/{object} deletes.
 * Every call but the token and the session upload needs an issued bearer token.
 */
public class GCSStorageStub implements HttpHandler {

	private static final String UPLOAD_PATH = "/upload/storage/v1/b/";
	private static final String STORAGE_PATH = "/storage/v1/b/";

	private final File root;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, String[]> sessions = new ConcurrentHashMap<>();

	public GCSStorageStub(File root) {
		this.root = root;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath().substring(exchange.getHttpContext().getPath().length());
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String method = exchange.getRequestMethod();
			if (path.equals("/token")) {
				token(exchange);
			} else if (path.startsWith(UPLOAD_PATH) && query.containsKey("upload_id")) {
				store(exchange, sessions.remove(query.get("upload_id")));
			} else if (!isAuthorized(exchange)) {
				send(exchange, 401, error("Invalid Credentials"));
			} else if (path.startsWith(UPLOAD_PATH) && method.equals("POST")) {
				openSession(exchange, path.substring(UPLOAD_PATH.length(), path.length() - "/o".length()));
			} else if (path.startsWith(STORAGE_PATH) && path.endsWith("/o") && method.equals("GET")) {
				list(exchange, path.substring(STORAGE_PATH.length(), path.length() - "/o".length()), query);
			} else if (path.startsWith(STORAGE_PATH) && path.contains("/o/")) {
				String bucket = path.substring(STORAGE_PATH.length(), path.indexOf("/o/"));
				object(exchange, bucket, decode(path.substring(path.indexOf("/o/") + 3)), "media".equals(query.get("alt")));
			} else {
				send(exchange, 404, error("Not Found"));
			}
		} finally {
			exchange.close();
		}
	}

	private void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String assertion = form.get("assertion");
		// Any three-part assertion earns a token here, with no JWT signature check as Google's
		// token endpoint makes, and tokens stay valid for the life of the stub whatever expires_in
		// says.
		if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) || assertion == null
				|| assertion.split("\\.").length != 3) {
			send(exchange, 400, error("invalid_grant"));
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		JsonObject body = new JsonObject();
		body.addProperty("access_token", token);
		body.addProperty("token_type", "Bearer");
		body.addProperty("expires_in", 3600);
		send(exchange, 200, body);
	}

	private void openSession(HttpExchange exchange, String bucket) throws IOException {
		String name = JsonParser.parseString(
				new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("name").getAsString();
		String id = UUID.randomUUID().toString();
		sessions.put(id, new String[] { bucket, name });
		exchange.getResponseHeaders().add("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
				+ exchange.getHttpContext().getPath() + UPLOAD_PATH + bucket + "/o?uploadType=resumable&upload_id=" + id);
		exchange.sendResponseHeaders(200, -1);
	}

	private void store(HttpExchange exchange, String[] session) throws IOException {
		if (session == null) {
			send(exchange, 404, error("No such upload session"));
			return;
		}
		File file = file(session[0], session[1]);
		file.getParentFile().mkdirs();
		try (InputStream is = exchange.getRequestBody()) {
			// The whole body is stored from one request and the session is then gone, whereas real
			// resumable uploads also take Content-Range chunks, answered with 308 until the upload
			// is complete.
			Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		send(exchange, 200, metadata(session[0], session[1], file));
	}

	private void list(HttpExchange exchange, String bucket, Map<String, String> query) throws IOException {
		String prefix = query.getOrDefault("prefix", "");
		String delimiter = query.get("delimiter");
		Set<String> names = new TreeSet<>();
		Set<String> prefixes = new TreeSet<>();
		Path bucketDir = new File(root, bucket).toPath();
		if (Files.isDirectory(bucketDir)) {
			try (Stream<Path> files = Files.walk(bucketDir)) {
				files.filter(Files::isRegularFile).map(p -> bucketDir.relativize(p).toString().replace(File.separatorChar, '/'))
						.filter(name -> name.startsWith(prefix)).forEach(name -> {
							int end = delimiter == null ? -1 : name.indexOf(delimiter, prefix.length());
							if (end == -1) {
								names.add(name);
							} else {
								prefixes.add(name.substring(0, end + delimiter.length()));
							}
						});
			}
		}
		JsonObject body = new JsonObject();
		body.addProperty("kind", "storage#objects");
		JsonArray items = new JsonArray();
		names.forEach(name -> items.add(metadata(bucket, name, file(bucket, name))));
		body.add("items", items);
		JsonArray folders = new JsonArray();
		prefixes.forEach(folders::add);
		body.add("prefixes", folders);
		// All matches come back in one reply with no nextPageToken, where Google Cloud Storage
		// pages long listings.
		send(exchange, 200, body);
	}

	private void object(HttpExchange exchange, String bucket, String name, boolean media) throws IOException {
		File file = file(bucket, name);
		if (!file.isFile()) {
			send(exchange, 404, error("No such object: " + bucket + "/" + name));
		} else if (exchange.getRequestMethod().equals("DELETE")) {
			file.delete();
			exchange.sendResponseHeaders(204, -1);
		} else if (media) {
			exchange.sendResponseHeaders(200, file.length());
			Files.copy(file.toPath(), exchange.getResponseBody());
		} else {
			send(exchange, 200, metadata(bucket, name, file));
		}
	}

	private boolean isAuthorized(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		return authorization != null && authorization.startsWith("Bearer ") && tokens.contains(authorization.substring(7));
	}

	private File file(String bucket, String name) {
		return new File(new File(root, bucket), name);
	}

	private static JsonObject metadata(String bucket, String name, File file) {
		JsonObject object = new JsonObject();
		object.addProperty("kind", "storage#object");
		object.addProperty("bucket", bucket);
		object.addProperty("name", name);
		// Only kind, bucket, name and size are given, while Google Cloud Storage metadata also
		// carries fields such as generation and contentType.
		object.addProperty("size", String.valueOf(file.length()));
		return object;
	}

	private static JsonObject error(String message) {
		JsonObject error = new JsonObject();
		error.addProperty("message", message);
		JsonObject body = new JsonObject();
		body.add("error", error);
		return body;
	}

	private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static Map<String, String> query(String text) {
		Map<String, String> values = new HashMap<>();
		if (text != null) {
			for (String pair : text.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					values.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
				}
			}
		}
		return values;
	}

	private static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}
}
