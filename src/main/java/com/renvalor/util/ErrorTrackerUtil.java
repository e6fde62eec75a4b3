/*
 * Records a processing error with its file path and product name through FileErrorDAO, logging and
 * swallowing any failure so the caller continues.
 */
package com.renvalor.util;

import com.renvalor.error.dao.FileErrorDAO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ErrorTrackerUtil {
	
	private static final Logger s_logger = LogManager.getLogger(ErrorTrackerUtil.class);

	public static void trackError (String errorMsg, String filePath, App product) {
		try {
			// A new DAO serves each call; a null product fails on toString and is logged like any
			// insert error.
			FileErrorDAO fileErrorDAO = new FileErrorDAO ();
			fileErrorDAO.insert(errorMsg, filePath, product.toString());
		} catch (Throwable e) {
			s_logger.error("Failed to track the error, because: " + ExceptionUtil.getDetails(e));
		}
	}
}
