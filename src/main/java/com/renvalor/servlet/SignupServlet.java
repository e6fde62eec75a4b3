/*
 * Base class whose subclasses supply doProcess, which GET and POST both call, logging anything
 * that escapes. loginInit is the shared last step of a successful sign-in. It prepares the user
 * for the app named by the request, rotates the session id and stores the user under USER. For
 * GC_EASY, preparation attaches the user's GC threshold, creating and saving a default one when
 * none is found. The FAST_THREAD and HEAP_HERO paths return the user as given. A static helper
 * also capitalizes names.
 */
package com.renvalor.servlet;

import com.renvalor.dao.GCThresholdDAO;
import com.renvalor.entity.GCThreshold;
import com.renvalor.entity.User;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class SignupServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(SignupServlet.class);

	public static final String USER_LINKEDIN_ID = "linkedinId";
	/**
	 * USER is the session attribute key under which loginInit stores the signed-in user.
	 */
	public static final String USER = "user", USER_FIRST_NAME = "firstName", USER_NAME = "name", USER_LAST_NAME = "lastName", USER_PROFILE_PICTURE = "pictureUrl", USER_EMAIL_ID = "emailAddress", USER_INDUSTRY_TYPE = "industry", USER_ENTERPRISE_NAME = "companyName",
			GOOGLE_USER_ID = "googleUserId";
	public static final String REPORT_TYPE_PARAM = "report_type";
	public static final String MISSING = "is missing";
	public static final String DASHBOARD_PAGE_URL = "./gc-dashboard-web.jsp";
	public static final String AUTHENTICATEION_FAILED = "Sorry, failed to authenticate you. ";
	public static final String SIGN_UP_URL = "./signup";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// Exceptions are only logged, so the client receives whatever doProcess wrote before
		// failing.
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));
		}
	}

	public abstract void doProcess(HttpServletRequest request, HttpServletResponse response) throws Exception;

	public static void loginInit(User user, HttpServletRequest request) {
		App appName = App.getApp(request);
		// Switching on a null App throws NullPointerException.
		switch (appName) {
		case GC_EASY:
			user = gceasyDashboardInitialize(user);
			break;

		case FAST_THREAD:
			user = fastThreadDashboardInitialize(user);
			break;

		case HEAP_HERO:
			user = heapHeroDashboardInitialize(user);
			break;

		// Any other app leaves the user unchanged.
		default:
			break;
		}
		// An existing session is reused. Changing its id afterwards keeps the attributes but gives
		// the signed-in session a new id.
		HttpSession session = request.getSession(true);
		request.changeSessionId();
		session.setAttribute(USER, user);
	}

	/**
	 * On any exception this logs the id and returns null. gceasyDashboardInitialize treats that
	 * like a missing threshold and replaces it with defaults.
	 */
	public static GCThreshold lookupThreshold(int userId) {
		try {
			GCThresholdDAO dao = new GCThresholdDAO();
			return dao.selectByUserId(userId);
		} catch (Exception e) {
			s_logger.error("Failed to lookup GCThreshold for the user: " + userId);
			return null;
		}
	}

	public static User gceasyDashboardInitialize(User user) {
		try {
			// Null users and non-positive ids are returned untouched, with no database access.
			if (user == null || user.getUserId() <= 0) {
				return user;
			}

			// lookup threshold
			GCThreshold threshold = lookupThreshold(user.getUserId());
			// The default uses Threshold's max pause and throughput values. It is both attached to
			// the user and inserted into the database.
			if (threshold == null) {
				threshold = new GCThreshold(user.getUserId(), Threshold.GC_MAX_PAUSE_TIME.value(), Threshold.GC_THROUGHPUT_PERCENTAGE.value());
				new GCThresholdDAO().insert(user.getUserId(), Threshold.GC_MAX_PAUSE_TIME.value(), Threshold.GC_THROUGHPUT_PERCENTAGE.value());
			}
			user.setGCThreshold(threshold);
		} catch (Exception e) {
			s_logger.error("Error while initializing GCeasy user - " + ExceptionUtil.getDetails(e));
		}
		return user;
	}

	public static User fastThreadDashboardInitialize(User user) {
		try {
			// This only guards null users and non-positive ids, and both paths return the same
			// user.
			if (user == null || user.getUserId() <= 0) {
				return user;
			}
		} catch (Exception e) {
			s_logger.error("Error while initializing fastThread user - " + ExceptionUtil.getDetails(e));
		}
		return user;
	}

	public static User heapHeroDashboardInitialize(User user) {
		return user;
	}

	/**
	 * Only the first character is upper-cased, so "john smith" becomes "John smith". Input that
	 * StringUtil rejects gives "".
	 */
	public static String formatName(String name) {
		try {
			if (!StringUtil.isValid(name)) {
				return "";
			}
			return name.substring(0, 1).toUpperCase() + name.substring(1);
		} catch (Exception e) {
			// After an unexpected exception the name is returned unchanged.
			s_logger.error("Failed to format the name: " + name + ", because: " + ExceptionUtil.getDetails(e));
		}
		return name;
	}
}
