package com.renvalor.framework.notification;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.renvalor.util.FileUtil;

/**
 * Mail settings from mail.properties (uploadDir or the storage bucket). The mail.smtp.* keys go to
 * the JavaMail session as they are; mail.from, mail.team and mail.support are the program's
 * sender, team and support addresses.
 */
public class EmailConfig {
    private static final Logger s_logger = LogManager.getLogger(EmailConfig.class);

    public static final String MAIL_PROPERTIES = "mail.properties";
    public static final String FROM_KEY = "mail.from";
    public static final String TEAM_KEY = "mail.team";
    public static final String SUPPORT_KEY = "mail.support";

    private static Properties s_properties;

    public static String supportEmail() {
        return properties().getProperty(SUPPORT_KEY);
    }

    public static String fromEmail() {
        return properties().getProperty(FROM_KEY);
    }

    public static String teamEmail() {
        return properties().getProperty(TEAM_KEY);
    }

    public static synchronized Properties properties() {
        if (s_properties == null) {
            s_properties = FileUtil.loadConfigProperties(MAIL_PROPERTIES);
            if (s_properties == null) {
                s_logger.error(MAIL_PROPERTIES + " is not found in " + FileUtil.getUploadDir() + " or the storage bucket");
                return new Properties();
            }
        }
        return s_properties;
    }
}
