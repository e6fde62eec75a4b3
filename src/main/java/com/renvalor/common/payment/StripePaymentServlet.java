/*
 * Takes a card token posted by the browser and creates or changes a Stripe subscription for the
 * signed-in user on one of three products (GC_EASY, FAST_THREAD, HEAP_HERO). Requests enter
 * through doGet or doPost, then doProcess, which sets the Stripe key and API base, parses the
 * inputs, checks the session user and hands off to doSubscription. doSubscription picks
 * createSubscription, upgradeSubscription or downgradeSubscription from the user's current type
 * for that product. Each success path ends in postSubscriptionActivity, which writes the user row,
 * both trail tables and the session; failures go through postException. Plan ids and amounts are
 * read from the payment properties when the class is initialized, and every reply is plain text or
 * HTML written to the response.
 */
package com.renvalor.common.payment;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.google.gson.Gson;
import com.stripe.Stripe;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.model.Customer;
import com.stripe.model.Subscription;
import com.stripe.model.Token;
import com.renvalor.common.dao.PaymentTrailDAO;
import com.renvalor.common.dao.StripeSubscriptionStatusTrailDAO;
import com.renvalor.common.entity.SubscriptionType;
import com.renvalor.dao.UserDAO;
import com.renvalor.diamondgc.dao.GCBillDAO;
import com.renvalor.diamondgc.entity.ActivityType;
import com.renvalor.diamondgc.entity.PaymentStatus;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no instance state; all per-request data lives in the request, the session and the Stripe
 * library's static configuration.
 */
