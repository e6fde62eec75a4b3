/*
 * Stores and reads a numeric password-reset key per user and app in reset_password, setting
 * last_updated to the database's now() on each write. Insert and update share one helper that
 * takes the parameter position of each value, because the two statements place the user id and the
 * key differently. Errors are logged and rethrown as IllegalStateException.
 */
package com.renvalor.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data access for reset_password: the latest password-reset key of a user per app.
 */
public class ResetPasswordKeyDAO {

	private static final Logger s_logger = LogManager.getLogger(ResetPasswordKeyDAO.class);

	private static final String SELECT_SQL = "SELECT reset_key FROM reset_password WHERE user_id = ? AND app = ?";
	private static final String INSERT_SQL = "INSERT INTO reset_password (user_id, reset_key, app, last_updated) VALUES (?, ?, ?, now())";
	private static final String UPDATE_SQL = "UPDATE reset_password SET reset_key = ?, last_updated = now() WHERE user_id = ? AND app = ?";

	/**
	 * Returns the stored key, 0 when the user has none for the app.
	 */
	public int selectByUserId(int userId, String app) {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement selector = cxn.prepareStatement(SELECT_SQL)) {
			selector.setInt(1, userId);
			selector.setString(2, app);
			ResultSet resultSet = selector.executeQuery();
			// 0 also means "no key", so a stored key of 0 cannot be told apart from a missing row.
			return resultSet.next() ? resultSet.getInt("reset_key") : 0;
		} catch (Exception e) {
			s_logger.error("Failed to select reset key of user " + userId + ", because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the reset key");
		}
	}

	public void insertReset(int userId, int key, String app) {
		// The INSERT binds user_id, reset_key and app at positions 1, 2 and 3.
		execute(INSERT_SQL, userId, key, app, 1, 2, 3);
	}

	public void updateResetKey(int userId, int key, String app) {
		// The UPDATE puts reset_key first and user_id and app in the WHERE clause, hence positions
		// 2, 1 and 3; for example, key 4821 for user 7 binds 4821 to position 1 and 7 to position
		// 2.
		execute(UPDATE_SQL, userId, key, app, 2, 1, 3);
	}

	private static void execute(String sql, int userId, int key, String app, int userIdx, int keyIdx, int appIdx) {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql)) {
			statement.setInt(userIdx, userId);
			statement.setInt(keyIdx, key);
			statement.setString(appIdx, app);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to store reset key of user " + userId + ", because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't store the reset key");
		}
	}
}
