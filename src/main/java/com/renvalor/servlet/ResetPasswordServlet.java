/*
 * Handles the last step of a password reset. It reads the new password, its confirmation, a
 * Base64-encoded user id and a Base64-encoded key from the request. It changes the stored password
 * only when the key matches the one recorded for that user and app. GET and POST both run
 * doProcess, which prints either a plain message or an HTML fragment to the response body.
 * Validation and processing failures become IllegalArgumentException messages, which the outer
 * catch prints to the client and logs.
 */
package com.renvalor.servlet;

import com.renvalor.dao.ResetPasswordKeyDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResetPasswordServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(ResetPasswordServlet.class);

	public static final String UP_STATUS = "UP_STATUS", SUCCESS = "SUCCESS";
	
	public static final String FAILED_RESET_PASSWORD = "Sorry! Failed to reset your password.";
	
	/**
	 * The success texts are HTML fragments printed as they are, and each one links to its app's
	 * sign-in modal.
	 */
	public static final String GC_SUCCESS_MESSAGE = "Your password has been reset, Please <a href=\"gc-signin-modal.jsp\" data-toggle=\"modal\" data-target=\"#signin_modal\" id=\"gc_signin\" onclick=\"closeConfirmationModal()\"><u>click here</u></a> to sign in.";
	public static final String FT_SUCCESS_MESSAGE = "Your password has been reset, Please <a href=\"ft-signin-modal.jsp\" data-toggle=\"modal\" data-target=\"#signin_modal\" id=\"ft_signin\" onclick=\"closeConfirmationModal()\"><u>click here</u></a> to sign in.";
	public static final String YC_SUCCESS_MESSAGE = "<h2 class=\"font-48 txt-center m-b-30\">Congratulations!</h2> Your password has been reset, Please <a href=\"#login-modal\" class=\"green\" data-modal rel=\"modal:open\"><u>click here</u></a> to sign in.";
	public static final String RESET_PWD_URL = "./reset-password";


	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// Exceptions that escape doProcess are only logged, and nothing more is written to the
		// response here.
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to reset password: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to reset password: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * The checks run in a fixed order: password, confirmation, user id, then equality. The first
	 * one that fails decides the printed message, so an empty password with an empty user id
	 * reports only "Please enter new password".
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			String password = request.getParameter("password");
			String confirmPassword = request.getParameter("confirm_password");
			String userID =request.getParameter("userId");
			App app = App.getApp(request);
			// Validate the inputs
			if (!StringUtil.isValid(password)) {
				throw new IllegalArgumentException("Please enter new password");
			}
			if (!StringUtil.isValid(confirmPassword)) {
				throw new IllegalArgumentException("Please enter confirm password");
			}
			if (!StringUtil.isValid(userID)) {
				throw new IllegalArgumentException("User Id is missing");
			}

			if (!password.equals(confirmPassword)) {
				throw new IllegalArgumentException("Your new password and confirm password doesn't match");

			} else {
				try {
					// The user id is already known to be non-empty here. It arrives
					// Base64-encoded, so the encoding of "42" yields 42. A bad encoding or
					// non-numeric text throws and becomes the generic error below.
					int userId =  userID != null ? Integer.parseInt(new String(CodecUtil.base64Decode(userID))) : 0;
					// The hash is computed before the key check, so it runs even when the update
					// is then skipped.
					String hashedPwd = CodecUtil.passwordHash(password);
					// Only the key of the user's last reset mail may change the password
					int resetKey = new ResetPasswordKeyDAO().selectByUserId(userId, app.toString());
					// A stored key of 0 means no pending reset. Otherwise the decoded key
					// parameter must equal the key's decimal text, so key 5170 needs the parameter
					// to decode to "5170". Any mismatch leaves updatedRow at 0.
					int updatedRow = resetKey != 0 && String.valueOf(resetKey).equals(CodecUtil.base64Decode(request.getParameter("key")))
							? new UserDAO().updatePasswordByUserId(hashedPwd, userId) : 0;
					// Only exactly one updated row counts as success, and any other count prints
					// the failure text.
					if (updatedRow == 1) {
						// GC_EASY and FAST_THREAD each get their own fragment, and every other app
						// gets YC_SUCCESS_MESSAGE.
						String msg = App.GC_EASY.equals(app) ? GC_SUCCESS_MESSAGE : App.FAST_THREAD.equals(app) ? FT_SUCCESS_MESSAGE : YC_SUCCESS_MESSAGE;
						response.getWriter().print(msg);
					} else {
						response.getWriter().print(FAILED_RESET_PASSWORD);
					}
				} catch (Exception e) {
					// Any failure in decoding, hashing or the database calls is replaced by the
					// generic message, which the outer catch then prints.
					throw new IllegalArgumentException(SignupServletInternal.GENERIC_ERROR);
				}
			}

		} catch (Exception e) {
			// The exception message is printed to the client, so each IllegalArgumentException
			// text above is user-facing.
			response.getWriter().print(e.getMessage());
			s_logger.error("Failed to reset password: " + ExceptionUtil.getDetails(e));
		}

	}

}
