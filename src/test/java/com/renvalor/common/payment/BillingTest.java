/*
 * Drives the payment servlets against StripeStub and checks the user type, bills, payment_trail
 * rows and mails they leave behind. StripeStub's paid flag is static, and serveStandIn swaps the
 * uploadDir system property, so both are JVM-wide; stripePaid() sets them up and unpaid() after
 * each test resets them, so no test leaks a paid setup into the next. Without stripePaid() a
 * subscription is expected to be declined. Each test creates its own user with a unique email, so
 * rows from other tests never match its queries.
 */
package com.renvalor.common.payment;

import static com.renvalor.AcctTestSupport.email;
import static com.renvalor.AcctTestSupport.mails;
import static com.renvalor.AcctTestSupport.newUser;
import static com.renvalor.AcctTestSupport.request;
import static com.renvalor.AcctTestSupport.serveStandIn;
import static com.renvalor.AcctTestSupport.stopStandIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.StripeEventTrailDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.diamondgc.dao.GCBillDAO;
import com.renvalor.diamondgc.entity.ActivityType;
import com.renvalor.diamondgc.entity.GCBillData;
import com.renvalor.diamondgc.entity.PaymentStatus;
import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.entity.UserType;
import com.renvalor.stubs.StripeStub;
import com.renvalor.util.App;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Billing jobs through their servlets behind the licence gate, against the Stripe stand-in: unpaid by default,
 * paid only when the test serves its own and says so.
 */
class BillingTest {

	/** A Stripe stand-in of this JVM, answering paid, named by STRIPE_API_BASE until the test ends. */
	private static void stripePaid() throws Exception {
		StripeStub.setPaid(true);
		// StripeStub is served under /stripe, and the URL in payment.properties is rewritten to
		// its port.
		serveStandIn("/stripe", new StripeStub(), "payment.properties");
	}

	@AfterEach
	void unpaid() {
		// Runs after every test, even one that never called stripePaid(); stopStandIn() does
		// nothing when no server was started.
		StripeStub.setPaid(false);
		stopStandIn();
	}

	/**
	 * Builds the POST parameters StripePaymentServlet reads for a new subscription: the card token
	 * as a JSON string, the user's email and the plan name.
	 */
	private static MockHttpServletRequest subscribeRequest(User user, String plan) {
		MockHttpServletRequest request = request(App.GC_EASY, user);
		request.setParameter("IS_UPGRADE_DOWNGRADE", "false");
		request.setParameter("token", "{\"id\":\"tok_visa\",\"card\":{\"last4\":\"4242\"}}");
		request.setParameter("email", user.getEmail());
		request.setParameter("SUBSCRIPTION_PLAN_TYPE", plan);
		return request;
	}

