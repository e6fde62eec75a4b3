/*
 * Decides whether a user may create one more report this month, and throws IllegalAccessException
 * with an HTML limit message once the monthly count reaches the plan's cap. accept allows the
 * upload without counting when ChinaUtil.isChinese() holds, when the report is not new, when
 * AppOffering.isFree() is false, or when the session has no user. Otherwise getUsageCount supplies
 * the count, either from a value held in TContext or from the GC or FT report DAO. The cap depends
 * on whether the request is PRO, PRO++ or neither, and grows when the user has a subscription
 * start date for the app. errorMsg fills the app's pricing link into the message, while
 * getLatestSubscriptionDate separately reads a subscription date from the Stripe status trail DAO.
 */
package com.renvalor.framework.license;

import com.renvalor.common.dao.StripeSubscriptionStatusTrailDAO;
import com.renvalor.common.servlet.UpdatePersonnelDetailsServlet;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.entity.User;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.lang.util.ChinaUtil;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ErrorTitle;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.TextBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserLimitPE {
	
	private static final Logger s_logger = LogManager.getLogger(UserLimitPE.class);

	/**
	 * Monthly upload caps per plan; accept raises the PRO and PRO++ caps further for users with a
	 * subscription start date.
	 */
	public static final int BASIC_UPLOAD_LIMIT = 5;
	public static final int PRO_UPLOAD_LIMIT = 10;
	public static final int PRO_PP_UPLOAD_LIMIT = 300;


	public static final String PRICE_URL_STRING = "PRICE_URL";
	public static final String PRICE_URL = "@{" + PRICE_URL_STRING + "}";
	
	
	/**
	 * Each message is the limit-exceeded title and an HTML body joined by "_@_", with the
	 * PRICE_URL placeholder left for errorMsg to fill.
	 */
	public static final String BASIC_LIMIT_MSG = ErrorTitle.LIMIT_EXCEEDED.title() + "_@_" 
			+ "You can upload only <b>" + BASIC_UPLOAD_LIMIT + " files/month</b> in the FREE plan. "
			+ "You have reached this limit. Please <a href='" + PRICE_URL + "'><u>upgrade to PRO or PRO++ plan</u></a> for " +
			"additional uploads.";

	public static final String PRO_LIMIT_MSG = ErrorTitle.LIMIT_EXCEEDED.title() + "_@_" 
			+ "You can upload only <b>" + PRO_UPLOAD_LIMIT + " files/month</b> in your current PRO plan. "
			+ "You have reached this limit. Please <a href='" + PRICE_URL + "'><u>upgrade to PRO++ plan</u></a> for " +
			"additional uploads.";
	
	public static final String PRO_PP_LIMIT_MSG = ErrorTitle.LIMIT_EXCEEDED.title() + "_@_" 
			+ "You can upload only <b>" + PRO_PP_UPLOAD_LIMIT + " files/month</b> in your current PRO++ plan. "
			+ "You have reached this limit. For additional usage please reach to <a href=\"mailto:team@support.example\"><u>team@support.example.</u></a>";

	
	public static boolean accept(HttpServletRequest request, App app, ReportType reportType, Boolean isNewReport)
	throws IllegalAccessException {
		try {
			if (ChinaUtil.isChinese()) {
				return Boolean.TRUE;
			}
			
			// A null flag counts as not new, so only reports marked new are checked against a cap.
			if (isNewReport == null || !isNewReport) {
				return Boolean.TRUE;
			}
			
			if (AppOffering.isFree() == false) {
				return Boolean.TRUE;
			}
			
			// Passing true creates the session if there is none before the user is read from it.
			request.getSession(Boolean.TRUE);
			User user = UpdatePersonnelDetailsServlet.getUserFromSession(request);
			if (user == null) {
				return Boolean.TRUE;
			}
			
	    	int usageCount = getUsageCount(user, app, reportType);
			
			if (AppOffering.isPro(request)) {
				// Example: a PRO user with a GC subscription start date gets 10 + 10/2 = 15, so a
				// count of 14 passes and a count of 15 throws.
				int updatedProUploadLimit = PRO_UPLOAD_LIMIT;
				
				// Users with a subscription start date get extra uploads
				switch (app) {
					case GC_EASY:
						if (user.getGcSubscriptionStartDate() != null) {
							updatedProUploadLimit += (PRO_UPLOAD_LIMIT / 2);
						}
						break;
					case FAST_THREAD:
						if (user.getFtSubscriptionStartDate() != null) {
							updatedProUploadLimit += (PRO_UPLOAD_LIMIT / 2);
						}
						break;
					default:
						break;
				}
				
				
				if (usageCount < updatedProUploadLimit) {
					return Boolean.TRUE;
				}	
				throw new IllegalAccessException(errorMsg(PRO_LIMIT_MSG, app));			
			} else if (AppOffering.isProPlusPlus(request)) {
				
				// With a start date for the app the cap becomes 300 + 15 = 315.
				int updatedProPPUploadLimit = PRO_PP_UPLOAD_LIMIT;
				
				switch (app) {
					case GC_EASY:
						if (user.getGcSubscriptionStartDate() != null) {
							updatedProPPUploadLimit += 15;
						}
						break;
					case FAST_THREAD:
						if (user.getFtSubscriptionStartDate() != null) {
							updatedProPPUploadLimit += 15;
						}
						break;
					default:
						break;
				}
				
				if (usageCount < updatedProPPUploadLimit) {
					return Boolean.TRUE;
				}
				throw new IllegalAccessException(errorMsg(PRO_PP_LIMIT_MSG, app));			
			}
	      	
			// Neither PRO nor PRO++ applies here, so a count of 5 or more throws.
			if (usageCount >= BASIC_UPLOAD_LIMIT) {
				throw new IllegalAccessException(errorMsg(BASIC_LIMIT_MSG, app));			
			}
			return Boolean.TRUE;
   		} catch (IllegalAccessException e) {
   			throw e;
		} catch (Exception e) {
			s_logger.error("Failed in accept():" + ExceptionUtil.getDetails(e));
		}
		return Boolean.TRUE;
	}
	
	private static String errorMsg(String text, App app) {
		Map<String, Object> inputMap = new HashMap<String, Object>();
		inputMap.put(PRICE_URL_STRING, app.pricingPage());
		return TextBuilder.buildText(text, inputMap);
	}
	
	
	
	public static int getUsageCount(User user, App app, ReportType reportType) {
		int usageCount = 0;
		
		// When TContext flags a usage count, its stored "fileUploadcount" is returned and no query
		// runs.
		if (TContext.isUsageCount()) {
			return (Integer) TContext.getTContext().get("fileUploadcount");
		}
		
		// Apps other than GC_EASY and FAST_THREAD keep a count of 0, so they never reach any cap.
		if (App.GC_EASY.equals(app)) {
			usageCount = new GCReportDAO().getCurrentMonthReportCountByUserId(reportType, user.getUserId());
		} else if (App.FAST_THREAD.equals(app)) {
			usageCount = new FTReportDAO().getCurrentMonthReportCountByUserId(reportType, user.getUserId());
    	}
		
		return usageCount;
	}
	
	public static Date getLatestSubscriptionDate (User user, App product, String userType) {
		Date date = null;
		// On failure the error is logged and null is returned, the same result as when no date is
		// found.
		try {
			date = new StripeSubscriptionStatusTrailDAO().selectUserSubscriptionDate(userType, user.getUserId(), product.toString());
		}catch (Exception e) {
			s_logger.error("Failed to get the subscription data of user - " + 
				user.getUserId() + ", due to " + ExceptionUtil.getDetails(e));
		}
		
		return date;
	}
}
