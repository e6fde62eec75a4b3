/*
 * Looks up a user by the "emailId" request parameter and writes that user's id as the response
 * body. GET and POST both go through doProcess, which first calls isInputValid. When the email is
 * blank, isInputValid writes a prompt to the response and processing stops. An unknown account or
 * any other failure is logged, and the caller receives SignupServletInternal.GENERIC_ERROR instead
 * of an id.
 */
package com.renvalor.common.servlet;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserServlet extends HttpServlet{

	private static final Logger s_logger = LogManager.getLogger(UserServlet.class);

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			// doProcess catches its own exceptions, so this catch only sees failures that escape
			// it, such as getWriter throwing inside doProcess's own catch block.
			doProcess(request,response);
		}catch(Exception e) {
			UserServlet.s_logger.error("Failed to get user details: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request,response);
		}catch(Exception e) {
			UserServlet.s_logger.error("Failed to get user details: " + ExceptionUtil.getDetails(e));
		}
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		try {
			String email = request.getParameter("emailId");
			if(!isInputValid(email, request, response)) {
				return;
			}
			UserDAO userDao = new UserDAO();
			User userData = userDao.selectByEmail(email);
			if(userData == null) {
				// Throwing here sends control to the catch below, so the caller gets the generic
				// error text rather than this message.
				throw new IllegalArgumentException("Sorry! Your account doesn't exist");
			}

			response.setContentType("application/text");
			response.getWriter().print(userData.getUserId());
		}catch(Exception e) {
			UserServlet.s_logger.error("Failed to show user id: " + ExceptionUtil.getDetails(e));
			response.getWriter().print(SignupServletInternal.GENERIC_ERROR);
		}
	}

	public static boolean isInputValid(String emailId, HttpServletRequest request, HttpServletResponse response) throws IOException {

		// Messages accumulate in the builder, and a non-empty result means at least one check
		// failed; with the single check here, a null or blank email yields "Please enter email
		// address".
		StringBuilder builder = new StringBuilder();
		if(!StringUtil.isValid(emailId))
		{
			builder.append("Please enter email address");
		}

		String errText = builder.toString();

		if(StringUtil.isValid(errText))
		{
			response.getWriter().print(errText);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
}