	/**
	 * Returns the user's payment_trail activities in insertion order (by id), so a test can assert
	 * the exact sequence of events; an unknown activity name makes valueOf throw and fails the
	 * test.
	 */
	private static List<ActivityType> trail(User user) throws Exception {
		List<ActivityType> trail = new ArrayList<>();
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement select = cxn.prepareStatement("SELECT activity_type FROM payment_trail WHERE user_id = ? ORDER BY id")) {
			select.setInt(1, user.getUserId());
			ResultSet rows = select.executeQuery();
			while (rows.next()) {
				trail.add(ActivityType.valueOf(rows.getString(1)));
			}
		}
		return trail;
	}

	@Test
	void declinedCardLeavesUserBasic() throws Exception {
		// No stripePaid() here, so the payment is expected to be declined.
		User user = newUser(email("declined"), "Secret@1");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new StripePaymentServlet().doPost(subscribeRequest(user, "PRO"), response);

		assertEquals("Your card was declined.", response.getContentAsString());
		assertEquals(UserType.BASIC, new UserDAO().select(user.getUserId()).getUserType());
		List<GCBillData> bills = new GCBillDAO().selectByProductType(user.getUserId(), App.GC_EASY.toString());
		assertEquals(1, bills.size());
		// A declined payment still leaves exactly one bill, marked FAILED with the decline text as
		// its reason.
		assertEquals(PaymentStatus.FAILED, bills.get(0).getStatus());
		assertEquals("Your card was declined.", bills.get(0).getFailureReason());
		assertEquals(List.of(ActivityType.PAYMENT_BUTTON_CLICKED, ActivityType.PAYMENT_FAILED), trail(user));
	}

	@Test
	void paidSubscriptionUpgradesBillsAndMails() throws Exception {
		// Must run before the payment servlet is called, so the servlet is configured with the
		// port of the server started here.
		stripePaid();
		User user = newUser(email("paid"), "Secret@1");
		MockHttpServletRequest request = subscribeRequest(user, "PRO");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new StripePaymentServlet().doPost(request, response);

		assertEquals(StripePaymentServlet.PAYMENT_SUCCESS_MSG, response.getContentAsString());
		User paid = new UserDAO().select(user.getUserId());
		assertEquals(UserType.PREMIUM, paid.getUserType());
		assertNotNull(paid.getGcSubscriptionStartDate());
		assertEquals(List.of(ActivityType.PAYMENT_BUTTON_CLICKED, ActivityType.PAYMENT_SUCCEEDED), trail(user));

		// Stripe's webhook: the stand-in's event for the first invoice, delivered twice, is handled once.
		String event = "{\"id\":\"evt_" + paid.getStripeSubscriptionId() + "\"}";
		for (int i = 0; i < 2; i++) {
			MockHttpServletRequest webhook = new MockHttpServletRequest("POST", "/stripe-webhook");
			webhook.setContent(event.getBytes(StandardCharsets.UTF_8));
			new StripeNotificationServlet().doPost(webhook, new MockHttpServletResponse());
		}
		// One event_trail row after two deliveries: the second delivery of the same event id is
		// not recorded again.
		assertEquals(1, new StripeEventTrailDAO().selectByUserId(user.getUserId()).size());
		List<GCBillData> bills = new GCBillDAO().selectByProductType(user.getUserId(), App.GC_EASY.toString());
		assertEquals(1, bills.size());
		assertEquals(PaymentStatus.PAID, bills.get(0).getStatus());
		// The PRO plan bills an amount of 10.
		assertEquals(10, bills.get(0).getAmount());
		// mails() polls for up to 10 s, because the receipt mail may arrive after the webhook
		// returns.
		assertTrue(mails(user.getEmail()).toString().contains("payment-invoice-receipt.jsp"));

		// The payment history lists the bill.
		PaymentHistoryBuilder history = new PaymentHistoryBuilder(request, new MockHttpServletResponse(), App.GC_EASY);
		// The table holds the invoice number Base64-encoded, so the test looks for the encoded
		// form.
		assertTrue(history.buildTbl(request, App.GC_EASY).contains(com.renvalor.util.CodecUtil.base64Encode(bills.get(0).getInvoiceNumber())));
		// Before cancelling, the plan status must not yet say the subscription cancels.
		assertFalse(history.buildPlanStatus().contains("Cancels"), history.buildPlanStatus());

		// Cancel: the subscription ends at the period end. A plain GET cancels nothing.
		request.getSession().setAttribute("user", paid);
		MockHttpServletResponse linkFollowed = new MockHttpServletResponse();
		new StripeCancelSubscriptionServlet().doGet(request, linkFollowed);
		// A GET, as when a link is followed, is refused with 405 and leaves no cancel record.
		assertEquals(405, linkFollowed.getStatus());
		assertFalse(trail(user).contains(ActivityType.SUBSCRIPTION_CANCELED));
		MockHttpServletResponse cancelled = new MockHttpServletResponse();
		new StripeCancelSubscriptionServlet().doPost(request, cancelled);
		assertTrue(trail(user).contains(ActivityType.SUBSCRIPTION_CANCELED), cancelled.getContentAsString());
		// At least two mails: the receipt and a second one sent after the cancel.
		assertTrue(mails(user.getEmail()).length() >= 2);
	}

	@Test
	void cardUpdateForwardsOnce() throws Exception {
		stripePaid();
		User user = newUser(email("card"), "Secret@1");
		new StripePaymentServlet().doPost(subscribeRequest(user, "PRO"), new MockHttpServletResponse());
		// The reloaded user, which now carries the Stripe data stored by the payment.
		MockHttpServletRequest request = request(App.GC_EASY, new UserDAO().select(user.getUserId()));
		request.setParameter("stripeToken", "tok_mastercard");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new StripeCardUpdateServlet().doPost(request, response);
		// A successful card update forwards to the payment history page instead of writing a body.
		assertEquals(App.GC_EASY.paymentHistoryPage(), response.getForwardedUrl());
		assertTrue(trail(user).contains(ActivityType.CARD_UPDATED));

		StripeStub.setPaid(false);
		// No stripeToken parameter, and the session holds the user as first created, from before
		// the payment.
		MockHttpServletRequest noToken = request(App.GC_EASY, user);
		MockHttpServletResponse refused = new MockHttpServletResponse();
		new StripeCardUpdateServlet().doPost(noToken, refused);
		// String.valueOf turns a missing attribute into "null", so the assert fails cleanly
		// instead of throwing.
		assertTrue(String.valueOf(noToken.getAttribute("RS_STATUS")).contains("Token"));
	}

	@Test
	void failedInvoiceEventRecordsFailedBill() throws Exception {
		User user = newUser(email("failed"), "Secret@1");
		// A unique customer id, so the webhook matches only this user.
		String customer = "cus_failed" + System.nanoTime();
		// Gives the user that customer id and a subscription with PREMIUM status without calling
		// Stripe.
		new UserDAO().updateStripeData(customer, "sub_x", null, null, UserType.PREMIUM, UserType.BASIC, UserType.BASIC, user.getUserId());
		// The nanoTime in the event id keeps it unique from run to run, so it is never taken as an
		// event already handled; unlike the paid test's bare id, this event carries the full
		// invoice body.
		String event = "{\"id\":\"evt_f" + System.nanoTime() + "\",\"object\":\"event\",\"type\":\"invoice.payment_failed\",\"created\":1700000000,"
				+ "\"data\":{\"object\":{\"id\":\"in_f\",\"object\":\"invoice\",\"customer\":\"" + customer + "\",\"number\":\"INV-F\",\"date\":1700000000,"
				+ "\"lines\":{\"object\":\"list\",\"data\":[{\"id\":\"ii_f\",\"object\":\"line_item\",\"plan\":{\"id\":\"GCTool-PRO-10\",\"object\":\"plan\","
				+ "\"amount\":1000,\"product\":\"prod_GCTool\"},\"period\":{\"start\":1700000000,\"end\":1702592000}}]}}}}";
		MockHttpServletRequest webhook = new MockHttpServletRequest("POST", "/stripe-webhook");
		webhook.setAttribute("isTest", Boolean.TRUE);
		webhook.setContent(event.getBytes(StandardCharsets.UTF_8));
		new StripeNotificationServlet().doPost(webhook, new MockHttpServletResponse());
		List<GCBillData> bills = new GCBillDAO().selectByProductType(user.getUserId(), App.GC_EASY.toString());
		assertEquals(PaymentStatus.FAILED, bills.get(0).getStatus());
		// The bill takes its invoice number from the invoice's "number" field.
		assertEquals("INV-F", bills.get(0).getInvoiceNumber());
	}
}
