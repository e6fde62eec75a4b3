/*
 * Empties yc_comment with one unconditional DELETE; try-with-resources closes the statement and
 * the connection from JDBCConnector.
 */
package com.renvalor.ycanswers.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommentDAO {
	public static final Logger s_logger = LogManager.getLogger(CommentDAO.class);
			
	private static String DELETE_ALL_COMMENT_SQL = "DELETE FROM yc_comment";
	
	public void deleteAll() {
		// Runs outside the try, so anything it throws reaches the caller unlogged, before any
		// connection opens.
		DBDeleteUtil.canDelete();
		
		try (Connection cxn = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_COMMENT_SQL)) {
				statement.execute();
			}
		} catch (Exception exception) {
			s_logger.error ("Failed to delete comment data: " + ExceptionUtil.getDetails(exception));
			// The original exception is not attached as cause; only the log line above keeps its
			// details.
			throw new IllegalStateException("Sorry, failed to delete comment data");
		}
	}
}
