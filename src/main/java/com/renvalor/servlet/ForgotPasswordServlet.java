/*
 * Starts a password reset for the account that matches the "emailid" parameter. A random key is
 * stored for the user and app, and an email link is built that carries the base64 user id, the
 * base64 key and the base64 app name. The user gets back a plain text or HTML fragment: either a
 * success line with their email address or an error message.
 */
package com.renvalor.servlet;

import com.renvalor.dao.ResetPasswordKeyDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.TextBuilder;
import com.renvalor.util.URLBuilder;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ForgotPasswordServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(ForgotPasswordServlet.class);
	/**
	 * TextBuilder.buildText fills the @{color} and @{email} placeholders from the "color" and
	 * "email" entries in inputMap.
	 */
	private static final String SUCCESS_MESSAGE = "Email has been sent to <strong class=\"@{color}\">@{email}</strong>. " + "Please follow the instructions to reset your password.";
	
	public static  final String FORGOT_PWD_URL = "./forgot-password";

	/**
	 * Any exception that escapes doProcess is only logged, and nothing more is written to the
	 * response.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to send forgot password link: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to send forgot password link: " + ExceptionUtil.getDetails(e));
		}
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			Map<String, Object> inputMap = new HashMap<String, Object>();
			// The address is used as given to look up the user and as the email recipient.
			String email = request.getParameter("emailid");
			// Validate email address
			if (!StringUtil.isValid(email)) {
				throw new IllegalArgumentException("Please enter email address");
			}
			User user = new UserDAO().selectByEmail(email);
			// Unknown account
			if (user == null) {
				// An unknown address ends here, before any reset key is created or stored.
				response.getWriter().print("Sorry! Your account doesn't exist");
				return;
			}

			App app = App.getApp(request);
			// All looks good lets construct a link
			String id = CodecUtil.base64Encode(Integer.toString(user.getUserId()));

			// Generate the reset key token
			int keyToken = new SecureRandom().nextInt();

			// The key is a random int and may be negative. If selectByUserId returns non-zero for
			// this user and app, the stored key is overwritten; otherwise a new row is inserted.
			ResetPasswordKeyDAO resetDAO = new ResetPasswordKeyDAO();
			if (resetDAO.selectByUserId(user.getUserId(), app.toString()) != 0) {
				resetDAO.updateResetKey(user.getUserId(), keyToken, app.toString());
			} else {
				resetDAO.insertReset(user.getUserId(), keyToken, app.toString());
			}
			String host = URLBuilder.urlPrefix(request);
			StringBuilder resetURL = new StringBuilder();
			// Gives host + "/reset-password-link?id=...&key=...&a=...". For user id 42, id is the
			// base64 of the string "42", and the key is encoded the same way from its decimal
			// text.
			resetURL.append(host).append("/reset-password-link").append("?id=").append(id).append("&key=").append(CodecUtil.base64Encode(Integer.toString(keyToken)))
					.append("&a=").append(CodecUtil.base64Encode(app.toString()));
			// Email is invoked only in non-test mode.
			if (!TContext.isTest()) {
				// The email is built and sent only outside test mode, but the key is stored and
				// the success message is written in both modes.
				String subject = "Reset your " + app.toString() + " password";
				// A null name falls back to "Friend" in the greeting.
				String userName = user.getName() != null ? user.getName() : "Friend";
				StringBuilder body = new StringBuilder();
				body.append("Hello ").append(userName).append(",<br/><br/>").append("Someone recently requested a password change for your ").append(app.toString())
						.append(" account. If this was you, you can set a ").append("<a href=").append(resetURL.toString()).append(">new password here</a>.<br/><br/>")
						.append(EmailSender.buildEmailSignature("Acme Team"));
				EmailSender.send(EmailSender.FROM, email, subject, body.toString(), null, null, null);
			}

			// GC_EASY gives blue, FAST_THREAD gives orange, and any other app gives green. The
			// color becomes the CSS class on the email address in the success message.
			String color = App.GC_EASY.equals(app) ? "blue" : App.FAST_THREAD.equals(app) ? "orange" : "green";
			inputMap.put("email", email);
			inputMap.put("color", color);
			String message = TextBuilder.buildText(SUCCESS_MESSAGE, inputMap);
			response.getWriter().print(message);
		} catch (IllegalArgumentException iae) {
			s_logger.error("Failed to send reset password email to the customer " + ExceptionUtil.getDetails(iae));
			response.getWriter().print(iae.getMessage());

		} catch (Exception e) {
			s_logger.error("Failed to send reset password email to the customer " + ExceptionUtil.getDetails(e));
			response.getWriter().print(SignupServletInternal.GENERIC_ERROR);
		}
	}
}
