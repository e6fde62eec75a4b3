/*
 * Cancels a signed-in user's paid subscription through the Stripe Java library and replies with
 * plain text rather than a page. doPost hands the request to doProcess, which sets Stripe's static
 * API key and base, reads the user from the session, maps the user's type for the current app to a
 * plan name and records the click in the payment trail. Non-basic users go on to
 * cancelSubscription, which sets cancel_at_period_end on the Stripe subscription, records two more
 * trail rows, optionally emails the customer and sales, and prints a message holding the period
 * end date. buildCancelEmailBody and getSubscriptionIdByUserType are static helpers for that path.
 */
package com.renvalor.common.payment;

import com.stripe.Stripe;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.model.Customer;
import com.stripe.model.Subscription;
import com.renvalor.common.dao.PaymentTrailDAO;
import com.renvalor.common.entity.SubscriptionType;
import com.renvalor.diamondgc.entity.ActivityType;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.TextBuilder;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StripeCancelSubscriptionServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(StripeCancelSubscriptionServlet.class);

	/**
	 * Both catch blocks in this class print this text, and it carries the shared contact line from
	 * StripePaymentServlet.
	 */
	public static final String SUBSCRIPTION_CANCELLATION_FAILED = "Sorry! We are unable to cancel your subscription." + StripePaymentServlet.CONTACT_US;
	/**
	 * Ends with a space because doProcess appends the app directly after it.
	 */
	public static final String SUBSCRIPTION_NOT_FOUND = "Sorry! You are not subscribed to the ";

	/**
	 * cancelSubscription passes these templates to TextBuilder.buildText with a map whose
	 * cancellationDate key holds the formatted period end, matching the placeholder name.
	 */
	public static final String GCEASY_UNSUBSCRIBED_SUCCESS = "Your GCeasy subscription has been canceled successfully. Your subscription will end on @{cancellationDate}. You can use premium features until then.";
	public static final String FASTTHREAD_UNSUBSCRIBED_SUCCESS = "Your fastThread subscription has been canceled successfully. Your subscription will end on @{cancellationDate}. You can use premium features until then.";
	public static final String HEAP_UNSUBSCRIBED_SUCCESS = "Your heapHero subscription will end on @{cancellationDate}. You can analyze heap dumps until then.";
	
	public static final String ALEADY_CANCELLED_SUBSCRIPTION = "Sorry! you have already canceled your subscription.";
	public static final String SUBJECT_SUBSCRIPTION_CANCELED = "Subscription Canceled!";
	public static final String MESSAGE = "message";

	/**
	 * Cancelling changes state, so GET is refused and only POST runs doProcess. Exceptions are
	 * only logged here. doProcess and cancelSubscription already print a failure message for
	 * most errors, so the client still gets a text reply.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		} catch (Exception e) {
			s_logger.error("Failed to cancel the subscription: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * doProcess catches its own exceptions and prints the failure text, so this catch sees only
	 * errors raised outside that try, such as from App.getApp or from printing the failure reply
	 * itself.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to cancel the subscription: " + ExceptionUtil.getDetails(e));
		}
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, AuthenticationException,
			InvalidRequestException, APIConnectionException, CardException, APIException {
		App product = App.getApp(request);
		try {
			s_logger.info("StripeCancelSubscriptionServlet invoked!");
			// Stripe.apiKey and the API base are static library settings, so they are set on every
			// request before any Stripe call. The base falls back to Stripe.LIVE_API_BASE when the
			// payment properties lack the STRIPE_API_BASE key.
			Stripe.apiKey = FileUtil.loadPaymentProperties().getProperty("SECRET_KEY");
			Stripe.overrideApiBase(FileUtil.loadPaymentProperties().getProperty(StripePaymentServlet.STRIPE_API_BASE, Stripe.LIVE_API_BASE));

			HttpSession session = request.getSession(Boolean.TRUE);
			// isTest comes from a request attribute, not a parameter, and defaults to false. When
			// it is true, cancelSubscription skips both emails.
			boolean isTest = (Boolean) (request.getAttribute("isTest") != null ? request.getAttribute("isTest") : Boolean.FALSE);
			String errorPage = product.errorPage();

			User user = (User) request.getSession().getAttribute("user");

			// With no user in the session, the request is forwarded to the app's error page with
			// the session-expired message, and nothing is written to the payment trail.
			if (user == null) {
				UserErrorUtil.setErrorMsgInSession(UserErrorUtil.getSessionExpMessage(product, request), request);
				request.getRequestDispatcher(errorPage).forward(request, response);
				return;
			}

			UserType userType = AppOffering.getUserType(product, user);
			// For example, PREMIUM yields the PRO plan name, and a BASIC user yields BASIC's own
			// name, which is stored with the click row below.
			String subscriptionPlanType = getSubscriptionIdByUserType(userType);
			// Activity is : SUBSCRIPTION CANCEL BUTTON CLICKED
			PaymentTrailDAO dao = new PaymentTrailDAO();
			// The click is recorded before the user type is checked, so basic users also leave a
			// SUBSCRIPTION_CANCEL_BUTTON_CLICKED row.
			dao.insert(user.getUserId(), user.getEmail(), ActivityType.SUBSCRIPTION_CANCEL_BUTTON_CLICKED, product.toString(), subscriptionPlanType);
			s_logger.info("New record inserted in payment_trail table for user - " + user.getUserId() + " with activity - "
					+ ActivityType.SUBSCRIPTION_CANCEL_BUTTON_CLICKED);
			if (!UserType.BASIC.equals(userType)) {
				cancelSubscription(user, product.toString(), subscriptionPlanType, isTest, session, request, response);
			} else {
				s_logger.info(product + " subscripion not found for customer - " + user.getUserId());
				response.getWriter().print(SUBSCRIPTION_NOT_FOUND + product);
			}
		} catch (Exception e) {
			s_logger.error("Failed to cancel the subscription: " + ExceptionUtil.getDetails(e));
			response.getWriter().print(SUBSCRIPTION_CANCELLATION_FAILED);
		}
	}

	/**
	 * Needs the user's Stripe customer id and a subscription id found by
	 * StripePaymentServlet.getSubscriptionId for this product. Any exception inside prints
	 * SUBSCRIPTION_CANCELLATION_FAILED instead of being rethrown. If it happens after
	 * subscription.update, the Stripe flag may already be set even though the reply reports
	 * failure.
	 */
	public static void cancelSubscription(User user, String product, String subscriptionType, boolean isTest, HttpSession session,
			HttpServletRequest request, HttpServletResponse response) throws AuthenticationException, InvalidRequestException, APIConnectionException,
			CardException, APIException, ServletException, IOException {
		String message = "";
		String subject = "";
		String cancelEmailBody = "";
		Map<String, Object> inputMap = new HashMap<>();
		try {
			PaymentTrailDAO dao = new PaymentTrailDAO();

			// Retrieve the customer
			Customer customer = Customer.retrieve(user.getStripeCustomerId());
			String subscriptionId = StripePaymentServlet.getSubscriptionId(App.lineantValueOf(product), user);
			customer.getSubscription();
			Subscription subscription = null;
			Subscription getLastSubscriptionActiveDate = null;

			subscription = Subscription.retrieve(subscriptionId);

			// If subscription is marked as cancel invoke cancel subscription call only one
			// time
			if (subscription.getCancelAtPeriodEnd()) {
				// An already flagged subscription gets only this reply: no update, no further
				// trail rows and no email.
				s_logger.info("Customer " + user.getUserId() + " has already canceled subscription.");
				response.getWriter().print(ALEADY_CANCELLED_SUBSCRIPTION);
			} else {
				// Call cancel subscription
				Map<String, Object> params = new HashMap<String, Object>();
				// With cancel_at_period_end the subscription stays active until its current period
				// ends rather than stopping now, which is why the reply and email give an end
				// date.
				params.put("cancel_at_period_end", true);
				subscription.update(params);
				s_logger.info("Subscription has been canceled for customer - " + user.getUserId());
				// Activity is : SUBSCRIPTION CANCELED
				dao.insert(user.getUserId(), user.getEmail(), ActivityType.SUBSCRIPTION_CANCELED, product, subscriptionType);
				s_logger.info("New record inserted in payment_trail table for user - " + user.getUserId() + " with activity - "
						+ ActivityType.SUBSCRIPTION_CANCELED);
				customer.getSubscription();
				// getting last active date of user
				getLastSubscriptionActiveDate = Subscription.retrieve(subscriptionId);
				// Stripe gives the period end in Unix seconds, while SimpleDateFormat expects
				// milliseconds, so 86400 seconds becomes 86400000 ms. The date is formatted in the
				// server's default locale and time zone.
				String endDate = new SimpleDateFormat("MMM d, yyyy")
						.format(getLastSubscriptionActiveDate.getCurrentPeriodEnd() * 1000L);
				inputMap.put("cancellationDate", endDate);
				// Product names are compared ignoring case, and any product other than the first
				// two apps gets the third template.
				if (product.equalsIgnoreCase(App.GC_EASY.toString())) {
					message = TextBuilder.buildText(GCEASY_UNSUBSCRIBED_SUCCESS, inputMap);
				} else if (product.equalsIgnoreCase(App.FAST_THREAD.toString())) {
					message = TextBuilder.buildText(FASTTHREAD_UNSUBSCRIBED_SUCCESS, inputMap);
				} else {
					message = TextBuilder.buildText(HEAP_UNSUBSCRIBED_SUCCESS, inputMap);
				}

				// Both emails go out before the final trail row, so a mail failure skips that row
				// and the reply becomes the failure text.
				if (!isTest) {
					// Send the email
					subject = product + " " + SUBJECT_SUBSCRIPTION_CANCELED;
					cancelEmailBody = buildCancelEmailBody(user.getName(), product, endDate);
					EmailSender.send("Sales Team<sales@vendor.example>", user.getEmail(), subject, cancelEmailBody, null, null, null);
					s_logger.info("Subscription canceled email sent to customer - " + user.getEmail());
					EmailSender.send("Sales Team<sales@vendor.example>", "Sales Team<sales@vendor.example>", subject, cancelEmailBody, null, null, null);
					s_logger.info("Subscription canceled email sent to sales team - Sales Team<sales@vendor.example>");
				}
				// Activity is : SUBSCRIPTION CANCEL FLAG SET
				dao.insert(user.getUserId(), user.getEmail(), ActivityType.SET_FLAG_CANCELE_AT_PERIOD_END, product, subscriptionType);
				s_logger.info("New record inserted in payment_trail table for user - " + user.getUserId() + " with activity - "
						+ ActivityType.SET_FLAG_CANCELE_AT_PERIOD_END);
				response.getWriter().print(message);
			}
		} catch (Exception e) {
			s_logger.error("Failed to cancel subscription from gc-payment-history.jsp : " + ExceptionUtil.getDetails(e));
			response.getWriter().print(SUBSCRIPTION_CANCELLATION_FAILED);
		}
	}

	public static String buildCancelEmailBody(String customerName, String appName, String endDate) {
		StringBuilder emailBody = new StringBuilder();
		// A null name gives "Hello,", and a name N gives "Hello N,".
		customerName = customerName != null ? " " + customerName + "," : ",";
		// The body is HTML with <br/> line breaks, and appName and endDate are inserted as given,
		// with no escaping.
		emailBody.append("Hello").append(customerName).append("<br/>").append("<br/>").append("Greetings. ").append("<br/>")
				.append("<br/>").append("Your " + appName + " subscription will end on " + endDate + ". You can use premium features until then. ").append("<br/>")
				.append("<br/>").append("Sorry to see you go. If you think we can do anything to change your decision, kindly let us know. We will do our best.")
				.append("<br/>").append("<br/>").append(EmailSender.buildEmailSignature("Sales Team"));

		return emailBody.toString();
	}

	/**
	 * Maps a user type to the plan name stored in the payment trail: PREMIUM to PRO, PREMIUM_PP to
	 * PRO_PP, and every other type to BASIC's own name. A null userType would make the switch
	 * throw NullPointerException, which doProcess catches and answers with the failure text.
	 */
	public static String getSubscriptionIdByUserType(UserType userType) {
		switch (userType) {
		case PREMIUM:
			return SubscriptionType.PRO.toString();
		case PREMIUM_PP:
			return SubscriptionType.PRO_PP.toString();

		}
		return UserType.BASIC.toString();
	}

}
