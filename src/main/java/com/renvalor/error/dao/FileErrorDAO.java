/*
 * Records one failed file per call as a row in file_error, with last_updated set by the database's
 * now().
 */
package com.renvalor.error.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data access for file_error: files a product failed to process, with the error message.
 */
public class FileErrorDAO {

	private static final Logger s_logger = LogManager.getLogger(FileErrorDAO.class);

	private static final String INSERT_SQL = "INSERT INTO file_error (msg, path, product, last_updated) VALUES (?, ?, ?, now())";

	public void insert(String msg, String path, String product) {

		// Try-with-resources closes the statement and the connection even when execute fails.
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement inserter = cxn.prepareStatement(INSERT_SQL)) {
			inserter.setString(1, msg);
			inserter.setString(2, path);
			inserter.setString(3, product);
			inserter.execute();
		} catch (Exception e) {
			s_logger.error("Failed to insert file error: " + path + ", because of: " + ExceptionUtil.getDetails(e));
			// Any failure, including getting a connection, is logged with the path and rethrown as
			// IllegalStateException without the cause, so callers see only this generic message.
			throw new IllegalStateException("Sorry, couldn't insert the file error");
		}
	}
}
