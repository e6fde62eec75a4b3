package com.renvalor;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * Accounts, billing and trial tests: users made in MariaDB, mails read back from GreenMail's API, and the paid
 * switch of the Stripe stand-in (StubServer on 127.0.0.1:8089).
 */
public class AcctTestSupport {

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

	/** Makes the Stripe stand-in answer paid (true) or unpaid (false). */
	public static void stripePaid(boolean paid) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8089/stripe/test/paid").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(String.valueOf(paid).getBytes(StandardCharsets.UTF_8));
		}
		if (connection.getResponseCode() != 200) {
			throw new IllegalStateException("Stripe stand-in did not answer");
		}
	}
}
