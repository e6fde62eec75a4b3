/*
 * Receives Stripe webhook events over HTTP and applies them to local users, bill records and email
 * notifications. doGet and doPost both route into doProcess, which configures the Stripe client,
 * parses the posted event, re-fetches it from Stripe outside test mode and passes
 * payment-succeeded, payment-failed and subscription-deleted events to their handlers; every other
 * type is ignored. Each of the three dispatched handlers skips event ids already in the event
 * trail, resolves plan, product, customer and card through the Stripe API, waits for the matching
 * local user and records the event id. Depending on the event, it then updates user types, writes
 * a bill row and, outside test mode, sends emails. The static helpers build the HTML email bodies,
 * map plan ids to subscription and user types, and wrap the DAO inserts.
 */
package com.renvalor.common.payment;

import com.stripe.Stripe;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.exception.StripeException;
import com.stripe.model.Card;
import com.stripe.model.Customer;
import com.stripe.model.Event;
import com.stripe.model.ExternalAccount;
import com.stripe.model.ExternalAccountCollection;
import com.stripe.model.Invoice;
import com.stripe.model.InvoiceLineItem;
import com.stripe.model.Plan;
import com.stripe.model.Product;
import com.stripe.model.Subscription;
import com.stripe.model.SubscriptionItem;
import com.stripe.net.APIResource;
import com.renvalor.common.dao.StripeEventTrailDAO;
import com.renvalor.common.dao.StripeSubscriptionStatusTrailDAO;
import com.renvalor.common.entity.SubscriptionType;
import com.renvalor.dao.UserDAO;
import com.renvalor.diamondgc.dao.GCBillDAO;
import com.renvalor.diamondgc.entity.GCBillData;
import com.renvalor.diamondgc.entity.PaymentFailureReason;
import com.renvalor.diamondgc.entity.PaymentStatus;
import com.renvalor.diamondgc.entity.StripeEventTrailData;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.servlet.SignupServlet;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StripeNotificationServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(StripeNotificationServlet.class);

	/**
	 * Subject suffixes: each handler prefixes one with the product name and a space, so a failed
	 * payment gives "<product name> payment failed!".
	 */
	public static final String CUSTOMER_SUBJECT_SUBSCRIPTION_SUCCESS = "payment received!";
	public static final String SLAES_SUBJECT_SUBSCRIPTION_SUCCESS = "new subscription!";
	public static final String SUBJECT_SUBSCRIPTION_FAILED = "payment failed!";
	public static final String SUBJECT_SUBSCRIPTION_EXPIRED = "subcription expired!";

	/**
	 * Stripe event type strings; doProcess compares the event's type against the first three with
	 * equals, so matching is exact and case-sensitive.
	 */
	public static final String EVENT_SUBSCRIPTION_DELETED = "customer.subscription.deleted";
	public static final String EVENT_INVOICE_SUCCEEDED = "invoice.payment_succeeded";
	public static final String EVENT_INVOICE_FAILED = "invoice.payment_failed";
	public static final String EVENT_CARD_EXPIRED = "customer.source.expiring";

	public static final String GC_PRODUCT_NAME = "GCeasy monthly subscription";
	public static final String FT_PRODUCT_NAME = "FastThread monthly subscription";

	public static final String SIGNATURE_NAME = "Acme Team";
	public static final String SALES_EMAIL = "Acme Team<sales@acme.example>";

	/**
	 * Prefixes for the card-update link built by getUpdateCardURL, which appends the Base64 app
	 * name after the trailing parameter and then an id parameter.
	 */
	public static final String GC_UPDATE_CARD = "https://gc-tool.example/update-card.jsp?a=";
	public static final String FT_UPDATE_CARD = "https://thread-tool.example/update-card.jsp?a=";

	/**
	 * Both verbs share doProcess; any exception reaching this level is logged and not rethrown, so
	 * the container sees a normal return.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to handle Stripe Notification event: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to handle Stripe Notification event: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * All work runs inside one try, so any Exception from configuration, body parsing, the Stripe
	 * re-fetch or a handler is logged here rather than passed to doGet or doPost.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException,
			AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException, StripeException {
		try {
			// Stripe.apiKey and the API base are static, process-wide settings, so they are set
			// again from the payment properties on every request before any Stripe call; the base
			// falls back to the live endpoint when the property is absent.
			Stripe.apiKey = FileUtil.loadPaymentProperties().getProperty("SECRET_KEY");
			Stripe.overrideApiBase(FileUtil.loadPaymentProperties().getProperty(StripePaymentServlet.STRIPE_API_BASE, Stripe.LIVE_API_BASE));

			// The whole body is read as a string and deserialized with the Stripe library's own
			// Gson instance; the later casts of event.getData().getObject() to Invoice or
			// Subscription depend on that deserializer.
			String rawJson = IOUtils.toString(request.getInputStream());
			Event event = APIResource.GSON.fromJson(rawJson, Event.class);

			// isTest is a request attribute, which only server-side code can set, not a client
			// parameter; when absent it is false. In test mode the parsed body is used as the
			// event, user lookups wait less and no email is sent.
			boolean isTest = request.getAttribute("isTest") != null ? (Boolean) request.getAttribute("isTest") : Boolean.FALSE;

			if (!isTest) {
				// load the event from Stripe so that only events issued for this account are processed
				event = Event.retrieve(event.getId());
			}

			// Each handler returns on its own; any exception thrown by one falls to the catch
			// below and is only logged.
			if (event.getType().equals(EVENT_INVOICE_SUCCEEDED)) {
				handleInvoiceSucceeded(event, isTest, request);
				return;
			}

			if (event.getType().equals(EVENT_INVOICE_FAILED)) {
				handleInvoiceFailed(event, isTest);
				return;
			}

			// Any other event type, including the card-expiring constant, is acknowledged without
			// action.
			if (!event.getType().equals(EVENT_SUBSCRIPTION_DELETED)) {
				return;
			}

			handleSubscriptionDeleted(event, isTest);
			return;

		} catch (Exception e) {
			// No branch writes to the response, so the container's default reply goes back whether
			// the event was handled, skipped or failed.
			s_logger.error("Failed to get stripe webhook event: " + ExceptionUtil.getDetails(e));
		}
	}

	public static void handleInvoiceSucceeded(Event event, Boolean isTest, HttpServletRequest request) throws Exception {
		s_logger.info("Webhook payment suceeded event : " + event);

		// The trail is keyed by Stripe event id and a row exists only after insertEventTrailData
		// below. A redelivered event is dropped here, but one that stopped before that insert, for
		// example because no local user was found, is processed again on redelivery.
		StripeEventTrailData stripeEventData = new StripeEventTrailDAO().selectByEventId(event.getId());
		// skip events that were already processed
		if(stripeEventData != null) {
			s_logger.info("Duplicate event notification. Event will not be processed: " + event.getId());
			return;
		}
		SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy");

		// Only the first invoice line is read; its plan decides the product, plan id and billing
		// period.
		Invoice invoiceInfo = (Invoice) event.getData().getObject();
		String customerId = invoiceInfo.getCustomer();
		Plan plan = invoiceInfo.getLines().getData().get(0).getPlan();

		// Customer and Product are fetched live from Stripe; a failure here ends handling before
		// anything is written locally.
		Customer stripeCustomerData = Customer.retrieve(customerId);
		// The customer's first payment source is cast to Card; a source of another type throws and
		// ends handling through doProcess's catch.
		Card customerSourceData = (Card) stripeCustomerData.getSources().getData().get(0);

		Product product = Product.retrieve(plan.getProduct());
		String productName = product.getName();

		String customerName = (String) stripeCustomerData.getMetadata().get("customer_name");
		String last4Digits = customerSourceData.getLast4();
		String planName = plan.getNickname();
		String planId = plan.getId();
		String receiptNumber = invoiceInfo.getNumber(); // identical to invoice number
		String invoiceNumber = invoiceInfo.getNumber();
		// Stripe timestamps are in seconds, so they are multiplied by 1000 to give the
		// milliseconds Date expects; the arithmetic is done in long.
		String startDate = formatter.format(new Date(invoiceInfo.getLines().getData().get(0).getPeriod().getStart() * 1000));
		String endDate = formatter.format(new Date(invoiceInfo.getLines().getData().get(0).getPeriod().getEnd() * 1000));
		String paymentDate = formatter.format(new Date(event.getCreated() * 1000));

		// Plan amounts are in the smallest currency unit, and integer division keeps whole units
		// only: 4999 becomes 49 and is later shown as "$49.00".
		int amount = (int) (plan.getAmount() / 100);

		// The lookup may wait for the user row up to a bound of 5 in test mode and 30 otherwise;
		// the unit is the DAO's.
		int sleepTimeout = isTest ? 5 : 30;
		User userData = new UserDAO().waitAndSelectByStripeCustomerId(customerId, sleepTimeout);

		if (userData == null) {
			s_logger.info("Unable to find user in the DB for the stripe Customer Id: " + customerId);
			return;
		}

		// Null for a plan id not listed in getSubscriptionPlan; it is stored as is in the trail
		// and bill rows.
		String subscriptionPlanType = getSubscriptionPlan(planId);

		// Recording the event id here, before any user update or email, is what makes a later
		// redelivery of this event stop at the duplicate check.
		insertEventTrailData(event, userData, EVENT_INVOICE_SUCCEEDED, productName, subscriptionPlanType);

		// PREMIUM or PREMIUM_PP for the known plan ids; only the type column for this product is
		// changed.
		UserType userType = getUserType(planId);

		// update user type
		updateUserTypeForSuccessEvent(userData, planId, productName, userType);
		// if is it is first subscription  or last record is canceled, new subscription/renewal email will be sent to sales team
		List<GCBillData> billData = new GCBillDAO().selectByProductType(userData.getUserId(), productName);
		if ((billData.size() < 1 || isLastRecordCanceled(billData, productName)) && !isTest) {
			String salesSubsject = productName + " " + SLAES_SUBJECT_SUBSCRIPTION_SUCCESS;
			String salesEmailbody = buildPaymentSuccessSalesEmailBody(userData.getName(), productName, planName, userData.getEmail(), amount);
			// sendEmail throws on failure, so a failed sales email stops this method before the
			// customer email and the PAID bill row.
			sendEmail(SALES_EMAIL, salesEmailbody, salesSubsject);
			s_logger.info("Subscription renewal email sent to Sales team - " + SALES_EMAIL);
		}

		UserType prevUserType = AppOffering.getUserType(App.lineantValueOf(productName), userData);
		// record a status trail entry when the user was on BASIC for this product
		if (UserType.BASIC.equals(prevUserType)) {
			// insertStripeSubscriptionStatusTrail calls toString on both types, so userType must
			// be non-null here, meaning the plan id must be one getUserType knows.
			insertStripeSubscriptionStatusTrail(userData, productName, userType, UserType.BASIC, EVENT_INVOICE_SUCCEEDED);
		}

		if (!isTest) {
			String customerSubject = productName + " " + CUSTOMER_SUBJECT_SUBSCRIPTION_SUCCESS;
			String customerEmailTemplate = buildPaymentSuccessCustomerEmailBody(receiptNumber, invoiceNumber, paymentDate, last4Digits, startDate, endDate, productName, subscriptionPlanType,
					amount, userData, request);

			// buildPaymentSuccessCustomerEmailBody adds no signature, unlike the other body
			// builders, so it is appended here; the logged template is the body without it.
			String customerEmailBody = customerEmailTemplate + EmailSender.buildEmailSignature(SIGNATURE_NAME);

			s_logger.info("Built payment success email template for user - " + userData.getEmail() + ", Template - " + customerEmailTemplate);
			sendEmail(userData.getEmail(), customerEmailBody, customerSubject);

			s_logger.info("Subscription renewal email sent to customer - " + userData.getEmail());
		}

		// The PAID row uses the invoice's own date, in seconds times 1000, as billing date and is
		// written last, after all emails.
		insertBillData(userData, amount, PaymentStatus.PAID, null, productName, subscriptionPlanType, invoiceInfo.getId(), new Date(invoiceInfo.getDate() * 1000), invoiceNumber, receiptNumber,
				last4Digits);

	}

	/**
	 * Follows the success path for the duplicate check, Stripe lookups and user wait, but leaves
	 * the user's type unchanged. It records the event, writes a FAILED bill row with the
	 * invoice-failed reason and, outside test mode, emails the sales team and then the customer.
	 * The card brand is also read, for the customer template.
	 */
	public void handleInvoiceFailed(Event event, Boolean isTest) throws AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
		s_logger.info("Webhook payment failed event : " + event);

		StripeEventTrailData stripeEventData = new StripeEventTrailDAO().selectByEventId(event.getId());

		if (stripeEventData != null) {
			s_logger.info("Duplicate event notification. Event will not be processed: " + event.getId());
			return;
		}
		Invoice invoice = (Invoice) event.getData().getObject();
		Customer customerData = Customer.retrieve(invoice.getCustomer());

		Plan plan = invoice.getLines().getData().get(0).getPlan();
		String planId = plan.getId();

		String customerName = (String) customerData.getMetadata().get("customer_name");

		Product product = Product.retrieve(plan.getProduct());
		String productName = product.getName();

		Card customerSourceData = (Card) customerData.getSources().getData().get(0);
		String last4Digits = customerSourceData.getLast4();
		String brand = customerSourceData.getBrand();

		int amount = (int) (plan.getAmount() / 100);
		String receiptNumber = invoice.getNumber(); // identical to invoice number
		String invoiceNumber = invoice.getNumber();

		int sleepTimeout = isTest ? 5 : 30;
		User userData = new UserDAO().waitAndSelectByStripeCustomerId(invoice.getCustomer(), sleepTimeout);

		if (userData == null) {
			s_logger.info("Unable to find user in the DB for the stripe Customer Id: " + invoice.getCustomer());
			return;
		}

		String subscriptionPlanType = getSubscriptionPlan(planId);

		AppOffering.getUserType(App.lineantValueOf(productName), userData);

		insertEventTrailData(event, userData, EVENT_INVOICE_FAILED, productName, subscriptionPlanType);

		String subject = "";

		s_logger.info("Subscription renewal failed for user - " + userData.getUserId());

		// The FAILED row is inserted before the emails, so it is kept even if sending fails.
		insertBillData(userData, amount, PaymentStatus.FAILED, PaymentFailureReason.INVOICE_FAILED.getDisplayText(), productName, subscriptionPlanType, invoice.getId(),
				new Date(invoice.getDate() * 1000), invoiceNumber, receiptNumber, last4Digits);

		if (!isTest) {
			String emailBody = failedPaymentEmailBody(customerName, userData, productName);

			subject = productName + " " + SUBJECT_SUBSCRIPTION_FAILED;

			sendEmail(SALES_EMAIL, emailBody, subject);

			s_logger.info("Subscription renewal failed email sent to Sales team - " + SALES_EMAIL);

			// If the template cannot be read or filled, the builder returns an empty string and
			// that empty body is still sent.
			String customerEmailBody = buildCustomerPaymentFailedEmailBody(productName, last4Digits, amount, subscriptionPlanType, brand, userData.getUserId());

			String customerSubject = productName + " " + SUBJECT_SUBSCRIPTION_FAILED;

			sendEmail(userData.getEmail(), customerEmailBody, customerSubject);

			s_logger.info("Subscription renewal failed email sent to the customer - " + userData.getEmail());

		}

	}

	/**
	 * Handles a deleted subscription: after the same duplicate check and user wait, it records the
	 * event, downgrades the product's type column to BASIC, writes a CANCELLED bill row and a
	 * status trail entry and, outside test mode, emails the customer and the sales team.
	 */
	public void handleSubscriptionDeleted(Event event, Boolean isTest) throws AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
		s_logger.info("Webhook subscription canceled event : " + event);

		StripeEventTrailData stripeEventData = new StripeEventTrailDAO().selectByEventId(event.getId());

		if (stripeEventData != null) {
			s_logger.info("Duplicate event notification. Event will not be processed: " + event.getId());
			return;
		}

		Subscription subscription = (Subscription) event.getData().getObject();
		Customer customerData = Customer.retrieve(subscription.getCustomer());
		String customerName = (String) customerData.getMetadata().get("customer_name");
		// The plan comes from the first subscription item, while the amount below is read from
		// subscription.getPlan(); both are dereferenced and so must be non-null.
		Plan plan = subscription.getSubscriptionItems().getData().get(0).getPlan();

		String planId = plan.getId();
		Product product = Product.retrieve(plan.getProduct());
		String productName = product.getName();

		// Same whole-unit division as the payment handlers, here taken from the subscription's
		// plan.
		int amount = (int) (subscription.getPlan().getAmount() / 100);
		Card customerSourceData = (Card) customerData.getSources().getData().get(0);
		String last4Digits = customerSourceData.getLast4();

		int sleepTimeout = isTest ? 5 : 30;
		User userData = new UserDAO().waitAndSelectByStripeCustomerId(subscription.getCustomer(), sleepTimeout);

		if (userData == null) {
			s_logger.info("Unable to find user in the DB for the stripe Customer Id: " + subscription.getCustomer());
			return;
		}

		String subscriptionPlanType = getSubscriptionPlan(planId);

		// Captured before the downgrade below, so the status trail records the type the user held
		// for this product before cancellation.
		UserType prevUserType = AppOffering.getUserType(App.lineantValueOf(productName), userData);

		insertEventTrailData(event, userData, EVENT_SUBSCRIPTION_DELETED, productName, subscriptionPlanType);

		// update user type
		updateUserTypeForFailedAndCanceledEvent(userData, productName);

		s_logger.info("Subscription is canceled for user - " + userData.getUserId());
		s_logger.info("UserType column updated with BASIC for user - " + userData.getUserId());

		// The CANCELLED row uses the subscription id in place of an invoice id, the cancellation
		// time as billing date and no invoice or receipt number. handleInvoiceSucceeded later
		// treats such a row at index 0 of the bill list as a reason to notify sales of a renewed
		// subscription.
		insertBillData(userData, amount, PaymentStatus.CANCELLED, PaymentFailureReason.SUBSCRIPTION_CANCELED.getDisplayText(), productName, subscriptionPlanType, subscription.getId(),
				new Date(subscription.getCanceledAt() * 1000), null, null, last4Digits);

		// Written for every cancellation that reaches this point, with BASIC as the new type; the
		// success path writes one only when the previous type was BASIC.
		insertStripeSubscriptionStatusTrail(userData, productName, prevUserType, UserType.BASIC, EVENT_SUBSCRIPTION_DELETED);

		if (!isTest) {
			String customerEmailBody = buildCancelEmailBodyForCustomer(customerName, productName);

			String salesEmailBody = buildCancelEmailBodyForSales(customerName, userData.getEmail(), productName);

			// Customer and sales team get the same subject; the customer email is sent first, so a
			// failure there stops the sales email.
			String subject = productName + " " + SUBJECT_SUBSCRIPTION_EXPIRED;

			sendEmail(userData.getEmail(), customerEmailBody, subject);

			s_logger.info("Subscription canceled email sent to customer - " + userData.getEmail());

			sendEmail(SALES_EMAIL, salesEmailBody, subject);

			s_logger.info("Subscription canceled email sent to Sales team - " + SALES_EMAIL);
		}

	}

	public void handleExpiredCard(Event event, Boolean isTest) {
		try {
			Card object = (Card) event.getData().getObject();
		} catch (Exception e) {
			s_logger.error("Failed to send email notification to the customer on card  expired - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Every notification goes through here, with the sales address passed as the first argument to
	 * EmailSender.send. Any failure is rethrown as IllegalStateException, which ends the calling
	 * handler at that point.
	 */
	public static void sendEmail(String email, String body, String subject) {
		try {
			EmailSender.send(SALES_EMAIL, email, subject, body, null, null, null);
		} catch (Exception e) {
			throw new IllegalStateException("Failed to send email: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Lists the customer's sources filtered to cards from a freshly retrieved copy of the
	 * customer, then deletes each one through the passed customer's source collection. Errors are
	 * logged and not rethrown; the loop stops at the first failure, so the cards after it stay.
	 */
	public static void removeAllCards(Customer customer) {
		try {
			Map<String, Object> cardParams = new HashMap<String, Object>();
			cardParams.put("object", "card");
			ExternalAccountCollection cards = Customer.retrieve(customer.getId()).getSources().all(cardParams);
			for (ExternalAccount card : cards.getData()) {
				customer.getSources().retrieve(card.getId()).delete();
				s_logger.info("Card " + card.getId() + " has been removed.");
			}
		} catch (Exception e) {
			s_logger.error("Failed to remove card: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * The name part is " <formatted name>," when customerName is valid and just "," otherwise,
	 * giving "Hello," for a missing name; the signature is part of the returned body.
	 */
	public static String buildCancelEmailBodyForCustomer(String customerName, String appName) {
		StringBuilder emailBody = new StringBuilder();

		String name = StringUtil.isValid(customerName) ? " " + SignupServlet.formatName(customerName) + "," : ",";

		emailBody.append("Hello").append(name).append(" <br/><br/>").append("Greetings. <br/><br/>").append("Your ").append(appName)
				.append(" subscription expired today. We appreciate your business. Thank you. <br/><br/>")
				.append(EmailSender.buildEmailSignature(SIGNATURE_NAME));

		return emailBody.toString();
	}

	/**
	 * customerName appears in the sentence, or "Customer" when it is invalid, and the extra Name
	 * line is added only when it is valid; the email address is always shown.
	 */
	public static String buildCancelEmailBodyForSales(String customerName, String email, String appName) {
		StringBuilder emailBody = new StringBuilder();

		emailBody.append("Hello Sales Team! <br/><br/>").append(StringUtil.isValid(customerName) ? customerName : "Customer").append(" has cancelled his ").append(appName)
				.append(" subscription. Please find customer details below: <br/><br/>").append("<strong>Email Id: ").append(email).append("</strong><br/>")
				.append((StringUtil.isValid(customerName) ? "<strong>Name: " + customerName + "</strong>" : "") + "<br/><br/>").append(EmailSender.buildEmailSignature(SIGNATURE_NAME));

		return emailBody.toString();
	}

	/**
	 * The body carries @{...} markers named after the inputMap keys that TextBuilder.buildText is
	 * given. A missing name becomes "-", and a missing phone or enterprise becomes "N/A".
	 */
	public static String failedPaymentEmailBody(String customerName, User userData, String appName) {

		Map<String, Object> inputMap = new HashMap<>();

		inputMap.put("name", StringUtil.isValid(customerName) ? customerName : "-");
		inputMap.put("email", userData.getEmail());
		inputMap.put("phone", userData.getPhoneNum() != null ? userData.getPhoneNum() : "N/A");
		inputMap.put("enterprise", userData.getEnterprise() != null ? userData.getEnterprise() : "N/A");

		StringBuilder emailBody = new StringBuilder();
		emailBody.append("Hello, <br/><br/>").append(appName).append(" payment failed. Here are the customer's contact details: <br/><br/>").append("Name: @{name} <br/>")
				.append("Email ID: @{email} <br/>").append("Contact Number: @{phone} <br/>").append("Enterprise Name: @{enterprise} <br/><br/>")
				.append(EmailSender.buildEmailSignature(SIGNATURE_NAME));

		return TextBuilder.buildText(emailBody.toString(), inputMap);
	}

	/**
	 * The invoice link's id and a parameters are the Base64 forms of the invoice number and app
	 * name, and its base comes from the current request through ShareURLUtil. No signature is
	 * added here. Any exception is logged and an empty string returned.
	 */
	public static String buildPaymentSuccessCustomerEmailBody(String receiptNumber, String invoicNumber, String paymentDate, String last4Digits, String startDate, String endDate,
			String appName, String planType, int amount, User userData, HttpServletRequest request) throws IOException {
		try {
			String invoiceId = CodecUtil.base64Encode(invoicNumber);
			StringBuilder invoiceURL = new StringBuilder();
			invoiceURL.append(ShareURLUtil.urlPrefix(request)).append("/payment-invoice-receipt.jsp?id=").append(invoiceId).append("&").append("a").append("=").append(CodecUtil.base64Encode(appName));

			String name = StringUtil.isValid(userData.getName()) ? " " + SignupServlet.formatName(userData.getName()) + "," : ",";

			StringBuilder builder1 = new StringBuilder();
			builder1.append("Hi" + name + " <br/><br/>").append("Thanks for choosing ").append(appName).append(". We received payment for order <strong>").append(invoicNumber)
					.append(".</strong><br/><br/>").append("You can view the invoice <a href=").append(invoiceURL.toString()).append(">here.</a>")
					.append("This link allows anyone to view your invoice, including contact information - avoid sharing it publicly.<br/><br/>")
					.append("Please contact us with any questions, we're always happy to help.<br/><br/>");

			return builder1.toString();

		} catch (Exception e) {
			s_logger.error("Failed to build email body in buildPaymentSuccessCustomerEmailBody(): " + ExceptionUtil.getBriefDetails(e));
			return "";
		}
	}

	public static String buildPaymentSuccessSalesEmailBody(String customerName, String productName, String planName, String emailId, int amount) {
		StringBuilder builder = new StringBuilder();
		String name = StringUtil.isValid(customerName) ? customerName : "-";
		builder.append("Hello, <br/><br/>").append("A new customer has become a paid subscriber. <br/><br/>").append("Customer Details <br/>").append("Name: ").append(name).append("<br/>").append("Email Id: ")
				.append(emailId).append("<br/>").append("Product Name: ").append(productName).append("<br/>").append("Plan Name: ").append(planName).append("<br/>").append("Amount: $").append(amount)
				.append(".00<br/><br/>").append(EmailSender.buildEmailSignature(SIGNATURE_NAME));

		return builder.toString();
	}

	/**
	 * Loads payment-failed-template.txt from the classpath as a plain file and fills it from
	 * inputMap. The resource URL's getFile keeps URL encoding, so "%20" is turned back into spaces
	 * before the file is opened; other encoded characters are left as they are. Any exception is
	 * logged and gives an empty string.
	 */
	public static String buildCustomerPaymentFailedEmailBody(String appName, String last4Digits, int amount, String planType, String brand, int userId) {

		try {

			ClassLoader classLoader = new StripeNotificationServlet().getClass().getClassLoader();
			File file = new File(classLoader.getResource("payment-failed-template.txt").getFile());

			String htmlTemplatePath = file.getAbsolutePath().replaceAll("%20", " ");
			InputStream is = new FileInputStream(htmlTemplatePath);

			BufferedReader buf = new BufferedReader(new InputStreamReader(is));
			String line = buf.readLine();
			StringBuilder sb = new StringBuilder();

			// Lines are rejoined with "\n", so the text ends with a newline even if the file did
			// not.
			while (line != null) {
				sb.append(line).append("\n");
				line = buf.readLine();
			}
			buf.close();
			String fileAsString = sb.toString();

			String amt = "$" + amount + ".00";

			// Only a plan type equal to PRO, ignoring case, stays PRO; anything else, including
			// PRO_PP or null, becomes PRO followed by "++". An amount of 49 shows as "$49.00".
			planType = SubscriptionType.PRO.toString().equalsIgnoreCase(planType) ? SubscriptionType.PRO.toString() : SubscriptionType.PRO.toString() + "++";

			Map<String, Object> inputMap = new HashMap<>();
			inputMap.put("productCompanyName", "Acme");
			inputMap.put("productName", appName);
			inputMap.put("planType", planType);
			inputMap.put("cardType", brand);
			inputMap.put("amount", amt);
			inputMap.put("last4Digits", last4Digits);
			// Empty for products other than the two with card-update pages; see getUpdateCardURL.
			inputMap.put("updateCard", getUpdateCardURL(appName, userId));

			return TextBuilder.buildText(fileAsString, inputMap);

		} catch (Exception e) {
			s_logger.error("Failed to build buildCustomerPaymentFailedEmailBody() - " + ExceptionUtil.getDetails(e));
			return "";
		}

	}

	/**
	 * Resolves the app from its name and appends the Base64 app name and the Base64 user id to the
	 * matching prefix; user id 42 is encoded from the string "42". HEAP_HERO and any other app
	 * give an empty string.
	 */
	public static String getUpdateCardURL(String appName, int userId) {
		StringBuilder builder = new StringBuilder();

		App app = App.lineantValueOf(appName);
		switch (app) {
		case GC_EASY:
			builder.append(GC_UPDATE_CARD).append(CodecUtil.base64Encode(appName)).append("&id=").append(CodecUtil.base64Encode(String.valueOf(userId)));
			return builder.toString();
		case FAST_THREAD:
			builder.append(FT_UPDATE_CARD).append(CodecUtil.base64Encode(appName)).append("&id=").append(CodecUtil.base64Encode(String.valueOf(userId)));
			return builder.toString();

		case HEAP_HERO:
		default:
			break;
		}
		return "";
	}

	/**
	 * Maps plan ids, compared ignoring case, to a subscription type: the three PRO ids give PRO,
	 * the PRO_PP ids and GC_SUBSCRIPTION_PLAN_ID give PRO_PP, and anything else gives null.
	 */
	public static String getSubscriptionPlan(String planId) {
		if (StripePaymentServlet.GC_PRO_SUBSCRIPTION_PLAN_ID.equalsIgnoreCase(planId) || StripePaymentServlet.FT_PRO_SUBSCRIPTION_PLAN_ID.equalsIgnoreCase(planId)
				|| StripePaymentServlet.HH_PRO_SUBSCRIPTION_PLAN_ID.equalsIgnoreCase(planId)) {
			return SubscriptionType.PRO.toString();
		} else if (StripePaymentServlet.GC_PRO_PP_SUBSCRIPTION_PLAN_ID.equalsIgnoreCase(planId) || StripePaymentServlet.FT_PRO_PP_SUBSCRIPTION_PLAN_ID.equalsIgnoreCase(planId)
				|| StripePaymentServlet.GC_SUBSCRIPTION_PLAN_ID.equalsIgnoreCase(planId) || StripePaymentServlet.HH_PRO_PP_SUBSCRIPTION_PLAN_ID.equalsIgnoreCase(planId)) {
			return SubscriptionType.PRO_PP.toString();
		}
		return null;
	}

	/**
	 * Same grouping as getSubscriptionPlan, giving PREMIUM for the PRO ids, PREMIUM_PP for the
	 * PRO_PP group and null otherwise. The comparison with GC_PRO_PP_SUBSCRIPTION_PLAN_ID uses
	 * equals, so that one alone is case-sensitive.
	 */
	public static UserType getUserType(String planId) {
		if (StripePaymentServlet.GC_PRO_SUBSCRIPTION_PLAN_ID.equalsIgnoreCase(planId) || StripePaymentServlet.FT_PRO_SUBSCRIPTION_PLAN_ID.equalsIgnoreCase(planId)
				|| StripePaymentServlet.HH_PRO_SUBSCRIPTION_PLAN_ID.equalsIgnoreCase(planId)) {
			return UserType.PREMIUM;
		} else if (StripePaymentServlet.GC_PRO_PP_SUBSCRIPTION_PLAN_ID.equals(planId) || StripePaymentServlet.FT_PRO_PP_SUBSCRIPTION_PLAN_ID.equalsIgnoreCase(planId)
				|| StripePaymentServlet.GC_SUBSCRIPTION_PLAN_ID.equalsIgnoreCase(planId) || StripePaymentServlet.HH_PRO_PP_SUBSCRIPTION_PLAN_ID.equalsIgnoreCase(planId)) {
			return UserType.PREMIUM_PP;
		}
		return null;
	}

	/**
	 * Writes all three per-product type columns at once. The column whose App name matches
	 * productName, ignoring case, gets userType, and the other two keep the values already in
	 * userData; a FAST_THREAD product name changes only the ft column.
	 */
	public static void updateUserTypeForSuccessEvent(User userData, String planId, String productName, UserType userType) {
		UserType gcUserType = App.GC_EASY.toString().equalsIgnoreCase(productName) ? userType : userData.getUserType();
		UserType ftUserType = App.FAST_THREAD.toString().equalsIgnoreCase(productName) ? userType : userData.getFtUserType();
		UserType hhUserType = App.HEAP_HERO.toString().equalsIgnoreCase(productName) ? userType : userData.getHhUserType();

		new UserDAO().updateUserTypeByUserId(gcUserType, ftUserType, hhUserType, userData.getUserId());

		s_logger.info("Updated user Type with: " + gcUserType + ", " + ftUserType + ", " + hhUserType + " for user - " + userData.getUserId());
	}

	/**
	 * Same three-column write as the success update, but the matching product's column is set to
	 * BASIC; a product name that matches no App leaves all three as they were.
	 */
	public static void updateUserTypeForFailedAndCanceledEvent(User userData, String productName) {
		UserType gcUserType = App.GC_EASY.toString().equalsIgnoreCase(productName) ? UserType.BASIC : userData.getUserType();
		UserType ftUserType = App.FAST_THREAD.toString().equalsIgnoreCase(productName) ? UserType.BASIC : userData.getFtUserType();
		UserType hhUserType = App.HEAP_HERO.toString().equalsIgnoreCase(productName) ? UserType.BASIC : userData.getHhUserType();

		new UserDAO().updateUserTypeByUserId(gcUserType, ftUserType, hhUserType, userData.getUserId());

		s_logger.info("Updated user Type with: " + gcUserType + ", " + ftUserType + ", " + hhUserType + " for user - " + userData.getUserId());
	}

	/**
	 * A failure here is logged and swallowed, so handling continues, but the event id stays
	 * unrecorded and a redelivery of it will not be caught by the duplicate check.
	 */
	public static void insertEventTrailData(Event event, User userData, String eventType, String productName, String subscriptionPlanType) {
		try {
			new StripeEventTrailDAO().insert(userData.getUserId(), event.getId(), eventType, productName, subscriptionPlanType);
			s_logger.info(
					"A new stripe event inserted into stripe_events_trail table for user - " + userData.getUserId() + " with event id - " + event.getId() + ", type - " + eventType);
		} catch (Exception e) {
			s_logger.info("Failed to insert event trail data - " + ExceptionUtil.getDetails(e));
		}

	}

	/**
	 * No exception handling: a failed bill insert propagates to the caller and on to doProcess's
	 * catch.
	 */
	public static void insertBillData(User userData, int amt, PaymentStatus paymentStatus, String failureReason, String product, String subscriptionPlanType, String invoiceId,
			Date billingDate, String invoiceNum, String ReceiptNum, String last4Digits) {

		new GCBillDAO().insert(userData.getUserId(), amt, paymentStatus, failureReason, product, subscriptionPlanType, invoiceId, billingDate, invoiceNum, ReceiptNum, last4Digits);
		s_logger.info(paymentStatus + " event: Data inserted into bill table for user - " + userData.getUserId());
	}

	/**
	 * Both types are converted with toString, so neither may be null.
	 */
	public static void insertStripeSubscriptionStatusTrail(User userData, String productName, UserType preUserType, UserType currUserType, String type) {
		new StripeSubscriptionStatusTrailDAO().insert(userData.getUserId(), productName, preUserType.toString(), currUserType.toString());
		s_logger.info(type + ": Data inserted into user_subscription_status_trail table for user - " + userData.getUserId() + ", Product - " + productName + ", prev_user_type - "
				+ preUserType.toString() + "curr_user_type - " + currUserType.toString());
	}

	/**
	 * Treats the element at index 0 as the latest record, relying on the order in which the bill
	 * DAO returns rows. Returns true only when that record is CANCELLED and belongs to the same
	 * product, ignoring case. An empty list, a null first record or any exception, such as a null
	 * status, gives false.
	 */
	public static boolean isLastRecordCanceled(List<GCBillData> billData, String product) {
		try {
			if (billData.size() == 0) {
				return Boolean.FALSE;
			}
			GCBillData lastRecord = billData.get(0);
			if (lastRecord == null) {
				return Boolean.FALSE;
			}

			if (lastRecord.getStatus().equals(PaymentStatus.CANCELLED) && lastRecord.getProduct().equalsIgnoreCase(product)) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.info("Failed to get last record from the bill table - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

}
