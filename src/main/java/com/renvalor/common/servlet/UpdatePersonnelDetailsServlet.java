/*
 * Handles a profile update for the signed-in user. It takes the User from the existing session and
 * requires a name and a company. It writes both, writes the phone number only when one was given,
 * then reloads the user and puts the fresh copy back in the session. Every outcome is a plain-text
 * message written to the response, and failures are logged and answered with a generic error
 * instead of being thrown.
 */
package com.renvalor.common.servlet;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.servlet.SignupServlet;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Profile update of the signed-in user: name, company and phone number.
 */
public class UpdatePersonnelDetailsServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(UpdatePersonnelDetailsServlet.class);

	public static final String SUCCESS = "Your details are updated.";
	public static final String NO_USER = "Your session has expired. Please sign in again.";

	/**
	 * getSession(false) keeps a lookup from creating a session; a missing session or a missing
	 * attribute gives null.
	 */
	public static User getUserFromSession(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		return session != null ? (User) session.getAttribute(SignupServlet.USER) : null;
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			User user = getUserFromSession(request);
			if (user == null) {
				response.getWriter().print(NO_USER);
				return;
			}
			String name = request.getParameter(SignupServlet.USER_NAME);
			String companyName = request.getParameter(SignupServlet.USER_ENTERPRISE_NAME);
			String phoneNum = request.getParameter("phoneNum");
			if (!StringUtil.isValid(name) || !StringUtil.isValid(companyName)) {
				response.getWriter().print("Name and company are required");
				return;
			}
			UserDAO userDAO = new UserDAO();
			userDAO.updateNameAndEnterpriseByUserId(name, companyName, user.getUserId());
			if (StringUtil.isValid(phoneNum)) {
				userDAO.updatePhoneNumberByUserId(phoneNum, user.getUserId());
			}
			// The reloaded user carries no GC threshold, so the one from the session copy is
			// copied over before the session entry is replaced.
			User updated = userDAO.select(user.getUserId());
			updated.setGCThreshold(user.getGCThreshold());
			request.getSession().setAttribute(SignupServlet.USER, updated);
			response.getWriter().print(SUCCESS);
		} catch (Exception e) {
			s_logger.error("Failed to update personnel details: " + ExceptionUtil.getDetails(e));
			response.getWriter().print(SignupServletInternal.GENERIC_ERROR);
		}
	}
}
