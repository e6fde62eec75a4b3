package com.renvalor.framework.api;

import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TContext;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tells the team by mail about a report made through the API of the hosted (FREE) offering. No
 * mail is sent in the other offerings or in test mode; a failure to send is only logged.
 */
public class APINotifier {

	private static final Logger s_logger = LogManager.getLogger(APINotifier.class);

	public static final String SUBJECT = "API report";

	public static void notifyEmail(String reportURL, HttpServletRequest request) {
		try {
			if (!AppOffering.isFree() || TContext.isTest()) {
				return;
			}
			String body = "REPORT_URL: " + reportURL + "\nORIGINATOR: " + APIServlet.originator(request);
			EmailSender.send(EmailSender.FROM, EmailSender.TEAM_EMAIL, SUBJECT, body);
		} catch (Exception e) {
			s_logger.error("Failed to send API notification: " + ExceptionUtil.getDetails(e));
		}
	}
}
