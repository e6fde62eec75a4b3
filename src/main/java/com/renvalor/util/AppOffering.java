/*
 * Answers feature and menu visibility questions for the running deployment from three sources: the
 * license feature read through LicenseManager, JVM system properties, and the current HTTP
 * request's parameters and session user. Offering checks (enterprise, free, trial) go through
 * isType, which searches a license feature string. Per-request checks read the session user's tier
 * for the app named by the request. The display and limit methods chain these checks in a fixed
 * order, and most fall back to a fixed default on any exception. Two lazily computed static flags
 * cache storage and dashboard state until their reset methods clear them.
 */
package com.renvalor.util;

import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.license.ConcurrentLicense;
import com.renvalor.framework.license.UserLicenseLimit;
import com.renvalor.framework.servlet.LCFilter;
import com.websina.license.LicenseManager;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum AppOffering {
	FREE,
	ENTERPRISE,
	ENTERPRISE_HOSTED,
	PRO,
	TRIAL;
	
	private static final Logger s_logger = LogManager.getLogger(AppOffering.class);
	
	public static String OFFERING		= "AppOffering";
	/**
	 * License feature name read by isType; its value is searched for the offering constant names.
	 */
	public static String FEATURE_1 		= "Feature_1";
	public static String FEATURE_2 		= "Feature_2";
	public static String USERr_NO		= "User No";
	
	/**
	 * Request parameter s with value t, in any case, marks a request as secure in isSecure, which
	 * unlocks premium display.
	 */
	public static String S_PARAM_KEY	= "s";
	public static String S_PARAM_VALUE	= "t";
	
	public static final String EXPERT_SYSTEM_PROPERTY	= "disableExpertButton";
	
	public static String ENTERPRISE_PROPERTY	= "enterprise";
	/**
	 * isYCrashReport compares the y parameter to t case-sensitively, unlike the s check in
	 * isSecure.
	 */
	public static final String YCRASH_PARAM_KEY		= "y";
	public static final String YCRASH_PARAM_VALUE	= "t";
	public static final String YCRASH_URL_PARAM		= "&y=t";
	
	/**
	 * Cached result of isRemoteStorage; null means not yet computed, and resetIsRemoteStorage sets
	 * it back to null.
	 */
	private static Boolean isRemoteStorage 	= null;
	/**
	 * Cached result of isDashboardActivated, null until first computed; a failure caches false
	 * until resetIsDashboardActivated runs.
	 */
	public  static Boolean s_isDashboardActivated;
	
	public static boolean isEnterpriseHosted() {
		// True when the enterprise system property holds a value that StringUtil.isValid accepts;
		// getEnterpriseHostClient returns that value.
		if (StringUtil.isValid(getEnterpriseHostClient())) {
			return true;
		}
		return false;
	}
	
	public static String getEnterpriseHostClient() {
		return System.getProperty(ENTERPRISE_PROPERTY);
	}
	
	public static boolean isEnterprise() {
		return isType(ENTERPRISE);
	}
	
	public static boolean isFree() {
		return isType(FREE);
	}
	
	public static boolean isTrial() {
		return isType(TRIAL);
	}
	
	/**
	 * Picks the tier field for the product: GC_EASY uses getUserType, FAST_THREAD getFtUserType
	 * and HEAP_HERO getHhUserType; any other App gives null, which never equals a premium tier.
	 */
	public static UserType getUserType (App product, User user) {
		switch (product) {
			case GC_EASY  : return user.getUserType();
			case FAST_THREAD  : return user.getFtUserType();
			case HEAP_HERO	  : return user.getHhUserType();
			default	: return null;
		}
	}
	/**
	 * request.getSession() creates a session if none exists; a missing user or null app throws
	 * inside the try, from the dereference or the enum switch, and the exception is swallowed,
	 * giving false.
	 */
	public static boolean isPro(HttpServletRequest request) {
		
		try {
			HttpSession session = request.getSession();
			User user = (User)session.getAttribute("user");
			
			App product 		= App.getApp(request);
			UserType userType 	= getUserType(product, user);
			
			if (userType == UserType.PREMIUM) return Boolean.TRUE;
		} catch (Exception e) {}
		
		return Boolean.FALSE;
	}
	
	/**
	 * Same lookup as isPro but matches only PREMIUM_PP, so a PREMIUM user gets false here.
	 */
	public static boolean isProPlusPlus(HttpServletRequest request) {
		
		try {
			HttpSession session = request.getSession();
			User user = (User)session.getAttribute("user");
			
			App product 		= App.getApp(request);
			UserType userType 	= getUserType(product, user);
			
			if (userType == UserType.PREMIUM_PP) return Boolean.TRUE;
		} catch (Exception e) {}
		
		return Boolean.FALSE;
	}
	
	public static boolean isSecure(HttpServletRequest request) {
		// s=T and s=t both count; a missing parameter gives false.
		String param = request.getParameter(S_PARAM_KEY);
		if (StringUtil.isValid(param)) {
			if (param.equalsIgnoreCase(S_PARAM_VALUE)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Matching is by substring, so a feature value containing ENTERPRISE_HOSTED also satisfies
	 * isType(ENTERPRISE); any Throwable, such as a null feature value, is logged and gives false.
	 */
	private static boolean	isType(AppOffering appOffering) {
		try {
			LicenseManager manager = LicenseManager.getInstance();
			String feature = manager.getFeature (FEATURE_1);
			if (feature.contains(appOffering.name())) {
				return Boolean.TRUE;
			}
		} catch (Throwable e) {
			s_logger.error("Failed in isType(): " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	public static boolean isYCrashReport(HttpServletRequest request) {
		try {
			// A null request gives false without logging.
			if (request == null) return Boolean.FALSE;
			
			String value = request.getParameter(YCRASH_PARAM_KEY);
			if (YCRASH_PARAM_VALUE.equals(value)) {
				return Boolean.TRUE;
			}
			
			// Any non-empty ou parameter also marks the request, even without y=t.
			String ouValue = request.getParameter("ou");
			if (StringUtil.isValid(ouValue)) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed in isYCrashReport(): " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	public static boolean isRemoteLocation() {
		if (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted()) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	public static boolean isRemoteDownloadHeapdump() {
		// Needs both an enterprise offering and remote storage; with S3 unconfigured, an
		// enterprise license makes isRemoteStorage false, so this returns false.
		if ((AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted()) && AppOffering.isRemoteStorage()) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Method use to reset the isRemoteStorage variable
	 */
	public static void resetIsRemoteStorage() {
		isRemoteStorage = null;
	}

	/**
	 * Method use to check whether the file should be upload on remote storage (S3)
	 */
	public static boolean isRemoteStorage() {
		//We have done Lazy loading
		if (isRemoteStorage != null) return isRemoteStorage;
		
		// A configured S3 wins regardless of offering; without S3, only an enterprise license
		// keeps files local, and every other offering, free and trial included, is reported as
		// remote.
		if (StorageConfigurations.isS3Configured()) {
			isRemoteStorage = Boolean.TRUE;
		} else {
			if (AppOffering.isEnterprise()) {
				isRemoteStorage = Boolean.FALSE;
			} else {
				isRemoteStorage = Boolean.TRUE;
			}
		}
		
		return isRemoteStorage;
	}
	
	public static boolean displaySignInMenuItem(HttpServletRequest request) {
		try {
			// Free offerings always show sign-in; others show it only when the dashboard product
			// is configured.
			if (isFree()) return Boolean.TRUE;
			return isDashboardActivated();
		} catch (Exception e) {
			s_logger.error("Failed to compute displaySignInMenuItem: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
	
	public static boolean devOpsChampion() {
		return isFree() ? Boolean.TRUE : Boolean.FALSE;
	}
	
	public static boolean isDashboardActivated() {
		//We have done Lazy loading
		if (s_isDashboardActivated != null) return s_isDashboardActivated;
		
		try {
			// Product.ALL enables the dashboard outright; otherwise it is on only if GC_DASHBOARD
			// is in the list, and a null list or lookup failure caches false.
			List<Product> products = LCFilter.getConfiguredProducts();
			if (products.contains(Product.ALL)) {
				s_isDashboardActivated = Boolean.TRUE;
				return s_isDashboardActivated;
			}
			
			s_isDashboardActivated = LCFilter.getConfiguredProducts().contains(Product.GC_DASHBOARD);
		} catch (Exception e) {
			s_logger.error("Failed to do isDashboardActivated(): " + ExceptionUtil.getDetails(e));
			s_isDashboardActivated = Boolean.FALSE;
		}
		
		return s_isDashboardActivated;
	} 
	
	/**
	 * Clears the cached flag so the next isDashboardActivated call recomputes it from LCFilter.
	 */
	protected static void resetIsDashboardActivated() {
		s_isDashboardActivated = null;
	}
	
	public static boolean displayCloseSessionInMenuItem(HttpServletRequest request) {
		try {
			// Shown only under concurrent user licensing and when
			// ConcurrentLicense.isSessionWithInLimit accepts the request; any failure hides it.
			if (UserLicenseLimit.getUserLicenseType() == UserLicenseLimit.CONCURRENT && ConcurrentLicense.isSessionWithInLimit(request)) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute displayCloseSessionMenuItem: " + ExceptionUtil.getDetails(e));
		}
		
		return Boolean.FALSE;
	}
	
	public static boolean displayFTPremiumFeature(HttpServletRequest request) {
		try {
			// Any one of license offering, premium user tier, s=t or the yCrash markers shows the
			// feature; an unexpected exception also yields true.
			if (isEnterprise() || isEnterpriseHosted() || isTrial()) return true;
			if (isPro(request) || isProPlusPlus(request)) return true;
			if (isSecure(request)) return true;
			if (isYCrashReport(request)) return true;
			
			return Boolean.FALSE;
		} catch (Exception e) {
			s_logger.error("Failed to compute displayFTPremiumFeature: " + ExceptionUtil.getDetails(e));
			return true;
		}
		
	}
	
	public static boolean isDownloadAllowed (HttpServletRequest request) {
		try {
			// Only license offerings count here; user tier and request markers are ignored, so a
			// PREMIUM user on a free deployment gets false.
			if (isEnterprise() || isEnterpriseHosted() || isTrial()) return true;
			return Boolean.FALSE;
		} catch (Exception e) {
			s_logger.error("Failed to compute displayFTPremiumFeature: " + ExceptionUtil.getDetails(e));
			return true;
		}
	}
	
	public static boolean isHHProblemAllowed (HttpServletRequest request) {
		// Always true, whatever the request.
		return Boolean.TRUE;
	}
	
	/**
	 * Same rules and same true-on-failure fallback as displayFTPremiumFeature.
	 */
	public static boolean displayPremiumFeature(HttpServletRequest request) {
		try {
			if (isEnterprise() || isEnterpriseHosted() || isTrial()) return true;
			if (isPro(request) || isProPlusPlus(request)) return true;
			if (isSecure(request)) return true;
			if (isYCrashReport(request)) return true;
			
			return Boolean.FALSE;
		} catch (Exception e) {
			s_logger.error("Failed to compute displayPremiumFeature: " + ExceptionUtil.getDetails(e));
			return true;
		}
		
	}
	
	public static long permittedUploadSize (HttpServletRequest request) {
		try {
			// Three tiers: enterprise, hosted or trial get ENTERPRISE_CONTENT_SIZE, PREMIUM or
			// PREMIUM_PP users get PRO_CONTENT_SIZE, and everyone else, as well as any failure,
			// gets PUBLIC_CONTENT_SIZE.
			if (isEnterprise() || isEnterpriseHosted() || isTrial()) return S3FormBuilder.ENTERPRISE_CONTENT_SIZE;
			if (isPro(request) || isProPlusPlus(request)) return S3FormBuilder.PRO_CONTENT_SIZE;
			
			return S3FormBuilder.PUBLIC_CONTENT_SIZE;
		} catch (Exception e) {
			s_logger.error("Failed to compute displayPremiumFeature: " + ExceptionUtil.getDetails(e));
			return S3FormBuilder.PUBLIC_CONTENT_SIZE;
		}
		
	}
	
	public static boolean displayTerms(HttpServletRequest request) {
		try {
			// Terms are hidden for enterprise, hosted and trial and shown otherwise, including on
			// failure.
			if (isEnterprise() || isEnterpriseHosted() || isTrial()) {
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to compute displayAcceptTerms: " + ExceptionUtil.getDetails(e));
			return Boolean.TRUE;
		}
	}
	
	public static boolean displayPayments(HttpServletRequest request) {
		// Payments follow the review menu rule, hidden on enterprise, hosted and trial.
		return displayUserReviewMenuItem(request);
	}
	
	public static boolean displayNewsletterSubscription(HttpServletRequest request) {
		return displayUserReviewMenuItem(request);
	}
	
	public static boolean displayUserReviewMenuItem(HttpServletRequest request) {
		try {
			if (isEnterprise() || isEnterpriseHosted() || isTrial()) {
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to compute displayUserReviewMenuItem: " + ExceptionUtil.getDetails(e));
			return Boolean.TRUE;
		}
	}

	public static boolean displayUserReviewForm(boolean isPrinterFriendly, HttpServletRequest request) {
		try {
			// Printer-friendly pages and yCrash reports never show the form; unlike the menu item,
			// a failure hides it.
			if(isPrinterFriendly) return Boolean.FALSE;
			if(isYCrashReport(request)) return Boolean.FALSE;
			
			if (isEnterprise() || isEnterpriseHosted() || isTrial()) {
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to compute displayUserReviewMenuItem: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
	
	public static boolean showExpertButton(HttpServletRequest request) {
		try {
			if (isYCrashReport(request)) {
				return Boolean.FALSE;
			}
			
			if (isEnterprise() || isEnterpriseHosted()) {
				return Boolean.FALSE;
			}
			// The system property disableExpertButton set to true, in any case, hides the button;
			// a missing or other value leaves it shown.
			String isDisableExpertButton = System.getProperty(EXPERT_SYSTEM_PROPERTY);
			if(String.valueOf(true).equalsIgnoreCase(isDisableExpertButton)) {
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to show ExpertButton: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
	
	public static boolean displayToolsMenuItem(HttpServletRequest request) {
		try {
			// Hosted is rejected before the app property is read, and the menu appears only on
			// enterprise or trial, so free and pro deployments get false.
			if (isEnterpriseHosted()) return Boolean.FALSE;
			String appProperty = System.getProperty("app");
			if (StringUtil.isValid(appProperty)) {
				return Boolean.FALSE;
			}
			if (isEnterprise() || isTrial()) return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to display Tool menu: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
}
