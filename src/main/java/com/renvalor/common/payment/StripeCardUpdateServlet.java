/*
 * Replaces the payment source on the logged-in user's Stripe customer with the token sent as the
 * stripeToken parameter. doGet and doPost hand off to doProcess, which validates the token, checks
 * the session user and records a trail entry. It then updates the customer, emails the sales team
 * outside test mode, records a second entry and sets the RS_STATUS request attribute. Every
 * outcome is reported through RS_STATUS, and the finally block forwards to the product's payment
 * history page, or to the error page when no user is in session. Plan names for the trail come
 * from StripeCancelSubscriptionServlet's user-type mapping.
 */
package com.renvalor.common.payment;

import com.stripe.Stripe;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.model.Customer;
import com.renvalor.common.dao.PaymentTrailDAO;
import com.renvalor.diamondgc.entity.ActivityType;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StripeCardUpdateServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(StripeCardUpdateServlet.class);

	public static final String CARD_UPDATE_FAILED = "Sorry! Failed to update your card details.";
	public static final String CARD_UPDATE_SUCCESS = "Congratulations! Your card details has been updated successfully.";

	public static final String USER_NOT_EXIST = "Sorry! Couldn't found your record.";
	public static final String CARD_UPDATE = "cardUpdate";
	public static final String SUBJECT_CARD_UPDATED = "changed payment method!";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to updaet card: " + ExceptionUtil.getDetails(e));
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to update card: " + ExceptionUtil.getDetails(e));
		}
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
		// Creates the session if it is absent, so the later getAttribute call has a session to
		// read from.
		HttpSession session = request.getSession(Boolean.TRUE);
		App product = App.getApp(request);
		// Default forward target for the finally block; only the missing-user branch changes it.
		String confirmationURL = product.paymentHistoryPage();
		try {
			s_logger.info("StripeCardUpdateServlet invoked!");
			Stripe.apiKey = FileUtil.loadPaymentProperties().getProperty("SECRET_KEY");
			Stripe.overrideApiBase(FileUtil.loadPaymentProperties().getProperty(StripePaymentServlet.STRIPE_API_BASE, Stripe.LIVE_API_BASE));
			boolean isTest = (Boolean) (request.getAttribute("isTest") != null ? request.getAttribute("isTest") : Boolean.FALSE);

			String token = request.getParameter("stripeToken");
			String errorPage = product.errorPage();
			String errorMessage = isInputValid(token, request);

			// A null or invalid token, for example, yields "Sorry! Failed to update your card
			// details. Token, is missing" and returns before any Stripe call, though the page is
			// still forwarded.
			if (StringUtil.isValid(errorMessage)) {
				request.setAttribute("RS_STATUS", CARD_UPDATE_FAILED + " " + errorMessage);
				return;
			}
			User loggedOnUser = (User) session.getAttribute("user");

			if (loggedOnUser == null) {
				UserErrorUtil.setErrorMsgInSession(UserErrorUtil.getSessionExpMessage(product, request), request);
				// The finally block forwards to the error page.
				confirmationURL = errorPage;
				return;
			}

			UserType userType = AppOffering.getUserType(product, loggedOnUser);
			String subscriptionPlanType = StripeCancelSubscriptionServlet.getSubscriptionIdByUserType(userType);

			PaymentTrailDAO dao = new PaymentTrailDAO();

			// Activity is : CARD UPDATE BUTTON CLICKED
			dao.insert(loggedOnUser.getUserId(), loggedOnUser.getEmail(), ActivityType.CARD_UPDATE_BUTTON_CLICKED, product.toString(),
					subscriptionPlanType);

			// The update needs a stored Stripe customer id; a user without one ends with
			// USER_NOT_EXIST.
			if (loggedOnUser != null && StringUtil.isValid(loggedOnUser.getStripeCustomerId())) {

				// Retrieve the Stripe customer of the logged in user
				Customer customer = Customer.retrieve(loggedOnUser.getStripeCustomerId());
				// Update the Customer card details
				Map<String, Object> updateParams = new HashMap<>();
				// Passing the token as source on a customer update makes it the customer's default
				// payment source in Stripe.
				updateParams.put("source", token);
				customer.update(updateParams);
				s_logger.info("Card details has been updated for customer - " + loggedOnUser.getUserId());

				if (!isTest) {
					// The subject falls back to the email when the user has no name.
					String userDetails = loggedOnUser.getName() != null ? loggedOnUser.getName() : loggedOnUser.getEmail();
					String subject = userDetails + " " + SUBJECT_CARD_UPDATED;

					StringBuilder emailBody = new StringBuilder();

					emailBody.append("Hello, ").append("<br/>").append("<br/>").append(loggedOnUser.getName())
							.append(" has changed his payment method. Find customer details below: ").append("<br/>").append("<br/>").append("Email: ")
							.append(loggedOnUser.getEmail()).append("<br/>").append("Phone: ")
							.append(StringUtil.isValid(loggedOnUser.getPhoneNum()) ? loggedOnUser.getPhoneNum() : "N/A").append("<br/>").append("<br/>")
							.append(EmailSender.buildEmailSignature("Sales Team"));
					// Send the email
					EmailSender.send("Sales Team<sales@vendor.example>", "Sales Team<sales@vendor.example>", subject, emailBody.toString(), null, null, null);
					s_logger.info("Card updated email sent to sales team - Sales Team<sales@vendor.example>");
				}

				// Activity is : CARD UPDATED SUCCESSFULLY
				dao.insert(loggedOnUser.getUserId(), loggedOnUser.getEmail(), ActivityType.CARD_UPDATED, product.toString(), subscriptionPlanType);

				// Set only after the second trail entry; a failure in email or trail writing
				// leaves CARD_UPDATE_FAILED even though Stripe already holds the new card.
				request.setAttribute("RS_STATUS", CARD_UPDATE_SUCCESS);

			} else {
				s_logger.error("Failed to get logged in user data");
				request.setAttribute("RS_STATUS", USER_NOT_EXIST);
			}

		} catch (InvalidRequestException e) {
			// Stripe's own error text, such as for a bad or already-used token, is shown to the
			// user instead of the generic failure.
			s_logger.error("Card update invalid request: " + ExceptionUtil.getDetails(e));
			request.setAttribute("RS_STATUS", e.getMessage());
		} catch (Exception e) {
			s_logger.error("Failed to update card: " + ExceptionUtil.getDetails(e));
			request.setAttribute("RS_STATUS", CARD_UPDATE_FAILED);
		} finally {
			// Runs on every path, including the early returns; it is the only forward.
			request.getRequestDispatcher(confirmationURL).forward(request, response);
		}
	}

	/**
	 * Returns an empty string when the input is valid, otherwise a comma-separated list of missing
	 * fields followed by "is missing".
	 */
	public static String isInputValid(String token, HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		try {
			if (!StringUtil.isValid(token)) {
				builder.append("Token").append(", ");
			}
			// The suffix is added only when some field was listed, so valid input returns "".
			if (StringUtil.isValid(builder.toString())) {
				builder.append("is missing");
			}
		} catch (Exception e) {
			s_logger.error("Failed to validate the inputes " + ExceptionUtil.getDetails(e));
		}
		return builder.toString();
	}
}
