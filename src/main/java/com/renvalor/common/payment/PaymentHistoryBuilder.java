/*
 * Builds the HTML fragments of a signed-in user's billing page for the GC_EASY, HEAP_HERO and
 * FAST_THREAD apps. The request-based constructor points the Stripe client at the configured key
 * and API base, then calls init. init reads the session user and checks whether that user holds
 * Stripe ids for the app. If so, it loads the Stripe subscription into the instance fields: cancel
 * flag, active flag, end date, plan label and status HTML. The instance render methods only read
 * those fields, so they show subscription state only after init has run. The static helpers turn
 * single GCBillData values into table text and fall back to "-".
 */
package com.renvalor.common.payment;

import com.stripe.Stripe;
import com.stripe.model.Subscription;
import com.renvalor.common.entity.SubscriptionType;
import com.renvalor.common.servlet.UpdatePersonnelDetailsServlet;
import com.renvalor.dao.UserDAO;
import com.renvalor.diamondgc.dao.GCBillDAO;
import com.renvalor.diamondgc.entity.GCBillData;
import com.renvalor.diamondgc.entity.PaymentStatus;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextBuilder;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PaymentHistoryBuilder {
	private static final Logger			s_logger				= LogManager.getLogger(PaymentHistoryBuilder.class);

	/**
	 * Message templates whose @{appName} and @{subscriptionURL} placeholders are filled by
	 * TextBuilder.buildText from the inputMap built in buildTopInfoPanel and getTopInfo.
	 */
	public static final String	INITIATED_CANCEL		= "You have canceled @{appName} subscription. However you can continue to enjoy premium feature till end of your billing cycle ";
	public static final String	SUBSCRIPTION_CANCLED	= "Your @{appName} subscription is canceled. To Subscribe again <strong><a href=\"@{subscriptionURL}\" class=\"\">click here</a></strong>.";
	public static final String	NOT_SUBSCRIBED			= "It looks like you have not subscribed yet. Please become <strong><a href=\"@{subscriptionURL}\" class=\"\">paid subscriber</a></strong>  and enjoy great benefits.";
	public static final String	TYPE					= "t";
	public static final String	CARD_UPDATE				= "card_update";
	/**
	 * Subscription state shared by all render methods; it keeps its Java defaults (false or null)
	 * unless init finds a paid customer and a non-null Stripe subscription.
	 */
	private boolean				cancelAtPeriodEnd;
	private boolean				isActiveSubscriber;
	private boolean				isOurPaidCustomer;
	private String				endDate;
	private String				planType;
	private String				apiKey;
	private User				user;
	private String				planStatus;

	
	public PaymentHistoryBuilder() {
	
	}
	
	public PaymentHistoryBuilder(HttpServletRequest req, HttpServletResponse resp, App app) {
		Stripe.apiKey = FileUtil.loadPaymentProperties().getProperty("SECRET_KEY");
		// When the payment properties lack the STRIPE_API_BASE entry, requests go to
		// Stripe.LIVE_API_BASE; setting the entry redirects every Stripe call to another endpoint.
		Stripe.overrideApiBase(FileUtil.loadPaymentProperties().getProperty(StripePaymentServlet.STRIPE_API_BASE, Stripe.LIVE_API_BASE));
		// Runs after the key and base are set because init fetches the subscription from Stripe.
		init(req, resp, app);
	}
	
	/**
	 * The no-argument constructor does not call this, so callers using it must call init or the
	 * setters themselves. Any exception is logged and swallowed, leaving the fields exactly as far
	 * as they had been filled, e.g. a failing Stripe lookup leaves planStatus null.
	 */
	public void init(HttpServletRequest req, HttpServletResponse resp, App app) {
		try {
			apiKey = FileUtil.loadPaymentProperties().getProperty("API_KEY");
			user = UpdatePersonnelDetailsServlet.getUserFromSession(req);
			isOurPaidCustomer = isOurPaidCustomer(user, app);
			if (isOurPaidCustomer) {
				StringBuilder sb = new StringBuilder();
				String subscriptionId = StripePaymentServlet.getSubscriptionId(app, user);
				Subscription sub = StripePaymentServlet.getStripeSubscriptionId(subscriptionId, resp, req, app);
				// A null subscription leaves isActiveSubscriber false, so planType is not set and
				// buildPlanStatus below renders the Canceled badge.
				if (sub != null) {
					cancelAtPeriodEnd = sub.getCancelAtPeriodEnd();
					isActiveSubscriber = StripePaymentServlet.isActiveSubscriber(sub);
					endDate = StripePaymentServlet.getSubscriptionEndDate(sub);
				}
				UserType userType = AppOffering.getUserType(app, user);
				// The plan label is set only for active, non-BASIC users: PREMIUM gives
				// app.toString() plus a space and SubscriptionType.PRO, while any other non-BASIC
				// type adds " ++" after that.
				if (isActiveSubscriber && !UserType.BASIC.equals(userType)) {
					planType = UserType.PREMIUM.equals(userType) ? sb.append(app.toString()).append(" ").append(SubscriptionType.PRO.toString()).toString()
							: sb.append(app.toString()).append(" ").append(SubscriptionType.PRO.toString()).append(" ++").toString();
				}
				// Built last because buildPlanStatus reads the flags, end date and plan label
				// assigned above.
				planStatus = buildPlanStatus();
			}
		} catch (Exception e) {
			s_logger.error("Failed to initialize the payment history page - " + ExceptionUtil.getDetails(e));
		}
	}
	
	public String buildPlanStatus() {
		StringBuilder sb = new StringBuilder();
		sb.append("<div class=\"current-plan-info\">")
			.append("<i class=\"fa fa-info-circle p-r-5\" aria-hidden=\"true\"></i>")
			.append("<strong style=\"font-size: 20px;\">Plan: ").append(getPlanType()).append("</strong>");
		// An inactive subscription gets only the Canceled badge. An active one gets the Active
		// badge, plus a "Cancels <endDate>" badge when Stripe will end it at the period end.
		if (!isActiveSubscriber()) {
			sb.append("<span class=\"badge badge-info\" style=\"background-color: #e3e8ee; color: #4f566b; position: absolute; margin-top: 2px; margin-left: 5px;\"> Canceled</span>");
		} else {
			sb.append("<span class=\"badge badge-info\" style=\"background-color: #fff0e0; color: #ff8400; position: absolute; margin-top: 2px; margin-left: 5px;\"> Active</span>");
			if (isCancelAtPeriodEnd()) {
				sb.append("<span class=\"badge badge-info\" style=\"background-color: #e3e8ee; color: #4f566b; position: absolute; margin-top: 2px; margin-left: 5px; left: 305px;\"><i class=\"fa fa-clock-o\" aria-hidden=\"true\"></i><span style=\"padding-left: 2px;\">")
				.append("Cancels ").append(getEndDate()).append("</span></span>");
			}
		}
		sb.append("</div>");
		return sb.toString();
	}
	
	/**
	 * True only when the user has Stripe ids, the subscription is active, and the app-specific
	 * user type is PREMIUM or PREMIUM_PP; BASIC and any other type give false.
	 */
	public boolean isSubscribedUser(App app) {
		boolean flag = Boolean.FALSE;
		UserType userType = AppOffering.getUserType(app, user);
		if (isOurPaidCustomer() && isActiveSubscriber() && (UserType.PREMIUM.equals(userType) || UserType.PREMIUM_PP.equals(userType))) {
			flag = Boolean.TRUE;
		}
		return flag;
	}
	
	/**
	 * Each supported app needs the shared Stripe customer id plus that app's own subscription id
	 * column, both passing StringUtil.isValid; a null user, a null product or any other app yields
	 * false.
	 */
	public static boolean isOurPaidCustomer(User user, App product) {
		try {
			if (user == null || product == null) {
				return Boolean.FALSE;
			}
			switch (product) {
				case GC_EASY:
					return  StringUtil.isValid(user.getStripeCustomerId()) && StringUtil.isValid(user.getStripeSubscriptionId())? Boolean.TRUE: Boolean.FALSE;
				case HEAP_HERO:
					return  StringUtil.isValid(user.getStripeCustomerId()) && StringUtil.isValid(user.getHhStripeSubscriptionId())? Boolean.TRUE: Boolean.FALSE;
				case FAST_THREAD:
					return StringUtil.isValid(user.getStripeCustomerId()) && StringUtil.isValid(user.getFtStripeSubscriptionId())? Boolean.TRUE: Boolean.FALSE;
				default:
					return Boolean.FALSE;
			}
		} catch (Exception e) {
			s_logger.error("Error while checking customer id and subscription id in DB - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Only a status equal to "canceled", ignoring case, counts as inactive; any other status
	 * returns true. If reading the status throws, the error is logged and true is returned.
	 */
	public static boolean isActiveSubscriber(Subscription sub) {
		try {
			if (sub.getStatus().equalsIgnoreCase("canceled")) {
				return Boolean.FALSE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to get status of subscription - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.TRUE;
	}
	
	/**
	 * PREMIUM users get an Upgrade button and PREMIUM_PP users a Downgrade button; every other
	 * type gets an empty string. GC_EASY uses the mock-stripe-btn class and other apps the
	 * ft-mock-stripe-btn class.
	 */
	public String getUpgradeDowngradeBtn(App app) {
		StringBuilder sb = new StringBuilder();
		UserType userType = AppOffering.getUserType(app, user);
		String btnColor = App.GC_EASY.equals(app) ? "mock-stripe-btn" : "ft-mock-stripe-btn";
		switch (userType) {
			case PREMIUM:
				sb.append("<button type=\"button\" class=\""+btnColor+" upgrade-btn btn\" onclick=\"openUpgradeModal()\">").append("Upgrade Plan").append("</button>");
				break;
			case PREMIUM_PP:
				sb.append("<button type=\"button\" class=\""+btnColor+" btn \" onclick=\"openDowngradeModal()\">").append("Downgrade Plan").append("</button>");
				break;
			default:
				break;
		}
		return sb.toString();
	}
	
	public String buildTbl(HttpServletRequest req, App app) {
		// A new formatter is made on each call and passed to generateBillDate for every row, so
		// rows show dates like "2021-03-05 14:07".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		StringBuilder sb = new StringBuilder();
		try {
			// Without a session user, or with no bills, the table body is an empty string.
			if (user == null) {
				return sb.toString();
			}
			// Bills are selected by the user's id and by app.toString() as the product type, so
			// each app page lists only its own charges.
			List<GCBillData> billDataList = new GCBillDAO().selectByProductType(user.getUserId(), app.toString());
			if (billDataList == null || billDataList.size() == 0) {
				return sb.toString();
			}
			for (GCBillData data : billDataList) {
				if (data == null) {
					continue;
				}
				// The amount cell appends ".00" to the integer text, so an amount of 25 renders as
				// "$25.00".
				sb.append("<tr class=\"tbl-row\">")
				  .append("<td class=\"bill-td font-15 font-w-500 \">").append(generateBillDate(data, formatter)).append("</td>")
				  .append("<td class=\"bill-td font-15 font-w-500 \">").append(getProductName(data)).append("</td>")
				  .append("<td class=\"bill-td font-15 font-w-500 \">").append(getPlanType(data)).append("</td>")
				  .append("<td class=\"bill-td font-15 font-w-500 \">").append("$").append(getAmount(data)).append(".00").append("</td>");
				// Only rows whose status text equals PAID, ignoring case, get a Download link to
				// the receipt page. The invoice number goes in the id parameter and the product
				// name in the a parameter, both Base64-encoded. Other statuses show the failure
				// reason in parentheses and a dash in place of the link.
				if (PaymentStatus.PAID.toString().equalsIgnoreCase(getStatus(data))) {
					sb.append("<td class=\"bill-td font-15 font-w-500 \">").append(getStatus(data)).append("</td>")
						.append("<td class=\"font-w-500\"><a class=\"btn btn-submit btn-effect invoice-downlod-btn\" target=\"_blank\" id=\"invoice_num\" href=\"./payment-invoice-receipt.jsp?id=")
						.append(CodecUtil.base64Encode(getInvoiceNo(data))).append("&").append("a").append("=").append(CodecUtil.base64Encode(getProductName(data))).append("\" >Download</a></td>");
				} else {
					sb.append("<td class=\"bill-td font-15 font-w-500 \">").append(getStatus(data)).append(" ")
					.append("<label class=\"font-10\"><strong>").append("(").append(getFailureReason(data)).append(")</strong></label></td>")
					.append("<td class=\"bill-td font-15 font-w-500 text-center\"> - </td>");
				}
				sb.append("</tr>");
			}
		} catch (Exception e) {
			s_logger.error("Failed to build payment history table - " + ExceptionUtil.getDetails(e));
		}
		return sb.toString();
	}
	
	/**
	 * Any formatting exception, such as one from a missing billing date, is logged and the cell
	 * shows "-".
	 */
	public static String generateBillDate(GCBillData billData, SimpleDateFormat formatter) {
		try {
			return formatter.format(billData.getBillingDate());
		} catch (Exception e) {
			s_logger.error("Failed to computeDate: " + ExceptionUtil.getDetails(e));
		}
		return "-";
	}
	
	public static String getProductName(GCBillData billData) {
		try {
			if (!StringUtil.isValid(billData.getProduct())) {
				return "-";
			} else {
				// A valid product string that matches neither the GC_EASY nor the HEAP_HERO name
				// is shown as the FAST_THREAD name.
				String product = billData.getProduct().equals(App.GC_EASY.toString()) ? App.GC_EASY.toString()
						: billData.getProduct().equals(App.HEAP_HERO.toString()) ? App.HEAP_HERO.toString() : App.FAST_THREAD.toString();
				return product;
			}
		} catch (Exception e) {
			s_logger.error("Failed to get product name: " + ExceptionUtil.getDetails(e));
		}
		return "-";
	}
	
	public static String getPlanType(GCBillData billData) {
		try {
			if (!StringUtil.isValid(billData.getPlanType())) {
				return "-";
			}
			else {
				return buildPlanType(billData.getPlanType());
			}
		} catch (Exception e) {
			s_logger.error("Failed to get plan type: " + ExceptionUtil.getDetails(e));
		}
		return "-";
	}
	
	/**
	 * Only a case-insensitive match of SubscriptionType.PRO keeps the plain PRO label; any other
	 * value passed in becomes PRO followed by " ++".
	 */
	public static String buildPlanType(String planType) {
		StringBuilder sb = new StringBuilder();
		if(SubscriptionType.PRO.toString().equalsIgnoreCase(planType)) {
			return SubscriptionType.PRO.toString();
		}
		sb.append(SubscriptionType.PRO.toString()).append(" ++");
		return sb.toString();
	}
	
	/**
	 * Amounts of zero or below show as "-"; positive amounts are shown as their String.valueOf
	 * text.
	 */
	public static String getAmount(GCBillData billData) {
		try {
			return billData.getAmount() > 0 ? String.valueOf(billData.getAmount()) : "-";
		} catch (Exception e) {
			s_logger.error("Failed to get Amount: " + ExceptionUtil.getDetails(e));
		}
		return "-";
	}
	
	public static String getStatus(GCBillData billData) {
		try {
			return billData.getStatus() != null ? String.valueOf(billData.getStatus()) : "-";
		} catch (Exception e) {
			s_logger.error("Failed to get status: " + ExceptionUtil.getDetails(e));
		}
		return "-";
	}
	
	public static String getInvoiceNo(GCBillData billData) {
		try {
			return billData.getInvoiceNumber() != null ? String.valueOf(billData.getInvoiceNumber()) : "-";
		} catch (Exception e) {
			s_logger.error("Failed to get receipt number: " + ExceptionUtil.getDetails(e));
		}
		return "-";
	}
	
	public static String getFailureReason(GCBillData billData) {
		try {
			return billData.getFailureReason() != null ?  billData.getFailureReason(): "-";
		} catch (Exception e) {
			s_logger.error("Failed to get failure reason: " + ExceptionUtil.getDetails(e));
		}
		return "-";
	}
	
	/**
	 * The wrapper markup is always built but returned only if a message was added; otherwise the
	 * result is "". The two branches need opposite values of isActiveSubscriber, so at most one
	 * message is printed.
	 */
	public String buildTopInfoPanel(App app) {
		StringBuilder sb = new StringBuilder();
		boolean isPrinted = Boolean.FALSE;
		Map<String, Object> inputMap = new HashMap<>();
		inputMap.put("appName", app.toString());
		String panelBg = App.GC_EASY.equals(app) ? "info-panel" : "ft-info-panel";
		sb.append("<div class=\"row p-b-20\">")
			.append("<div class=\"col-md-12 m-t-10 m-b-10 font-16 txt-white\">")
			.append("<div class=\"" + panelBg + "\">")
			.append("<p class=\"m-b-0 font-w-600 txt-black\"><i class=\"fa fa-info-circle p-r-5\" aria-hidden=\"true\"></i>");
		// An active subscription set to cancel at period end shows the INITIATED_CANCEL text
		// followed by the underlined end date.
		if (isCancelAtPeriodEnd() && isActiveSubscriber()) {
			String msg = TextBuilder.buildText(INITIATED_CANCEL, inputMap);
			sb.append(msg).append("<strong class=\"underline\">").append(getEndDate()).append("</strong>");
			isPrinted = Boolean.TRUE;
		}
		// An inactive subscription of a user who still has Stripe ids shows the canceled message
		// with a link to the app's subscription page.
		if (!isActiveSubscriber() && isOurPaidCustomer()) {
			inputMap.put("subscriptionURL", app.subscriptionPage());
			String msg = TextBuilder.buildText(SUBSCRIPTION_CANCLED, inputMap);
			sb.append(msg);
			isPrinted = Boolean.TRUE;
		}
		sb.append("</p></div></div></div>");
		return isPrinted ? sb.toString() : "";
	}
	
	/**
	 * Only BASIC users without Stripe ids get the NOT_SUBSCRIBED prompt with the subscription page
	 * link; everyone else gets an empty string.
	 */
	public String getTopInfo(App app) {
		StringBuilder sb = new StringBuilder();
		Map<String, Object> inputMap = new HashMap<>();
		UserType userType = AppOffering.getUserType(app, user);
		if (UserType.BASIC.equals(userType) && !isOurPaidCustomer()) {
			inputMap.put("subscriptionURL", app.subscriptionPage());
			String msg = TextBuilder.buildText(NOT_SUBSCRIBED, inputMap);
			sb.append(msg);
		}
		return sb.toString();
	}
	
	public boolean isCancelAtPeriodEnd() {
		return cancelAtPeriodEnd;
	}

	public void setCancelAtPeriodEnd(boolean cancelAtPeriodEnd) {
		this.cancelAtPeriodEnd = cancelAtPeriodEnd;
	}

	public boolean isActiveSubscriber() {
		return isActiveSubscriber;
	}

	public void setActiveSubscriber(boolean isActiveSubscriber) {
		this.isActiveSubscriber = isActiveSubscriber;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getPlanType() {
		return planType;
	}

	public void setPlanType(String planType) {
		this.planType = planType;
	}

	public boolean isOurPaidCustomer() {
		return isOurPaidCustomer;
	}

	public void setOurPaidCustomer(boolean isOurPaidCustomer) {
		this.isOurPaidCustomer = isOurPaidCustomer;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public User getUser() {
		return user;
	}

	public void setPlanStatus(String planStatus) {
		this.planStatus = planStatus;
	}

	public String getPlanStatus() {
		return planStatus;
	}

	public void setUser(User user) {
		this.user = user;
	}
	
	/**
	 * Reads the Base64-encoded "id" request parameter and parses the decoded text as an int. A
	 * missing parameter, or one that fails to decode or parse, yields 0.
	 */
	public static int getDecodedUserId(HttpServletRequest req) {
		try {
			String userId = req.getParameter("id");
			return StringUtil.isValid(userId) ? Integer.valueOf(CodecUtil.base64Decode(userId)) : 0;
		} catch (Exception e) {
			s_logger.error("Failed to decode the user id - " + ExceptionUtil.getDetails(e));
		}
		return 0;
	}
	
	public static String getEmailById(int id) {
		// Ids below 1, such as the 0 returned by getDecodedUserId, return an empty string without
		// a database lookup.
		if (id < 1) {
			return "";
		}
		User user = new UserDAO().select(id);
		return user.getEmail();
	}
	
}
