/*
 * Stores and reads rows of the user_touch table, each linking a user id to a product, a touch type
 * and free-text comments. Every database method opens its own connection from JDBCConnector in
 * try-with-resources, so no connection or statement is shared between calls and each is closed on
 * return or failure. Database failures are logged with their details and rethrown as
 * IllegalStateException with a generic message, so callers never receive the SQL exception itself.
 * The three select methods pass their result sets to mapAll, which rebuilds each row as a
 * UserTouch.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.TouchType;
import com.renvalor.common.entity.UserTouch;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserTouchDAO {

	public static final Logger s_logger = LogManager.getLogger(UserTouchDAO.class);

	private static String INSERT_USER_TOUCH_SQL = "INSERT INTO user_touch (user_id, product, touch_type, comments) VALUES (?, ?, ?, ?)";

	/**
	 * Flattens the entity into column values; toString is called on getTouchType before any
	 * validation runs, so a null touch type throws NullPointerException here rather than the
	 * IllegalStateException below.
	 */
	public void insert(UserTouch userTouch) {
		insert(userTouch.getUserId(), userTouch.getProduct(), userTouch.getTouchType().toString(),
				userTouch.getComments());
	}

	public void insert(int userId, String product, String touchType, String comments) {

		// Validation runs before a connection is opened, so an id of 0 or -5 fails fast without
		// touching the database; comments are never checked and may be null or empty.
		if (userId < 1) {
			throw new IllegalStateException("UserId isn't valid!");
		}
		if (!StringUtil.isValid(product)) {
			throw new IllegalStateException("Product isn't valid!");
		}
		if (!StringUtil.isValid(touchType)) {
			throw new IllegalStateException("Touchtype isn't valid!");
		}

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_USER_TOUCH_SQL);) {
			statement.setInt(1, userId);
			statement.setString(2, product);
			statement.setString(3, touchType);
			statement.setString(4, comments);

			statement.execute();

		} catch (Exception e) {
			// Only connection, prepare and execute failures land here, because the argument checks
			// sit outside the try; the log line carries all four inputs for diagnosis, while the
			// thrown message stays generic.
			s_logger.error("Failed to insert User_id: " + userId + ", Product: " + product + ", Touchtype: " + touchType
					+ ", Comments: " + comments + "- Exception: " + ExceptionUtil.getDetails(e));

			throw new IllegalStateException("Sorry, couldn't insert the user_touch");
		}
	}

	private static String SELECT_USER_TOUCH_SQL = "SELECT * FROM user_touch WHERE user_id = ?";

	/**
	 * Returns every touch row for the user, or an empty list when none exist; on success it never
	 * returns null.
	 */
	public List<UserTouch> selectByUserId(int userId) {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_USER_TOUCH_SQL);) {

			statement.setInt(1, userId);
			ResultSet resultSet = statement.executeQuery();
			return mapAll(resultSet);

		} catch (Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve user_touch");
		}
	}

	/******************************************************* Bulk Operations **********************************************/

	private static String SELECT_USER_TOUCH_SQL_BY_PRODUCT = "SELECT * FROM user_touch WHERE product= ?";

	/**
	 * The product must match the stored text exactly, because the query compares with plain
	 * equality.
	 */
	public List<UserTouch> selectByProduct(String product) {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_USER_TOUCH_SQL_BY_PRODUCT);) {

			statement.setString(1, product);
			ResultSet resultSet = statement.executeQuery();
			return mapAll(resultSet);

		} catch (Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve user_touch");
		}
	}

	private static String SELECT_USER_TOUCH_SQL_BY_TOUCH_TYPE = "SELECT * FROM user_touch WHERE touch_type = ?";

	/**
	 * Matches the stored touch_type text, which for rows written through insert(UserTouch) is
	 * TouchType's toString form.
	 */
	public List<UserTouch> selectByTouchType(String touchType) {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_USER_TOUCH_SQL_BY_TOUCH_TYPE);) {

			statement.setString(1, touchType);
			ResultSet resultSet = statement.executeQuery();
			return mapAll(resultSet);

		} catch (Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve user_touch");
		}
	}

	private static String DELETE_USER_TOUCH_SQL = "DELETE FROM user_touch where user_id = ?";

	/**
	 * Deleting an id that has no rows is not an error; the statement simply affects zero rows.
	 */
	public void deleteByUserId(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_USER_TOUCH_SQL);) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete records:" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete user_touch");
		}
	}

	private static String DELETE_ALL_USER_TOUCH_SQL = "DELETE FROM user_touch";

	public void deleteAll() {
		// Called before any connection is opened; because no return value is checked, it can only
		// block this table-wide delete by throwing.
		DBDeleteUtil.canDelete();

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_USER_TOUCH_SQL);) {
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete records:" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete user_touch");
		}
	}

	/**
	 * Advances the cursor exactly once and returns null when no row remains, so repeated calls
	 * walk the result set one row at a time.
	 */
	protected static UserTouch map(ResultSet resultSet) throws Exception {

		UserTouch userTouch = null;

		if (resultSet.next()) {

			userTouch = new UserTouch();

			userTouch.setComments(resultSet.getString("comments"));
			userTouch.setProduct(resultSet.getString("product"));

			String TouchTypeString = resultSet.getString("touch_type");
			// The stored text is turned back into a TouchType by lineantValueOf.
			userTouch.setTouchType(TouchType.lineantValueOf(TouchTypeString));
			userTouch.setUserId(resultSet.getInt("user_id"));
		}
		return userTouch;
	}

	/**
	 * Consumes the cursor from its current position to the end, so rows already read through map
	 * are not included; an empty result set yields an empty list.
	 */
	public static List<UserTouch> mapAll(ResultSet resultSet) throws Exception {
		List<UserTouch> list = new ArrayList<UserTouch>();

		while (resultSet.next()) {
			UserTouch userTouch = new UserTouch();

			userTouch = new UserTouch();

			userTouch.setComments(resultSet.getString("comments"));
			userTouch.setProduct(resultSet.getString("product"));
			String TouchTypeString = resultSet.getString("touch_type");
			userTouch.setTouchType(TouchType.lineantValueOf(TouchTypeString));
			userTouch.setUserId(resultSet.getInt("user_id"));
			list.add(userTouch);

		}
		return list;
	}
}
