package com.renvalor;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * Accounts, billing and trial tests: users made in MariaDB, mails read back from GreenMail's API, and a stand-in
 * served in the test's own JVM (e.g. a Stripe stand-in made to answer paid).
 */
public class AcctTestSupport {

	private static HttpServer standIn;
	private static String uploadDir;

	public static String email(String prefix) {
		return prefix + System.nanoTime() + "@acct.test";
	}

	public static String app(App app) {
		return CodecUtil.base64Encode(app.toString());
	}

	public static User newUser(String email, String password) {
		User user = new User();
		user.setEmail(email);
		user.setName("Test User");
		user.setEnterprise("Acme");
		user.setPassword(password == null ? null : CodecUtil.base64Encode(CodecUtil.md5Hex(password)));
		user.setUserType(UserType.BASIC);
		user.setFtUserType(UserType.BASIC);
		new UserDAO().insert(user);
		return new UserDAO().selectByEmail(email);
	}

	/** A POST request for the app, its session holding the user (when given). */
	public static MockHttpServletRequest request(App app, User user) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		MockHttpSession session = new MockHttpSession();
		if (user != null) {
			session.setAttribute("user", user);
		}
		request.setSession(session);
		request.setParameter("a", app(app));
		return request;
	}

	/** The mails GreenMail holds for the address, waiting up to 10 s for at least one. */
	public static JSONArray mails(String address) throws Exception {
		JSONArray mails = new JSONArray();
		for (int i = 0; i < 20 && mails.length() == 0; i++) {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8083/api/user/" + address + "/messages/").openConnection();
			if (connection.getResponseCode() == 200) {
				try (InputStream in = connection.getInputStream()) {
					mails = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
			if (mails.length() == 0) {
				Thread.sleep(500);
			}
		}
		return mails;
	}

	/**
	 * Serves the stand-in at its path prefix on a loopback port of this JVM, and points uploadDir at a copy of the
	 * settings in which the file names it instead of the shared stand-in on 8089; stopStandIn() undoes both.
	 */
	public static void serveStandIn(String prefix, HttpHandler handler, String file) throws Exception {
		standIn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		standIn.createContext(prefix, handler);
		standIn.start();
		uploadDir = System.getProperty("uploadDir");
		Path dir = Files.createTempDirectory("settings");
		for (File each : new File(uploadDir).listFiles(File::isFile)) {
			Files.copy(each.toPath(), dir.resolve(each.getName()));
		}
		Path settings = dir.resolve(file);
		Files.writeString(settings, Files.readString(settings).replace("http://127.0.0.1:8089" + prefix,
				"http://127.0.0.1:" + standIn.getAddress().getPort() + prefix));
		System.setProperty("uploadDir", dir.toString());
	}

	public static void stopStandIn() {
		if (standIn != null) {
			standIn.stop(0);
			standIn = null;
			System.setProperty("uploadDir", uploadDir);
		}
	}
}
