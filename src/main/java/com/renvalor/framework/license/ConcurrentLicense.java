package com.renvalor.framework.license;

import com.renvalor.util.StringUtil;
import com.websina.license.LicenseManager;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Concurrent licence: at most the licence's Concurrent_Users sessions are open at once. A session
 * frees its place when it is invalidated or has been idle past its timeout.
 */
public class ConcurrentLicense {

	public static final String CONCURRENT_USERS = "Concurrent_Users";

	private static final Map<String, HttpSession> s_sessions = new HashMap<>();

	public static synchronized boolean isSessionWithInLimit(HttpServletRequest request) {
		HttpSession session = request.getSession(true);
		long now = System.currentTimeMillis();
		s_sessions.values().removeIf(s -> isExpired(s, now));
		if (s_sessions.containsKey(session.getId())) {
			return true;
		}
		if (s_sessions.size() >= limit()) {
			return false;
		}
		s_sessions.put(session.getId(), session);
		return true;
	}

	private static boolean isExpired(HttpSession session, long now) {
		try {
			return session.getMaxInactiveInterval() > 0 && now - session.getLastAccessedTime() > session.getMaxInactiveInterval() * 1000L;
		} catch (IllegalStateException invalidated) {
			return true;
		}
	}

	private static int limit() {
		String users = LicenseManager.getInstance().getFeature(CONCURRENT_USERS);
		return StringUtil.isValid(users) ? Integer.parseInt(users.trim()) : 0;
	}
}
