package com.renvalor.ycrash.util;

import com.renvalor.framework.notification.EmailConfig;

/**
 * Settings of the incident receivers: who the test receiver mails the report to (mail.properties
 * key mail.yc.to, else the team address).
 */
public class YCConfig {
	public static final String TO_EMAIL_KEY = "mail.yc.to";

	public static String getToEmail() {
		return EmailConfig.properties().getProperty(TO_EMAIL_KEY, EmailConfig.teamEmail());
	}
}
