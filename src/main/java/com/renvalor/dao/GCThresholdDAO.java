/*
 * Reads and writes the gc_threshold limits of a user, a pause time limit and a throughput limit,
 * keyed by user_id. Insert and update share one helper because both statements bind the same three
 * values in the same positions. Choosing between insert and update is left to the caller. Every
 * database error is logged and rethrown as IllegalStateException.
 */
package com.renvalor.dao;

import com.renvalor.entity.GCThreshold;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data access for gc_threshold: a user's GC pause time and throughput limits.
 */
public class GCThresholdDAO {

	private static final Logger s_logger = LogManager.getLogger(GCThresholdDAO.class);

	/**
	 * SELECT * is read by column name below, so extra columns in the table do not affect the
	 * mapping.
	 */
	private static final String SELECT_SQL = "SELECT * FROM gc_threshold WHERE user_id = ?";
	private static final String INSERT_SQL = "INSERT INTO gc_threshold (pause_time_limit, throughput_limit, user_id) VALUES (?, ?, ?)";
	private static final String UPDATE_SQL = "UPDATE gc_threshold SET pause_time_limit = ?, throughput_limit = ? WHERE user_id = ?";

	/**
	 * Returns null when the user has no limits stored.
	 */
	public GCThreshold selectByUserId(int userId) {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement selector = cxn.prepareStatement(SELECT_SQL)) {
			selector.setInt(1, userId);
			ResultSet resultSet = selector.executeQuery();
			// When more than one row matches, only the first is used.
			if (!resultSet.next()) {
				return null;
			}
			return new GCThreshold(resultSet.getInt("user_id"), resultSet.getFloat("pause_time_limit"), resultSet.getFloat("throughput_limit"));
		} catch (Exception e) {
			s_logger.error("Failed to select threshold of user " + userId + ", because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the threshold");
		}
	}

	/**
	 * This always inserts; use updateByUserId for a user whose limits are already stored.
	 */
	public void insert(int userId, float pauseTimeLimit, float throughputLimit) {
		execute(INSERT_SQL, pauseTimeLimit, throughputLimit, userId);
	}

	/**
	 * If the user has no row, nothing changes and no error is raised, because execute ignores the
	 * affected-row count.
	 */
	public void updateByUserId(float pauseTimeLimit, float throughputLimit, int userId) {
		execute(UPDATE_SQL, pauseTimeLimit, throughputLimit, userId);
	}

	/**
	 * Both SQL strings order their placeholders as pause limit, throughput limit, user id, and any
	 * new statement must keep that order.
	 */
	private static void execute(String sql, float pauseTimeLimit, float throughputLimit, int userId) {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql)) {
			statement.setFloat(1, pauseTimeLimit);
			statement.setFloat(2, throughputLimit);
			statement.setInt(3, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to store threshold of user " + userId + ", because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't store the threshold");
		}
	}
}
