package com.renvalor.common.servlet;

import javax.servlet.http.HttpServlet;

/**
 * Demo requests; only the test-request rule is used by the other forms.
 */
public class DemoRequestServlet extends HttpServlet {

	/**
	 * Requests from the test account (the support address) skip the captcha.
	 */
	public static boolean isTestRequest(String email) {
		return email != null && email.trim().equalsIgnoreCase(RegistrationServlet.TEST_EMAIL);
	}
}
