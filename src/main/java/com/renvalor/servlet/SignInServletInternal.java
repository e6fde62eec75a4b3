/*
 * Signs a user in by email and password, as the doProcess run by its parent's GET and POST
 * handlers. A stored password passes if CodecUtil's hash check accepts it, or if it equals the MD5
 * hex of the input, decoded first when it looks like Base64. Failing those, it passes if it equals
 * the input as plain text, and it is then rewritten in hashed form. On success loginInit puts the
 * user in the session and "true" is printed. When remember-me is requested, the same random cookie
 * id is set on the response and saved for the user.
 */
package com.renvalor.servlet;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignInServletInternal extends SignupServlet {

	private static final Logger s_logger = LogManager.getLogger(SignInServletInternal.class);
	public static final String EMAIL_NOT_FOUND = "Sorry! Your account doesn't exist", WRONG_PASSWORD = "Sorry! Your password is incorrect";
	public static final String SIGN_IN_URL = "./signin";
	public static final String COOKIE_NAME = "REMEMBER_ME";
	/**
	 * The value is 30 days in seconds: 60*60*24*30 = 2,592,000.
	 */
	public static final int COOKIE_MAX_AGE_SECONDS = 60 * 60 * 24 * 30;

	@Override
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException {

		try {
			// A session is created first so that changeSessionId, which needs an existing session,
			// has an id to replace.
			request.getSession(true);
			request.changeSessionId();
			String email = request.getParameter("emailId");
			String password = request.getParameter("password");
			boolean rememberMe = "true".equals(request.getParameter("rememberMe"));
			App app = App.getApp(request);
			// Validate email address & password
			isInputValid(email, password, app);
			// If user record doesn't exist it's invalid login.
			UserDAO userDao = new UserDAO();
			User userData = userDao.selectByEmail(email);
			// Invalid login
			if (userData == null) {
				throw new IllegalArgumentException(EMAIL_NOT_FOUND);
			}
			String encryptedPassword = userData.getPassword();
			// An account with no valid stored password cannot sign in with any input.
			if (!StringUtil.isValid(encryptedPassword)) {
				throw new IllegalArgumentException(WRONG_PASSWORD);
			}
			// A stored value written only in the Base64 alphabet is decoded before the MD5
			// comparison, while any other value is compared as it is.
			boolean isBase64 = isBase64(encryptedPassword);
			String decodePassword = encryptedPassword;
			if (isBase64)
				decodePassword = CodecUtil.base64Decode(encryptedPassword);
			// making the md5 for input password
			String inputPasswordMD5 = CodecUtil.md5Hex(password);
			// Either the hash check or the MD5 match is enough to sign the user in.
			if (CodecUtil.matchesPasswordHash(password, encryptedPassword) || inputPasswordMD5.equals(decodePassword)) {
				loginInit(userData, request);
				response.setContentType("text/plain");
				response.getWriter().print(Boolean.TRUE);
			} else if (password.equals(encryptedPassword)) {
				// Stored password is plain text - replace it with the hashed form
				userDao.updatePasswordByUserId(CodecUtil.passwordHash(encryptedPassword), userData.getUserId());

				// Success - set it in the session
				loginInit(userData, request);
				response.setContentType("text/plain");
				response.getWriter().print(Boolean.TRUE);
			} else {
				// This is reached when no stored form matches, so the remember-me step below never
				// runs for a failed sign-in.
				throw new IllegalArgumentException(WRONG_PASSWORD);
			}
			// Every failure throws before this point, so this runs only after a successful
			// sign-in. The same UUID goes to the browser cookie and to the user's record.
			if (rememberMe) {
				// Generate cookie id
				String cookieId = UUID.randomUUID().toString();
				addCookie(response, COOKIE_NAME, cookieId, COOKIE_MAX_AGE_SECONDS);
				userDao.updateCookieId(userData.getUserId(), cookieId);
			}
		} catch (IllegalArgumentException ie) {
			// Validation and credential failures print their message without logging. Other
			// exceptions are logged and answered with the generic error.
			response.getWriter().print(ie.getMessage());
		} catch (Exception e) {
			s_logger.error("Failed to authenticate the user: " + ExceptionUtil.getDetails(e));
			response.setContentType("text/plain");
			response.getWriter().print(SignupServletInternal.GENERIC_ERROR);
		}
	}

	/**
	 * Both missing-field messages are collected before throwing. An empty email and empty password
	 * give "Please enter email address, Please enter password", and the method returns true only
	 * when neither check fails.
	 */
	public static boolean isInputValid(String emailId, String password, App app) {
		StringBuilder builder = new StringBuilder();
		if (!StringUtil.isValid(emailId)) {
			builder.append("Please enter email address");
		}
		if (!StringUtil.isValid(password)) {
			builder.append(builder.length() > 0 ? ", Please enter password" : "Please enter password");
		}
		String errText = builder.toString();
		if (StringUtil.isValid(errText)) {
			throw new IllegalArgumentException(errText);
		}
		return true;
	}

	public static boolean isBase64(String text) {
		// The pattern accepts only whole 4-character groups with optional '=' padding at the end.
		// So "abcd" and "ab==" match but "abc" does not.
		String regxPattern = "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)?$";
		Pattern pattern = Pattern.compile(regxPattern);
		Matcher matcher = pattern.matcher(text);
		return matcher.matches();

	}

	public static void addCookie(HttpServletResponse response, String name, String value, int age) {
		Cookie cookie = new Cookie(name, value);
		// The path "/" sends the cookie for every path of the site, and age is in seconds.
		cookie.setPath("/");
		cookie.setMaxAge(age);
		response.addCookie(cookie);
	}

	/**
	 * Returns the value of the first cookie whose name matches exactly, or null when the request
	 * has no cookies or none match.
	 */
	public static String getCookieValue(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (name.equals(cookie.getName()))
					return cookie.getValue();
			}
		}
		return null;
	}

}
