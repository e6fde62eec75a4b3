/*
 * Returns, for GET and POST alike, a JSON object with the user id of the account whose email is
 * the configured support address and the reset-password key stored for that user and the request's
 * "app" parameter. Both entry points pass straight to doProcess, and every exception is logged and
 * swallowed, so a failure produces no JSON.
 */
package com.renvalor.test;

import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.exception.StripeException;
import com.renvalor.dao.ResetPasswordKeyDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class FetchTestUserIdServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(FetchTestUserIdServlet.class);

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to fetch test UserID : " + ExceptionUtil.getDetails(e));
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to fetch test UserID: " + ExceptionUtil.getDetails(e));
		}
	}

	private void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException,
			AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException,
			StripeException {

		try {
			// The account is chosen by the support address from EmailConfig, never by a request
			// parameter.
			String emailId = EmailConfig.supportEmail();
			// Getting user object
			User user = new UserDAO().selectByEmail(emailId);

			// Fetching reset key
			ResetPasswordKeyDAO resetKey = new ResetPasswordKeyDAO();

			JSONObject jsonObj = new JSONObject();
			jsonObj.put("userId", user.getUserId());
			// If selectByUserId returns null, org.json's put leaves the "resetKey" key out of the
			// object.
			jsonObj.put("resetKey", resetKey.selectByUserId(user.getUserId(), request.getParameter("app")));
			response.getWriter().write(jsonObj.toString());

		} catch (Exception e) {
			// When no user has the support address, user.getUserId() throws and ends here too;
			// since this catch takes every exception, the catches in doGet and doPost see only
			// failures raised outside this block.
			s_logger.error("FetchTestUserIdServlet:- Failed to fetch user ID " + ExceptionUtil.getDetails(e));
		}
	}
}
