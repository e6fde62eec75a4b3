package com.renvalor.common.servlet;

import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * Registration of API users; the defaults of a new API key and the input rule of the
 * registration forms are used by the other forms.
 */
public class RegistrationServlet extends HttpServlet {

	public static final int DEFAULT_MAX_COUNT = 100;
	public static final int DEFAULT_TIME_PERIOD = 30;
	public static final String TEST_EMAIL = EmailConfig.supportEmail();
	public static final String RS_STATUS = "RS_STATUS";

	/**
	 * Every missing field is named in one message, put in the request's RS_STATUS; the captcha
	 * is not asked of test requests.
	 */
	public static boolean isInputValid(String name, String emailId, String password, String companyName, String phoneNum,
			String ipAddress, HttpServletRequest request, String gRecaptchaResponse) {
		StringBuilder builder = new StringBuilder();
		append(builder, name, "Name");
		append(builder, emailId, "Email Id");
		append(builder, password, "Password");
		append(builder, companyName, "Company");
		append(builder, phoneNum, "Phone Number");
		if (StringUtil.isValid(emailId) && !DemoRequestServlet.isTestRequest(emailId)) {
			append(builder, gRecaptchaResponse, "Captcha");
		}
		if (builder.length() > 0) {
			request.setAttribute(RS_STATUS, builder.substring(0, builder.length() - 2) + " is missing");
			return false;
		}
		if (!SignupServletInternal.validateEmail(emailId)) {
			request.setAttribute(RS_STATUS, "Email Id is not valid");
			return false;
		}
		return true;
	}

	private static void append(StringBuilder builder, String value, String field) {
		if (!StringUtil.isValid(value)) {
			builder.append(field).append(", ");
		}
	}
}
