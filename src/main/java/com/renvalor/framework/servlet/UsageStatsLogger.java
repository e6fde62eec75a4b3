package com.renvalor.framework.servlet;

import com.renvalor.ycrash.entity.YCrashDataType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  Logging user's analytical information of various activities in an app.
 *  To form analytical data, this data can be analyzed using "grep" and other text parsing techniques.
 *
 */
public class UsageStatsLogger {

	public static final Logger s_logger = LogManager.getLogger(UsageStatsLogger.class);

	public static void loginFailed() {
		s_logger.info("User's login attempt failed");
	}

	/**
	 * The email ID is not written to the log, only the event itself.
	 */
	public static void logAuthenticatedUser(String emailID) {
		s_logger.info("signed in");
	}

	public static void logFileUpload(String filePath) {
		s_logger.info(filePath + " file upload completed");
	}

	public static void logFileProcessingFailed(String filePath) {
		s_logger.info(filePath + " failed to process the file");
	}

	public static void fileDownloaded(YCrashDataType ycDataType, String ipAddress) {
		s_logger.info(ycDataType.getText() + " downloaded to user's machine: " + ipAddress);
	}
}