public class StripePaymentServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(StripePaymentServlet.class);

	/**
	 * Property keys looked up in the payment properties; the plain keys belong to the PRO plan and
	 * the PP keys to the PRO_PP plan, which getPlanId and getPlanAmount choose between.
	 */
	public static final String GC_PRO_PLAN_ID = "GC_PRO_PLAN_ID";
	public static final String GC_PRO_PLAN_AMOUNT = "GC_PRO_PLAN_AMOUNT";
	public static final String GC_PLAN_ID = "GC_PLAN_ID";
	public static final String GC_PLAN_AMOUNT = "GC_PLAN_AMOUNT";
	public static final String GC_PRO_PP_PLAN_ID = "GC_PRO_PP_PLAN_ID";
	public static final String GC_PRO_PP_PLAN_AMOUNT = "GC_PRO_PP_PLAN_AMOUNT";

	public static final String FT_PRO_PLAN_ID = "FT_PRO_PLAN_ID";
	public static final String FT_PRO_PLAN_AMOUNT = "FT_PRO_PLAN_AMOUNT";
	public static final String FT_PRO_PP_PLAN_ID = "FT_PRO_PP_PLAN_ID";
	public static final String FT_PRO_PP_PLAN_AMOUNT = "FT_PRO_PP_PLAN_AMOUNT";

	public static final String HH_PRO_PLAN_ID = "HH_PRO_PLAN_ID";
	public static final String HH_PRO_PLAN_AMOUNT = "HH_PRO_PLAN_AMOUNT";
	public static final String HH_PRO_PP_PLAN_ID = "HH_PRO_PP_PLAN_ID";
	public static final String HH_PRO_PP_PLAN_AMOUNT = "HH_PRO_PP_PLAN_AMOUNT";

	/**
	 * Resolved once during class initialization, so a property change is seen only after the class
	 * is loaded again; each line reloads the properties to read its one key.
	 */
	public static final String GC_PRO_SUBSCRIPTION_PLAN_ID = FileUtil.loadPaymentProperties().get(GC_PRO_PLAN_ID).toString();
	public static final String GC_SUBSCRIPTION_PLAN_ID = FileUtil.loadPaymentProperties().get(GC_PLAN_ID).toString();
	public static final String GC_PRO_PP_SUBSCRIPTION_PLAN_ID = FileUtil.loadPaymentProperties().get(GC_PRO_PP_PLAN_ID).toString();

	public static final String FT_PRO_SUBSCRIPTION_PLAN_ID = FileUtil.loadPaymentProperties().get(FT_PRO_PLAN_ID).toString();
	public static final String FT_PRO_PP_SUBSCRIPTION_PLAN_ID = FileUtil.loadPaymentProperties().get(FT_PRO_PP_PLAN_ID).toString();
	public static final String HH_PRO_SUBSCRIPTION_PLAN_ID = FileUtil.loadPaymentProperties().get(HH_PRO_PLAN_ID).toString();
	public static final String HH_PRO_PP_SUBSCRIPTION_PLAN_ID = FileUtil.loadPaymentProperties().get(HH_PRO_PP_PLAN_ID).toString();

	/**
	 * Whole-number amounts; getPlanAmount returns them for the bill table and the plan-change
	 * emails, which print them after a "$" as a monthly charge. A value that is not an integer
	 * makes Integer.parseInt throw while the class initializes.
	 */
	public static final int GC_PRO_SUBSCRIPTION_AMOUNT = Integer.parseInt(FileUtil.loadPaymentProperties().get(GC_PRO_PLAN_AMOUNT).toString());
	public static final int GC_SUBSCRIPTION_AMOUNT = Integer.parseInt(FileUtil.loadPaymentProperties().get(GC_PLAN_AMOUNT).toString());
	public static final int GC_PRO_PP_SUBSCRIPTION_AMOUNT = Integer.parseInt(FileUtil.loadPaymentProperties().get(GC_PRO_PP_PLAN_AMOUNT).toString());
	public static final int FT_PRO_SUBSCRIPTION_AMOUNT = Integer.parseInt(FileUtil.loadPaymentProperties().get(FT_PRO_PLAN_AMOUNT).toString());
	public static final int FT_PRO_PP_SUBSCRIPTION_AMOUNT = Integer.parseInt(FileUtil.loadPaymentProperties().get(FT_PRO_PP_PLAN_AMOUNT).toString());

	public static final int HH_PRO_SUBSCRIPTION_AMOUNT = Integer.parseInt(FileUtil.loadPaymentProperties().get(HH_PRO_PLAN_AMOUNT).toString());
	public static final int HH_PRO_PP_SUBSCRIPTION_AMOUNT = Integer.parseInt(FileUtil.loadPaymentProperties().get(HH_PRO_PP_PLAN_AMOUNT).toString());

	/**
	 * Names of Stripe settings in the payment properties; doProcess reads SECRET_KEY and
	 * STRIPE_API_BASE from them.
	 */
	public static final String STRIPE_API_KEY = "API_KEY";
	public static final String STRIPE_SECRET_KEY = "SECRET_KEY";
	public static final String STRIPE_API_BASE = "STRIPE_API_BASE";
	/**
	 * Session attribute names that setSessionValue fills after a successful subscription change.
	 */
	public static final String STATUS = "STATUS";
	public static final String MESSAGE = "MESSAGE";
	public static final String MISSING = " is missing";
	/**
	 * HTML fragment with a mailto link to the support address, appended to the failure messages
	 * below.
	 */
	public static final String CONTACT_US = " Please try again later. Contact <a href=\"mailto:" + EmailConfig.supportEmail() + "\" >" + EmailConfig.supportEmail() + "</a> if the problem still persists.";
	public static final String USER_SUBSCRIPTION_SUCCESS = "Congratulations! Your payment was successfully processed.";
	public static final String USER_SUBSCRIPTION_FAILED = "Sorry! We are unable to process your payment." + CONTACT_US;
	public static final String USER_PLAN_UPGRADED_SUCCESS = "Congratulations! Your plan has been successfully upgraded.";
	public static final String USER_PLAN_UPGRADED_FAILED = "Sorry! Failed to upgrade your plan." + CONTACT_US;
	public static final String USER_PLAN_DOWNGRADED_SUCCESS = "Congratulations! Your plan has been successfully downgraded.";
	public static final String USER_PLAN_DOWNGRADED_FAILED = "Sorry! Failed to downgrade your plan." + CONTACT_US;
	public static final String LOGIN_BEFORE_SUBSCRIPTION = "Sign In is required before subscribing the product.";
	public static final String ALREADY_SUBSCRIBED_TO_PRO = "Sorry! Couldn't process your request because you are already subscribed to the " + SubscriptionType.PRO + " plan.";
	public static final String ALREADY_SUBSCRIBED_TO_PRO_PP = "Sorry! Couldn't process your request because you are already subscribed to the " + SubscriptionType.PRO_PP + " plan.";

	/**
	 * Key of the Stripe customer metadata entry that holds the user's name; TOKEN,
	 * SUBSCRIPTION_PLAN_TYPE and IS_UPGRADE_DOWNGRADE below are request parameter names.
	 */
	public static final String MEATADATA_CUSTOMER_NAME = "customer_name";
	public static final String TOKEN = "token";
	public static final String SUBSCRIPTION_PLAN_TYPE = "SUBSCRIPTION_PLAN_TYPE";
	public static final String IS_UPGRADE_DOWNGRADE = "IS_UPGRADE_DOWNGRADE";
	public static final String NETWORK_ERROR = "Please check your internet connection and try again." + CONTACT_US;
	public static final String PAYMENT_SUCCESS_MSG = "Congratulations! Your payment was successfully processed. Please proceed to enjoy all the services.";

	/**
	 * GET and POST are handled the same way; an exception escaping doProcess is only logged here,
	 * and nothing more is written to the response.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to create subscription: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to create subscription: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Any exception inside the try block is logged and answered with USER_SUBSCRIPTION_FAILED, so
	 * the declared checked exceptions come only from writing that reply.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, AuthenticationException,
			InvalidRequestException, APIConnectionException, CardException,
			APIException {

		App product = null;
		try {

			s_logger.info("StripePaymentServlet invoked!");
			// Passing TRUE creates a session when none exists, so session is never null below.
			HttpSession session = request.getSession(TRUE);
			Gson gson = new Gson();
			// Stripe.apiKey is a static field of the Stripe library, so this sets the key for
			// every Stripe call in the JVM, and it is re-read from the properties on each request.
			Stripe.apiKey = FileUtil.loadPaymentProperties().getProperty(STRIPE_SECRET_KEY);
			// Without a STRIPE_API_BASE property, calls go to the library's live API base.
			Stripe.overrideApiBase(FileUtil.loadPaymentProperties().getProperty(STRIPE_API_BASE, Stripe.LIVE_API_BASE));

			String isUpgradeDowndgradable = request.getParameter(IS_UPGRADE_DOWNGRADE);
			// The token parameter holds the Stripe token object as JSON, which Gson maps onto the
			// library's Token class.
			Token token = gson.fromJson(request.getParameter(TOKEN), Token.class);
			String email = request.getParameter("email");
			String subscriptionType = request.getParameter(SUBSCRIPTION_PLAN_TYPE);

			product = App.getApp(request);
			// Inputs are checked only when the flag equals "false", ignoring case; requests with
			// any other value skip the check, and the upgrade and downgrade paths never read the
			// token.
			if (isUpgradeDowndgradable.equalsIgnoreCase("false")) {
				String inputValidationMsg = isInputValid(token.getId(), email, product, subscriptionType, session);
				s_logger.error("StripePaymentServlet - Invalid inputs: " + inputValidationMsg);
				// isInputValid returns null when every input is present, and otherwise a message
				// naming the missing ones, which is appended to the failure text.
				if (StringUtil.isValid(inputValidationMsg)) {
					response.getWriter().print(USER_SUBSCRIPTION_FAILED + " " + inputValidationMsg);
					return;
				}
			}

			// The user must be in the session with a positive id; otherwise only the sign-in
			// message is written.
			User user = (User) session.getAttribute("user");
			if (user != null && user.getUserId() > 0) {
				s_logger.error("Processing payment for user: " + user.getUserId());
				doSubscription(user, token, product, subscriptionType, request, response, session);
			} else {
				s_logger.info("Sign In is required before subscription. User object is not available in session.");
				response.getWriter().print(LOGIN_BEFORE_SUBSCRIPTION);
			}

		} catch (Exception e) {
			s_logger.error("Failed to create subscription: " + ExceptionUtil.getDetails(e));
			response.getWriter().print(USER_SUBSCRIPTION_FAILED);
		}
	}

	/**
	 * Builds a log line from the token id and email, the card's last four digits and expiry, and
	 * the caller's email; any exception while reading them, such as a token without a card, yields
	 * "" so logging never stops createSubscription.
	 */
	private String getTokenDetails(Token token, String email) {
		try {
			StringBuilder sb = new StringBuilder();

			sb.append("Token Details: ")
			.append("Token id - ").append(token.getId())
			.append(", Token email - ").append(token.getEmail())
			.append(", Card last 4 digits - ").append(token.getCard().getLast4())
			.append(", Card Expiry date - ").append(token.getCard().getExpMonth() + " - " + token.getCard().getExpYear())
			.append(", Logged in user email: ").append(email);

			return sb.toString();

		} catch (Exception e) {
			s_logger.error("Failed to getTokenDetails: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}


	/**
	 * Collects the names of missing inputs in a fixed order (Token, Email Id, Subscription Type,
	 * Product), each followed by ", ". Example: a blank token and a null product give "Token,
	 * Product, ", which becomes "Token, Product" followed by a space and MISSING.
	 */
	public static String isInputValid(String token, String emailId, App product, String subscriptionType, HttpSession session) {

		try {

			StringBuilder builder = new StringBuilder();
			if (!StringUtil.isValid(token)) {
				builder.append("Token, ");
			}
			if (!StringUtil.isValid(emailId)) {
				builder.append("Email Id, ");
			}
			if (!StringUtil.isValid(subscriptionType)) {
				builder.append("Subscription Type, ");
			}
			if (product == null) {
				builder.append("Product, ");
			}

			String errText = builder.toString();
			// An empty builder means nothing is missing, which is signalled by null rather than by
			// an empty string.
			if (!StringUtil.isValid(errText)) {
				return null;
			}
			// Removes the trailing ", " left by the last appended name.
			errText = errText.substring(0, errText.length() - 2);

			return new StringBuilder().append(errText).append(" ").append(MISSING).toString();
		} catch (Exception e) {
			s_logger.error("Failed to validate the inputes " + ExceptionUtil.getDetails(e));
			return null;
		}
	}


	/**
	 * Creates a Stripe customer with the user's email, the token as its payment source and the
	 * user's name in metadata; Stripe errors, such as a declined card, reach the caller unchanged.
	 */
	public Customer createStripeCustomer(User user, String tokenId) 
			throws AuthenticationException, InvalidRequestException, 
			APIConnectionException, CardException, APIException {

		Map<String, Object> customerParams = new HashMap<String, Object>();
		customerParams.put("email", user.getEmail());
		customerParams.put("source", tokenId);
		Map<String, String> initialMetadata = new HashMap<String, String>();
		initialMetadata.put(MEATADATA_CUSTOMER_NAME, user.getName());
		customerParams.put("metadata", initialMetadata);

		Customer customer = Customer.create(customerParams);
		s_logger.info("Stripe customer created for user - " + user.getUserId());

		return customer;
	}


	/**
	 * Any type other than PRO picks the PRO++ plan. Products other than GC, FT and HH get null.
	 */
	public static String getPlanId(App product, String subscriptionType) {

		if (App.GC_EASY.equals(product)) {
			if (SubscriptionType.PRO.toString().equals(subscriptionType)) {
				return GC_PRO_SUBSCRIPTION_PLAN_ID;
			} else {
				return GC_PRO_PP_SUBSCRIPTION_PLAN_ID;
			}
		} else if (App.FAST_THREAD.equals(product)) {
			if (SubscriptionType.PRO.toString().equals(subscriptionType)) {
				return FT_PRO_SUBSCRIPTION_PLAN_ID;
			} else {
				return FT_PRO_PP_SUBSCRIPTION_PLAN_ID;
			}
		} else if (App.HEAP_HERO.equals(product)) {
			return SubscriptionType.PRO.toString().equals(subscriptionType) ? HH_PRO_SUBSCRIPTION_PLAN_ID : HH_PRO_PP_SUBSCRIPTION_PLAN_ID;
		} else {
			return null;
		}
	}


	/**
	 * Subscribes an existing Stripe customer to the plan id that getPlanId picks for the product
	 * and type.
	 */
	public Subscription createStripeSubscription(String customerId, App product, String subscriptionType) 
			throws AuthenticationException, InvalidRequestException, 
			APIConnectionException, CardException, APIException {

		String planId = getPlanId(product, subscriptionType);

		//Create a subscription
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("plan", planId);

		Map<String, Object> items = new HashMap<String, Object>();
		// The Stripe library form-encodes nested maps, so the key "0" sends items[0][plan], a list
		// of exactly one item; upgradeDowngradeSubscription relies on that single item.
		items.put("0", item);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("customer", customerId);
		params.put("items", items);

		Subscription subscription = Subscription.create(params);

		s_logger.info("A new subscription created. Subscription id - " + subscription.getId() + ", for Customer id - " + customerId
				+ ", Product - " + product + ", Subscription Plan - " + subscriptionType);
		return subscription;
	}


	/**
	 * Reloads the user from the database so the session sees the Stripe ids and types just
	 * written, but keeps the GC threshold from the passed-in object instead of the stored value.
	 * Always returns TRUE.
	 */
	public static Boolean setSessionValue(User user, String messase, HttpSession session)
			throws AuthenticationException, InvalidRequestException, 
			APIConnectionException, CardException, APIException {

		UserDAO userDAO = new UserDAO();
		User userData = userDAO.select(user.getUserId());
		userData.setGCThreshold(user.getGCThreshold());

		session.setAttribute("user", userData);
		session.setAttribute(STATUS, TRUE);
		session.setAttribute(MESSAGE, messase);

		return TRUE;
	}


	/**
	 * updateStripeData writes the customer id plus the subscription ids and user types of all
	 * three products in one call, so only the slot for the given product receives the new values
	 * and the other two are written back from the user object. Example: for FAST_THREAD the second
	 * subscription id and the FT user type change, while the GC and HH values are kept. A product
	 * outside the three leaves the table untouched.
	 */
	public static void updateUserAfterSubscription(String custId, String subscriptionId, User user, App product, UserType userType) {

		UserDAO userDAO = new UserDAO();
		if (App.GC_EASY.equals(product)) {
			userDAO.updateStripeData(custId, subscriptionId,
					user.getFtStripeSubscriptionId(), user.getHhStripeSubscriptionId(),
					userType, user.getFtUserType(), user.getHhUserType(),
					user.getUserId());

			s_logger.info("Updated user table to add stripe customer id, subscription id and user_type");
		}

		if (App.FAST_THREAD.equals(product)) {
			userDAO.updateStripeData(custId, user.getStripeSubscriptionId(),
					subscriptionId, user.getHhStripeSubscriptionId(),
					user.getUserType(), userType, user.getHhUserType(),
					user.getUserId());

			s_logger.info("Updated user table to add stripe customer id, subscription id and ft_user_type");
		}

		if (App.HEAP_HERO.equals(product)) {
			userDAO.updateStripeData(custId, user.getStripeSubscriptionId(),
					user.getFtStripeSubscriptionId(), subscriptionId,
					user.getUserType(), user.getFtUserType(), userType,
					user.getUserId());

			s_logger.info("Updated user table to add stripe customer id, subscription id and hh_user_type");
		}
	}


	/**
	 * Only an exception whose class name equals exactly that of CardException inserts a FAILED
	 * bill row, carrying the plan amount, the card error text and the Stripe request id. The
	 * session error then joins the card message with the given message; any other exception stores
	 * just the given message.
	 */
	public static void addBillData(Exception e, User user, PaymentStatus paymentStatus, String message, App product, String planType,
			HttpServletRequest request) {

		s_logger.info("addBillData() invoked with exception type - " + e.getClass().getName());

		if (e.getClass().getName().equals("com.stripe.exception.CardException")) {

			CardException exception = (CardException) e;
			// The amount is the configured price of the requested plan, or 0 when getPlanAmount
			// matches no case.
			int amt = getPlanAmount(planType, product);
			new GCBillDAO().insert(user.getUserId(), amt, paymentStatus, exception.getMessage(), product.toString(), planType, exception.getRequestId(), new Date(), null, null , null);
			s_logger.info("Data inserted into bill table");

			UserErrorUtil.setErrorMsgInSession(exception.getMessage() + " " + message, request);

		} else {
			UserErrorUtil.setErrorMsgInSession(message, request);
		}
	}


	/**
	 * Reuses the customer id stored on the user when there is one; only a user without one gets a
	 * new Stripe customer, and the token becomes that customer's card.
	 */
	public String getCustomerStripeId(User user, String tokenId) 
			throws AuthenticationException, InvalidRequestException, 
			APIConnectionException, CardException, APIException {

		if (!StringUtil.isValid(user.getStripeCustomerId())) {
			// Create an initial customer
			Customer customer = createStripeCustomer(user, tokenId);
			s_logger.info("New Stripe customer created - " + customer.getId());
			return customer.getId();
		} else {
			s_logger.info("Stripe customer id " + user.getStripeCustomerId() + " is already exist in user table.");
			return user.getStripeCustomerId();
		}
	}


	/**
	 * The user's current type for this product chooses the path: BASIC creates a subscription,
	 * PREMIUM can only upgrade, PREMIUM_PP can only downgrade. A plan type other than PRO or
	 * PRO_PP, or any other user type, returns without writing a reply.
	 */
	public void doSubscription(User user, Token token, App product, String subscriptionType, HttpServletRequest request, 
			HttpServletResponse response, HttpSession session) throws IOException, AuthenticationException, InvalidRequestException,
	APIConnectionException, CardException, APIException {

		s_logger.info("doSubscription() method Invoked!");
		try {

			//Get the User Type
			UserType userType = AppOffering.getUserType(product, user);

			String email = request.getParameter("email");
			if (!SubscriptionType.PRO.toString().equals(subscriptionType) &&
					!SubscriptionType.PRO_PP.toString().equals(subscriptionType)) {
				return;
			}

			switch (userType) {
			case BASIC:
				//User is NOT subscribed to any plan(PRO or PRO++)
				//Create new Subscription Plan
				s_logger.info("Invoke createSubscription() method for user - " + user.getUserId());
				createSubscription(user, token, userType, product, subscriptionType, email, request, response, session);
				s_logger.info("User has been subscribed to " + product + " - " + subscriptionType);
				return;

			case PREMIUM:
				//User is subscribed to PRO plan and now upgrading to PRO++ plan.
				s_logger.info("Invoke downgradeSubscriptionPlan() method for user - " + user.getUserId());
				upgradeSubscription(user, userType, product, subscriptionType, email, request, response, session);
				return;

			case PREMIUM_PP:
				//User is subscribed to PREMIUM_PP plan and now downgrade to PREMIUM plan
				s_logger.info("Invoke downgradeSubscriptionPlan() method for user - " + user.getUserId());
				downgradeSubscription(user, userType, product, subscriptionType, email, request, response, session);
				return;
			default:
				break;
			}

		} catch (Exception e) {
			// The reply is the original exception's message whether or not recording the failure
			// succeeds; finally makes sure it is written even when postException itself throws.
			String msg = null;
			try {
				postException(e, user, product, subscriptionType, request);
				msg = e.getMessage();

			} catch (Exception ex) {
				s_logger.info("Failed to insert data: " + ExceptionUtil.getDetails(ex));
				msg = e.getMessage();
			} finally {
				response.getWriter().print(msg);
			}
		}
	}


	/**
	 * Setting source on an existing customer replaces its default card with the new token, so the
	 * new subscription is charged to the card just entered; failures are only logged and the
	 * caller continues with the card already on file.
	 */
	public static void updateDefaultCard(String tokenId, String customerId) {

		try {

			Map<String,Object> updateParams = new HashMap<String,Object>();
			Customer customer=  Customer.retrieve(customerId);
			updateParams.put("source", tokenId);
			customer.update(updateParams);

		} catch (Exception e) {
			s_logger.error("Failed to update the customer's default card: " + ExceptionUtil.getDetails(e));
		}
	}


	//Create new Subscription Plan
	public void createSubscription(User user, Token token,
			UserType userType, App product, String subscriptionType,
			String email, HttpServletRequest request,
			HttpServletResponse response, HttpSession session)
					throws AuthenticationException, InvalidRequestException,
					APIConnectionException, CardException, APIException,
					InterruptedException, IOException {
		try {

			s_logger.info("createSubscription() method invoked ...");

			s_logger.error("Stripe token received for user - " + user.getUserId());
			s_logger.info(getTokenDetails(token, email));
			String tokenId = token.getId();

			PaymentTrailDAO paymentTrailDAO = new PaymentTrailDAO();
			paymentTrailDAO.insert(user.getUserId(), email, ActivityType.PAYMENT_BUTTON_CLICKED, product.toString(), subscriptionType);
			s_logger.info("New record inserted in payment_trail table for user - " + user.getUserId() + " with subscription type - " + subscriptionType
					+ ", activity - " + ActivityType.PAYMENT_BUTTON_CLICKED);

			//First time subscription, if customer id doesn't exist in DB
			String customerId = getCustomerStripeId(user, tokenId);
			s_logger.error("Customer StripeId: " + customerId);

			// A newly created customer already received the token as its source, so the card is
			// replaced only for a customer id that was already stored on the user.
			if (StringUtil.isValid(user.getStripeCustomerId())) {
				//Update customer's default card
				updateDefaultCard(tokenId, customerId);
			}
			
			//Creates a Stripe subscription
			Subscription subscription = createStripeSubscription(customerId, product, subscriptionType); 
			
			s_logger.error("Customer subscription created successfully for User - " + user.getUserId());

			//Update user_type for PREMIUM or PREMIUM_PP in DB
			UserType userTypeInfo = SubscriptionType.PRO.toString().equals(subscriptionType) ? UserType.PREMIUM : UserType.PREMIUM_PP;
			// Getting the 'isSleep' variable from request just to add some sleep for tests
			boolean isSleep =  request.getAttribute("isSleep") != null ? (boolean) request.getAttribute("isSleep") : FALSE;

			// The ids are placed on the request so a caller can see the Stripe objects, and the
			// pause falls after the Stripe call but before any database write.
			if (isSleep) {
				request.setAttribute("customerId", customerId);
				request.setAttribute("subscriptionId", subscription.getId());
				Thread.sleep(5000);
			}

			// Records the move from BASIC to the new type in the status trail and refreshes the
			// session user before the success text is written.
			postSubscriptionActivity(customerId, subscription.getId(),user, product, userTypeInfo, email, subscriptionType, ActivityType.PAYMENT_SUCCEEDED,
					UserType.BASIC.toString(), userTypeInfo.toString(), USER_SUBSCRIPTION_SUCCESS, session);

			response.getWriter().print(PAYMENT_SUCCESS_MSG);

		} catch (Exception e) {

			// postException records the failure; the raw exception message is then written as the
			// reply.
			s_logger.error("Failed to create a new subscription for user - " + user.getUserId() + ", due to: " + ExceptionUtil.getDetails(e));
			postException(e, user, product, subscriptionType, request);
			response.getWriter().write(e.getMessage());
		}
	}


	//User is subscribed to PRO plan and now upgrading to PRO++ plan.
	public void upgradeSubscription(User user, UserType userType, App product, String subscriptionType,
			String email, HttpServletRequest request, HttpServletResponse response, HttpSession session) 
					throws IOException, AuthenticationException, InvalidRequestException, APIConnectionException, 
					CardException, APIException, InterruptedException {

		s_logger.info("upgradeSubscriptionPlan() method invoked ...");
		try {

			// If subscription is PRO and user clicked on PRO, this should not change anything
			if (SubscriptionType.PRO.toString().equals(subscriptionType)) {
				response.getWriter().print(ALREADY_SUBSCRIBED_TO_PRO);
				return;
			}

			PaymentTrailDAO paymentTrailDAO = new PaymentTrailDAO();
			paymentTrailDAO.insert(user.getUserId(), user.getEmail(), ActivityType.PLAN_UPGRADE_REQUESTED, product.toString(), subscriptionType);
			s_logger.info("New record inserted in payment_trail table for user - " + user.getUserId() + " with subscription type - " + subscriptionType
					+ ", activity - " + ActivityType.PLAN_UPGRADE_REQUESTED);

			String customerId = user.getStripeCustomerId();

			//Upadgrade / Downgrade customer's Subscription plan
			Subscription subscription = upgradeDowngradeSubscription(user, product, subscriptionType);
			// null means the plan change failed inside upgradeDowngradeSubscription, whose
			// exception was already logged, so no database rows are written.
			if (subscription == null) {
				s_logger.error("Stripe subscription plan was not changed for user - " + user.getUserId());
				response.getWriter().write(USER_PLAN_UPGRADED_FAILED);
				return;
			}

			// cancel_at_period_end true means the subscription would end when the current period
			// closes; clearing it keeps the changed plan running.
			if (subscription.getCancelAtPeriodEnd()) { //cancel_at_period_end = true
				reActivateSubscription(subscription);
			}

			// When 'isTest' is set on the request, the notification emails are skipped.
			boolean isTest = request.getAttribute("isTest") != null ? (boolean) request.getAttribute("isTest") : FALSE;

			// Getting the 'isSleep' variable from request just to add some sleep for tests
			boolean isSleep =  request.getAttribute("isSleep") != null ? (boolean) request.getAttribute("isSleep") : FALSE;
			if (isSleep) {
				request.setAttribute("customerId", customerId);
				request.setAttribute("subscriptionId", subscription.getId());
				Thread.sleep(5000); 
			}

			//Update user table with customer_id , subscription_id and user_type
			//user_type will be updated to PREMIUM_PP in DB
			postSubscriptionActivity(customerId, subscription.getId(), user, product, UserType.PREMIUM_PP, email, subscriptionType, ActivityType.PLAN_UPGRADED,
					UserType.PREMIUM.toString(), UserType.PREMIUM_PP.toString(), USER_PLAN_UPGRADED_SUCCESS, session);

			if (!isTest) {

				// subscriptionType is the target plan, so the email quotes the new monthly price,
				// for example GC_PRO_PP_SUBSCRIPTION_AMOUNT for a GC_EASY upgrade.
				int amt = getPlanAmount(subscriptionType, product);
				String subject = product + " subscription plan changed!";

				// Send notification to customer
				StringBuilder customerBody = new StringBuilder();
				customerBody.append("Hello ")
				.append(user.getName() != null ? user.getName() : "").append(",<br/><br/>")
				.append("Congratulations! You have successfully changed ").append(product)
				.append(" subscription plan from PRO to PRO++ plan.")
				.append(" You will be charged $").append(amt).append("/month from the next billing cycle.<br/><br/>")
				.append(EmailSender.buildEmailSignature("Acme Team"));

				// send email to sales
				StringBuilder salesBody = new StringBuilder();
				salesBody.append("Hello, <br/><br/>")
				.append("The customer has changed the ").append(product).append(" subscription plan from PRO to PRO++ plan. Find customer details below: <br/><br/>")
				.append("Name: ").append(user.getName() != null ? user.getName() : "").append("<br/>")
				.append("Email: ").append(user.getEmail()).append("<br/>")
				.append("User id: ").append(user.getUserId()).append("<br/><br/>")
				.append(EmailSender.buildEmailSignature("Acme Team"));

				StripeNotificationServlet.sendEmail(user.getEmail(), customerBody.toString(), subject);
				StripeNotificationServlet.sendEmail("Acme Team<sales@acme.example>", salesBody.toString(), subject);
			}

			response.getWriter().print(USER_PLAN_UPGRADED_SUCCESS);

		} catch (Exception e) {
			s_logger.error("Failed to upgrade the plan for user - " + user.getUserId() + ", due to: " + ExceptionUtil.getDetails(e));
			postException(e, user, product, subscriptionType, request);
			response.getWriter().write(USER_PLAN_UPGRADED_FAILED);
		}
	}


	//User is subscribed to PREMIUM_PP plan and now downgrade to PREMIUM plan.
	public void downgradeSubscription(User user, UserType userType, App product, String subscriptionType, String email,
			HttpServletRequest request, HttpServletResponse response, HttpSession session)
					throws IOException, AuthenticationException, InvalidRequestException,
					APIConnectionException, CardException, APIException, InterruptedException {

		s_logger.info("downgradeSubscriptionPlan() method invoked ...");
		try {

			// If subscription is PREMIUM_PP and user clicked on PRO++, this should not change anything
			if (SubscriptionType.PRO_PP.toString().equals(subscriptionType)) {
				response.getWriter().print(ALREADY_SUBSCRIBED_TO_PRO_PP);
				return;
			}

			PaymentTrailDAO paymentTrailDAO = new PaymentTrailDAO();
			paymentTrailDAO.insert(user.getUserId(), user.getEmail(), ActivityType.PLAN_DOWNGRADE_REQUESTED, product.toString(), subscriptionType);
			s_logger.info("New record inserted in payment_trail table for user - " + user.getUserId() + " with subscription type - " + subscriptionType
					+ ", activity - " + ActivityType.PLAN_DOWNGRADE_REQUESTED);

			String customerId = user.getStripeCustomerId();
			s_logger.error("Customer StripeId: " + customerId);

			//Upadgrade / Downgrade customer's Subscription plan
			Subscription subscription = upgradeDowngradeSubscription(user, product, subscriptionType);
			// A null result writes the downgrade failure text and skips every database write.
			if (subscription == null) {
				s_logger.error("Stripe subscription plan was not changed for user - " + user.getUserId());
				response.getWriter().write(USER_PLAN_DOWNGRADED_FAILED);
				return;
			}

			if (subscription.getCancelAtPeriodEnd()) { //cancel_at_period_end = true
				reActivateSubscription(subscription);
			}

			// When 'isTest' is set on the request, the notification emails are skipped.
			boolean isTest = request.getAttribute("isTest") != null ? (boolean) request.getAttribute("isTest") : FALSE;
			// Getting the 'isSleep' variable from request just to add some sleep for tests
			boolean isSleep =  request.getAttribute("isSleep") != null ? (boolean) request.getAttribute("isSleep") : FALSE;
			if (isSleep) {
				request.setAttribute("customerId", customerId);
				request.setAttribute("subscriptionId", subscription.getId());
				Thread.sleep(5000);
			}

			//Update user table with customer_id , subscription_id and user_type
			//user_type will be updated to PREMIUM in DB
			postSubscriptionActivity(customerId, subscription.getId(), user, product, UserType.PREMIUM, email, subscriptionType, ActivityType.PLAN_DOWNGRADED,
					UserType.PREMIUM_PP.toString(), UserType.PREMIUM.toString(), USER_PLAN_DOWNGRADED_SUCCESS, session);

			if (!isTest) {

				// The quoted amount is the price of the lower plan now in effect.
				int amt = getPlanAmount(subscriptionType, product);
				String subject = product + " subscription plan changed!";

				// Send notification to customer
				StringBuilder customerBody = new StringBuilder();
				customerBody.append("Hello ")
				.append(user.getName() != null ? user.getName() : "").append(",<br/><br/>")
				.append("Congratulations! You have successfully changed ").append(product)
				.append(" subscription plan from PRO++ to PRO plan.")
				.append(" You will be charged $").append(amt).append("/month from the next billing cycle.<br/><br/>")
				.append(EmailSender.buildEmailSignature("Acme Team"));

				// send email to sales
				StringBuilder salesBody = new StringBuilder();
				salesBody.append("Hello, <br/><br/>")
				.append("The customer has changed the ").append(product).append(" subscription plan from PRO++ to PRO plan. Find customer details below: <br/><br/>")
				.append("Name: ").append(user.getName() != null ? user.getName() : "").append("<br/>")
				.append("Email: ").append(user.getEmail()).append("<br/>")
				.append("User id: ").append(user.getUserId()).append("<br/><br/>")
				.append(EmailSender.buildEmailSignature("Acme Team"));

				StripeNotificationServlet.sendEmail(user.getEmail(), customerBody.toString(), subject);
				StripeNotificationServlet.sendEmail("Acme Team<sales@acme.example>", salesBody.toString(), subject);
			}

			response.getWriter().print(USER_PLAN_DOWNGRADED_SUCCESS);

		} catch (Exception e) {
			s_logger.error("Failed to downgrade the plan for user - " + user.getUserId() + ", due to: " + ExceptionUtil.getDetails(e));
			postException(e, user, product, subscriptionType, request);
			response.getWriter().write(USER_PLAN_DOWNGRADED_FAILED);
		}
	}


	//Upadgrade / Downgrade customer's Subscription plan
	public Subscription upgradeDowngradeSubscription(User user, App product, String subscriptionType) {

		Subscription subscription = null;
		try {

			String planId = getPlanId(product, subscriptionType);
			String subscriptionId = getSubscriptionId(product, user);

			subscription = Subscription.retrieve(subscriptionId);

			// Map to modify subscription plan
			Map<String, Object> item = new HashMap<String, Object>();
			// Passing the existing item's id replaces that item's plan instead of adding a second
			// item; subscriptions made by createStripeSubscription have exactly one item.
			item.put("id", subscription.getSubscriptionItems().getData().get(0).getId());
			item.put("plan", planId);

			Map<String, Object> items = new HashMap<String, Object>();
			items.put("0", item);

			Map<String, Object> params = new HashMap<String, Object>();
			// With proration off there is no immediate charge or credit; the new price applies
			// from the next billing cycle, as the plan-change emails state.
			params.put("prorate", false);
			params.put("items", items);

			subscription = subscription.update(params);

		} catch (Exception e) {
			s_logger.error("Failed to upgrade or downgrade subscription plan to " + subscriptionType 
					+ " for user - " + user.getUserId() + ", due to exception - " + ExceptionUtil.getDetails(e));
			subscription = null;
		}

		return subscription;
	}


	/**
	 * Each product keeps its own subscription id on the user, while the Stripe customer id is
	 * shared; a product outside the three gives null.
	 */
	public static String getSubscriptionId(App product, User user) {

		switch (product) {
		case GC_EASY:
			return user.getStripeSubscriptionId();
		case FAST_THREAD:
			return user.getFtStripeSubscriptionId();
		case HEAP_HERO:
			return user.getHhStripeSubscriptionId();
		default:
			return null;
		}
	}


	/**
	 * Clears the pending cancellation on Stripe; the updated object is discarded and failures are
	 * only logged, so callers carry on either way.
	 */
	public static void reActivateSubscription(Subscription subscription) {

		try {

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("cancel_at_period_end", false);

			subscription.update(params);

		} catch (Exception e) {
			s_logger.error("Failed to reactivate the subscription - " + ExceptionUtil.getDetails(e));
		}
	}


	/**
	 * Maps a plan type string and product to the configured amount, for example "PRO" with
	 * FAST_THREAD gives FT_PRO_SUBSCRIPTION_AMOUNT; a type other than PRO or PRO_PP, or another
	 * product, gives 0.
	 */
	public static int getPlanAmount(String planType, App product) {

		SubscriptionType type = SubscriptionType.lineantValueOf(planType);
		switch (product) {
		case GC_EASY:
			switch (type) {
			case PRO:
				return GC_PRO_SUBSCRIPTION_AMOUNT;
			case PRO_PP:
				return GC_PRO_PP_SUBSCRIPTION_AMOUNT;
			default:
				return 0;
			}
		case FAST_THREAD:
			switch (type) {
			case PRO:
				return FT_PRO_SUBSCRIPTION_AMOUNT;
			case PRO_PP:
				return FT_PRO_PP_SUBSCRIPTION_AMOUNT;
			default:
				return 0;
			}
		case HEAP_HERO:
			switch (type) {
			case PRO:
				return HH_PRO_SUBSCRIPTION_AMOUNT;
			case PRO_PP:
				return HH_PRO_PP_SUBSCRIPTION_AMOUNT;
			default:
				return 0;
			}
		default:
			break;
		}

		return 0;
	}


	/**
	 * The user row is written first because setSessionValue, called last, reloads the user from
	 * the database; the payment trail and status trail rows in between record the activity and the
	 * type change.
	 */
	public static void postSubscriptionActivity(String customerId, String subscriptionId, User user, App product, UserType userType,
			String email, String planType, ActivityType activityType, String prevUserType, String currUserType,
			String message, HttpSession session) throws AuthenticationException, InvalidRequestException,
	APIConnectionException, CardException, APIException {

		//Update user table with customer_id , subscription_id and user_type
		updateUserAfterSubscription(customerId, subscriptionId, user, product, userType);
		s_logger.info("Customer subscription detailed updated in DB");

		//Update payment_trail table
		PaymentTrailDAO paymentTrailDAO = new PaymentTrailDAO();
		paymentTrailDAO.insert(user.getUserId(), email, activityType, product.toString(), planType);
		s_logger.info("New record inserted in payment_trail table for user - " + user.getUserId() + " with product - "
				+ product + ", Subscription Plan - " + planType + ", activity - " + activityType);

		//Insert a new row in table stripesubscription_status_trail 
		StripeSubscriptionStatusTrailDAO stripeSubscriptionStatusTrailDAO = new StripeSubscriptionStatusTrailDAO();
		stripeSubscriptionStatusTrailDAO.insert(user.getUserId(), product.toString(), prevUserType, currUserType);
		s_logger.info("New record inserted in stripesubscription_status_trail table for user - " + user.getUserId()
				+ " with product - "
				+ product + ", prev_user_type - " + prevUserType + ", curr_user_type - " + currUserType);

		//Set user in session
		setSessionValue(user, message, session);
		s_logger.info("Updated user " + user.getUserId() + " in session after creating a subscription for user - " + user.getUserId());
	}


	/**
	 * A user counts as paying for a product only when both the shared Stripe customer id and that
	 * product's subscription id pass StringUtil.isValid; any exception gives false.
	 */
	public static boolean isOurPaidCustomer(User user, App product) {

		try {

			switch (product) {
			case GC_EASY:
				return StringUtil.isValid(user.getStripeCustomerId()) && StringUtil.isValid(user.getStripeSubscriptionId()) ? TRUE : FALSE;
			case FAST_THREAD:
				return StringUtil.isValid(user.getStripeCustomerId()) && StringUtil.isValid(user.getFtStripeSubscriptionId()) ? TRUE : FALSE;
			case HEAP_HERO:
				return StringUtil.isValid(user.getStripeCustomerId()) && StringUtil.isValid(user.getHhStripeSubscriptionId()) ? TRUE : FALSE;
			default:
				return FALSE;
			}

		} catch (Exception e) {
			s_logger.error("Error while checking customer id and subscription id in DB - " + ExceptionUtil.getDetails(e));
			return FALSE;
		}
	}


	/**
	 * Only the status "canceled", in any letter case, counts as inactive; every other status is
	 * active, and a status that cannot be read gives false.
	 */
	public static boolean isActiveSubscriber(Subscription subscription) {

		try {
			if(subscription.getStatus().equalsIgnoreCase("canceled")) {
				return FALSE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to get status of subscription - " + ExceptionUtil.getDetails(e));
			return FALSE;
		}

		return TRUE;
	}


	/**
	 * current_period_end is in Unix seconds while Date takes milliseconds, so 86,400 becomes
	 * 86,400,000; the result is true only once the current time is after that moment, and false on
	 * any error.
	 */
	public static boolean isSubscriptionCanceled(Subscription subscription) {

		Date currentDate = new Date();

		try {
			Date subscriptionEndDate = new Date(subscription.getCurrentPeriodEnd() * 1000L);
			if (currentDate.after(subscriptionEndDate)) {
				return TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Filed to get subscription end date status - " + ExceptionUtil.getDetails(e));
		}

		return FALSE;
	}


	/**
	 * SimpleDateFormat accepts a Number as milliseconds and prints a three-letter month, the
	 * unpadded day and a four-digit year, using the JVM's default time zone and locale; any
	 * failure gives "".
	 */
	public static String getSubscriptionEndDate(Subscription subscription) {

		try {

			Long d = subscription.getCurrentPeriodEnd() * 1000L;
			SimpleDateFormat formater = new SimpleDateFormat("MMM d, yyyy");
			return formater.format(d);
		} catch (Exception e) {
			s_logger.error("Failed to get subscription end date - " + ExceptionUtil.getDetails(e));
			return "";
		}
	}


	/**
	 * Fetches a Stripe subscription by id and returns it, or null on any failure. A connection
	 * failure also redirects the user to the error page with NETWORK_ERROR, while other failures
	 * are only logged.
	 */
	public static Subscription getStripeSubscriptionId(String id, HttpServletResponse response, HttpServletRequest request, App app) {

		Subscription subscription = null;

		try {
			subscription = Subscription.retrieve(id);

		} catch (APIConnectionException e) {
			s_logger.error("Filed to retrieve subscription by subscription id: " + ExceptionUtil.getDetails(e));
			try {
				UserErrorUtil.redirectErrorPage(NETWORK_ERROR , request, response, app);
			} catch (Exception ioe) {
				s_logger.error("Error while setting erorr and returning to error page: " + ExceptionUtil.getDetails(ioe));
			}

		} catch (Exception e) {
			s_logger.error("Filed to retrieve subscription by subscription id: " + ExceptionUtil.getDetails(e));
		}

		return subscription;
	}


	/**
	 * Records a failed attempt: addBillData writes the bill row (card errors only) and the session
	 * error text, then a PAYMENT_FAILED trail row is added using the email from the request
	 * parameter rather than the user object.
	 */
	public static void postException(Exception e, User user, App product, String subscriptionType, 
			HttpServletRequest request) {

		s_logger.error("Failed to create stripe subscription for user id: " + user.getUserId() + ", because: " + ExceptionUtil.getDetails(e));

		addBillData(e, user, PaymentStatus.FAILED, e.getMessage(), product, subscriptionType, request);
		s_logger.info("Failure reason inserted into bill table");

		String email = request.getParameter("email");
		PaymentTrailDAO paymentTrailDAO = new PaymentTrailDAO();
		paymentTrailDAO.insert(user.getUserId(), email, ActivityType.PAYMENT_FAILED, product.toString(), subscriptionType);
		s_logger.info("New record inserted in payment_trail table for user - " + user.getUserId() + " with activity - " + ActivityType.PAYMENT_FAILED);
	}
}
