package com.renvalor.framework.notification;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.renvalor.util.ExceptionUtil;

/**
 * Sends plain-text mails one after another on a background thread, so a slow mail server does not
 * hold the request that asked for the mail.
 */
public class EmailSenderManager {
    private static final Logger s_logger = LogManager.getLogger(EmailSenderManager.class);

    private static final ExecutorService s_executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "email-sender");
        thread.setDaemon(true);
        return thread;
    });

    public static void send(String from, String to, String subject, String body) {
        s_executor.submit(() -> {
            try {
                EmailSender.send(from, to, subject, body);
            } catch (Exception e) {
                s_logger.error("Failed to send mail '" + subject + "' to " + to + ": " + ExceptionUtil.getDetails(e));
            }
        });
    }
}
