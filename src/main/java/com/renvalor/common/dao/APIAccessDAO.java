/*
 * Stores and reads per-user API limits in the api_access table: a key, a maximum count, a time
 * period and an IP address. Each method opens its own connection through JDBCConnector and closes
 * it with try-with-resources, so calls share nothing but the static SQL strings and the logger.
 * Both lookups hand their result set to the static map, which turns the first row into an
 * APIAccessData or returns null when nothing matches. Database failures are logged with details
 * and rethrown as IllegalStateException.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.APIAccessData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class APIAccessDAO {
	
	public static final Logger s_logger = LogManager.getLogger(APIAccessDAO.class);

	private static String INSERT_USER_SQL = 
			  "INSERT INTO api_access "
			+ "(user_id, api_key, max_count, time_period, ip_address) VALUES "
			+ "(?, ?, ?, ?, ?)";
	
	
	/**
	 * Validation runs before any connection is opened, so rejected input never reaches the
	 * database; userId, maxCount and timePeriod must be at least 1 (maxCount 0 throws here), while
	 * ipAddress is passed through unchecked.
	 */
	public void insert(int userId, String apiKey, int maxCount, int timePeriod, String ipAddress) {
		if(!StringUtil.isValid(apiKey)) 
			throw new IllegalStateException("API Key isn't valid!");
		
		if(userId <= 0)
			throw new IllegalStateException("User Id can not be less than 0");
		
		if(maxCount <= 0)
			throw new IllegalStateException("max count can not be less than 0");
		
		if(timePeriod <= 0)
			throw new IllegalStateException("time period can not be less than 0");
		
		
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_USER_SQL); ) {
				
			// Parameter indexes follow the column order in INSERT_USER_SQL: user_id, api_key,
			// max_count, time_period, ip_address.
			statement.setInt(1, userId);
			statement.setString(2, apiKey);
			statement.setInt(3, maxCount);
			statement.setInt(4, timePeriod);
			statement.setString(5, ipAddress);
			statement.execute();
		} catch(Exception ex) {
			// Any failure, including a failed connection, is logged with the inputs except the key
			// and replaced by an IllegalStateException, so callers only see that unchecked type.
			s_logger.error("Failed to insert api_access. : " + userId + ",  "
					       + maxCount +", " + timePeriod+ ", " + ipAddress + ", because of: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't insert the api_access");
		}
	}
	
	
	private static String SELECT_API_ACCESS_SQL = 
			  "SELECT * FROM api_access "
			+ "WHERE api_key = ?";
	
	/**
	 * Returns null when no row has this key, through map's empty-result case.
	 */
	public APIAccessData select(String apiKey) {
		
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_API_ACCESS_SQL); 
				) {
			statement.setString(1, apiKey);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet == null) {
				return null;
			}

			return map(resultSet);

		} catch (Exception ex) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve reviews");
		}
	}
	
	
	private static String SELECT_API_ACCESS_BY_USER_ID_SQL = 
			  "SELECT * FROM api_access "
			+ "WHERE user_id = ?";
	
	
	/**
	 * Same lookup by user_id; if a user has several rows, only the first one the database returns
	 * is mapped.
	 */
	public APIAccessData selectAPIAccessByUserId(int userId) {
		
		try (Connection cxn = JDBCConnector.getConnection();
						PreparedStatement statement = cxn.prepareStatement(SELECT_API_ACCESS_BY_USER_ID_SQL); 
						) {
			statement.setInt(1, userId);
			ResultSet resultSet = statement.executeQuery();
			
			if (resultSet == null) 
				return null;
			

			return map(resultSet);

		} catch (Exception ex) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve reviews");
		}
	}
	
	
	/**
	 * Advances the cursor once: an empty result gives null, otherwise the first row is copied into
	 * a new APIAccessData. The result set is left open here and closed along with its statement by
	 * the caller.
	 */
	public static APIAccessData map(ResultSet resultSet) throws Exception {
		
		APIAccessData accessData = null;
		if(resultSet.next()) {
			accessData = new APIAccessData();
			accessData.setApiKey(resultSet.getString("api_key"));
			accessData.setMaxCount(resultSet.getInt("max_count"));
			accessData.setTimePeriod(resultSet.getInt("time_period"));
			accessData.setUserId(resultSet.getInt("user_id"));
			accessData.setIP(resultSet.getString("ip_address"));
		} 
		
		return accessData;
	}
	
	
	private static String DELETE_ALL_API_ACCESS_SQL = "DELETE FROM api_access";
	
	/**
	 * Removes every row in api_access; DBDeleteUtil.canDelete is called before any connection is
	 * opened.
	 */
	public void delete() {
		DBDeleteUtil.canDelete();
		
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_API_ACCESS_SQL); 
				) {
			
			statement.execute();

		} catch (Exception ex) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, failed to delete api_access");
		}
	}
	
	
	private static String DELETE_ALL_BY_USER_ID_API_ACCESS_SQL = "DELETE FROM api_access where user_id = ?";
	/**
	 * A user with no rows leaves the table unchanged and raises no error.
	 */
	public void deleteByUserId(int userId) {
		
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_API_ACCESS_SQL); 
				) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception ex) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, failed to delete api_access");
		}
	}
}
