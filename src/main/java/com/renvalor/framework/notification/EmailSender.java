package com.renvalor.framework.notification;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.renvalor.util.StringUtil;

/**
 * Sends mail through the SMTP server of mail.properties. Addresses may carry a display name
 * ("Name<user@host>") and may be comma lists.
 */
public class EmailSender {
    private static final Logger s_logger = LogManager.getLogger(EmailSender.class);

    public static final String FROM = EmailConfig.fromEmail();
    public static final String TEAM_EMAIL = EmailConfig.teamEmail();

    /** Sends a plain-text mail. */
    public static void send(String from, String to, String subject, String body) throws Exception {
        sendAs(from, to, subject, body, null, null, "text/plain");
    }

    /** Sends an HTML mail; cc and bcc may be null (no caller sets replyTo). */
    public static void send(String from, String to, String subject, String htmlBody, String replyTo, String cc,
            String bcc) throws Exception {
        sendAs(from, to, subject, htmlBody, cc, bcc, "text/html");
    }

    private static void sendAs(String from, String to, String subject, String body, String cc,
            String bcc, String mimeType) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(EmailConfig.properties()));
        message.setFrom(InternetAddress.parse(from)[0]);
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        if (StringUtil.isValid(cc)) {
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
        }
        if (StringUtil.isValid(bcc)) {
            message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
        }
        message.setSubject(subject, StandardCharsets.UTF_8.name());
        message.setContent(body, mimeType + "; charset=UTF-8");
        message.setSentDate(new Date());
        Transport.send(message);
        s_logger.info("Mail '" + subject + "' sent to " + to);
    }

    /** The HTML closing of a mail, signed with the given name. */
    public static String buildEmailSignature(String name) {
        return "<br/><br/>Best regards,<br/>" + StringEscapeUtils.escapeHtml4(name) + "<br/>";
    }
}
