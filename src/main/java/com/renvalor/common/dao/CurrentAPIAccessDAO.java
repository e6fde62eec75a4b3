/*
 * Keeps a running per-user usage count in the current_api_usage table: a row is created by insert
 * and then changed by incrementUsageCount or updateUsageCount. Both update methods only touch
 * existing rows, so insert has to run first for a user or later updates change nothing. Each call
 * opens and closes its own connection and turns any failure into a logged IllegalStateException.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.CurrentAPIAccessData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CurrentAPIAccessDAO {

	public static final Logger s_logger = LogManager.getLogger(CurrentAPIAccessDAO.class);
	
	private static String INSERT_CURRENT_API_ACCESS_SQL = 
			  "INSERT INTO current_api_usage "
			+ "(user_id, current_count) VALUES "
			+ "(?, ?)";
	
	
	/**
	 * No validation: userId and count are sent as given, and currentCount is bound with setLong,
	 * which widens the int.
	 */
	public void insert(int userId, int currentCount) {
		
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_CURRENT_API_ACCESS_SQL); ) {
				
			statement.setInt(1, userId);
			statement.setLong(2, currentCount);
			statement.execute();
		} catch(Exception ex) {
			s_logger.error("Failed to insert current_api_usage. : " + userId + ", current_count:" + currentCount +
					 ", because of: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't insert the current_api_usage");
		}
	}
	
	
	private static String SELECT_CURRENT_API_ACCESS_SQL = 
			  "SELECT * FROM current_api_usage "
			+ "WHERE user_id = ?";
	
	/**
	 * Returns null when the user has no row, through map's empty-result case.
	 */
	public CurrentAPIAccessData select(int userId) {
		
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_CURRENT_API_ACCESS_SQL);) {
			
			statement.setInt(1, userId);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet == null) {
				return null;
			}
			
			return map(resultSet);

		} catch (Exception ex) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve current api usage");
		}
	}
	

	/**
	 * Copies only user_id and current_count from the first row; any later rows are ignored.
	 */
	public static CurrentAPIAccessData map(ResultSet resultSet) throws Exception {
		CurrentAPIAccessData accessData = null;
		if(resultSet.next()) {
			accessData = new CurrentAPIAccessData();
			accessData.setUserId(resultSet.getInt("user_id"));
			accessData.setCurrentCount(resultSet.getInt("current_count"));
		}
		return accessData;
	}
	
	
	
	private static String UPDATE_INCREMENT_CURRENT_API_ACCESS_SQL = 
			"UPDATE current_api_usage "
		  + "SET current_count = current_count + 1 " 
		  + " WHERE user_id = ?";

	/**
	 * The addition happens inside the UPDATE, so the database reads and writes the count in one
	 * statement instead of a separate select and update; a count of 4 becomes 5. If the user has
	 * no row, zero rows change and no error is raised.
	 */
	public void incrementUsageCount(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_INCREMENT_CURRENT_API_ACCESS_SQL); ) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception ex) {
			s_logger.error("Failed to increment current_api_usage. userId: " + userId + ", Exception: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't increment current_api_usage");
		}
	}
	
	
	
	
	private static String UPDATE_CURRENT_API_ACCESS_SQL = 
			"UPDATE current_api_usage "
		  + "SET current_count = ? " 
		  + " WHERE user_id = ?";

	public void updateUsageCount(int userId, int currentCount) {
		
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_CURRENT_API_ACCESS_SQL); ) {
			// Index 1 is the new count and index 2 the user, matching the placeholder order in the
			// SQL; swapping them would write the userId as the count.
			statement.setInt(1, currentCount);
			statement.setInt(2, userId);
			statement.execute();
		} catch (Exception ex) {
			s_logger.error("Failed to update current_api_usage. userId: " + userId + ", current_count:" + currentCount
					      + ", Exception: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't update current_api_usage");
		}
	}
	
	
	private static String DELETE_ALL_CURRENT_API_ACCESS_SQL = "DELETE FROM current_api_usage";
	
	/**
	 * Clears usage for all users, after DBDeleteUtil.canDelete is called.
	 */
	public void delete() {
		DBDeleteUtil.canDelete();
		
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_CURRENT_API_ACCESS_SQL); 
				) {
			
			statement.execute();

		} catch (Exception ex) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, failed to delete current_api_usage");
		}
	}
	

}
