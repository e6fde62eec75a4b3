/*
 * Records and reads rows of the payment_trail table over JDBC, opening a fresh connection for each
 * call. insert checks every argument before touching the database, select returns all rows for one
 * user through the static map helper, and the two delete methods clear either the whole table or
 * one user's rows. Every database failure is logged and rethrown as an IllegalStateException with
 * a fixed message.
 */
package com.renvalor.common.dao;

import com.renvalor.diamondgc.entity.ActivityType;
import com.renvalor.diamondgc.entity.PaymentTrailData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PaymentTrailDAO {
	
	public static final Logger s_logger = LogManager.getLogger(PaymentTrailDAO.class);
	/**
	 * last_updated comes from the database's now() rather than a parameter, so only five
	 * placeholders are bound, in column order; map never reads this column back.
	 */
	private static String INSERT_PAYMENT_TRIAL_DATA_SQL = "INSERT INTO payment_trail (user_id, stripe_email, activity_type, product, plan_type, last_updated) VALUES (?, ?, ?, ?, ?, now())";
	
	public void insert(int userId, String stripeEmailId, ActivityType activityType, String product, String planType) {
		
		// The checks run in argument order and stop at the first failure; zero is rejected as well
		// as negative ids, since the test is <= 0.
		if (userId <= 0) {
			throw new IllegalStateException("User Id can not be less than 0");
		}
		
		if (StringUtil.isValid(stripeEmailId) == false ) {
			throw new IllegalStateException("Stripe Email Id isn't valid!");
		}
		
		if (activityType == null) {
			throw new IllegalStateException("Activity Type isn't valid!");
		}
		
		if (StringUtil.isValid(product) == false ) {
			throw new IllegalStateException("Product isn't valid!");
		}
		
		if (StringUtil.isValid(planType) == false ) {
			throw new IllegalStateException("Subscription Plan isn't valid!");
		}
		
		
		// try-with-resources closes the statement and the connection even when execute throws.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement inserter = cxn.prepareStatement(INSERT_PAYMENT_TRIAL_DATA_SQL)) {
			
			inserter.setInt(1, userId);
			inserter.setString(2, stripeEmailId);
			// The activity type is stored as its toString text; map turns it back with
			// ActivityType.valueOf, so the stored text must match a constant name for rows to read
			// back.
			inserter.setString(3, activityType.toString());
			inserter.setString(4, product);
			inserter.setString(5, planType);
			inserter.execute();
			
		} catch (final Exception exception) {
			
			// The caller gets only a fixed message; the id, email, activity type and exception
			// details go to the log.
			s_logger.error("Failed to insert payment trial data. : " + userId + ", " + stripeEmailId + ", " + activityType +", because of: " + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't insert the payment trial data");
		}	
		
	}
	
	private static String SELECT_PAYMENT_TRIAL_DATA_BY_EVENT_ID_SQL = "SELECT * from payment_trail WHERE user_id = ?";
	
	/**
	 * Returns an empty list when the user has no rows; any failure, including a mapping error from
	 * an unknown activity_type, reaches the caller as an IllegalStateException.
	 */
	public List<PaymentTrailData> select(int userId) {
		
		try (Connection ctx = JDBCConnector.getConnection(); PreparedStatement selector = ctx.prepareStatement(SELECT_PAYMENT_TRIAL_DATA_BY_EVENT_ID_SQL)) {
			
			selector.setInt(1, userId);
			// The result set closes with the statement, so map must read every row before the try
			// block ends, which it does by building the whole list eagerly.
			final ResultSet resultSet = selector.executeQuery();
			return PaymentTrailDAO.map(resultSet);
			
		} catch (final Exception exception) {
			
			s_logger.error("Failed to select records " + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't retrieve payment trail data.");
		}
	}
	
	/**
	 * Builds one PaymentTrailData per row in result order; an activity_type with no matching
	 * constant makes valueOf throw, which ends the whole mapping rather than skipping that row.
	 */
	public static List<PaymentTrailData> map(final ResultSet resultSet) throws SQLException{
		
		final List<PaymentTrailData> paymentTrailList = new ArrayList<>();
		while (resultSet.next()) {
			
			PaymentTrailData paymentTrail = new PaymentTrailData();
			paymentTrail.setUserId(resultSet.getInt("user_id"));
			paymentTrail.setStripeEmailId(resultSet.getString("stripe_email"));
			String activityType = resultSet.getString("activity_type");
			paymentTrail.setActivityType(ActivityType.valueOf(activityType));
			paymentTrail.setProduct(resultSet.getString("product"));
			paymentTrail.setPlanType(resultSet.getString("plan_type"));
			paymentTrailList.add(paymentTrail);
		}
		return paymentTrailList;
	}
	
	private static String DELETE_PAYMENT_TRIAL_DATA_SQL = "DELETE FROM payment_trail";
	
	public void delete() {

		// This call runs before any connection is opened; the statement below has no WHERE clause
		// and removes every row in the table.
		DBDeleteUtil.canDelete();
		try (Connection ctx = JDBCConnector.getConnection(); 
				PreparedStatement deleter = ctx.prepareStatement(DELETE_PAYMENT_TRIAL_DATA_SQL)) {
			
			deleter.execute();
			
		} catch (final Exception exception) {
			
			s_logger.error("Failed to delete payment trial data");
			throw new IllegalStateException("Sorry, couldn't delete the payment trial data");
		}
	}
	private static String DELETE_PAYMENT_TRIAL_DATA_BY_USER_ID_SQL = "DELETE FROM payment_trail WHERE user_id = ?";
	/**
	 * Removes all rows for the given user; a user with no rows is not an error, the statement
	 * simply affects nothing.
	 */
	public void deleteByUserId(int userId) {
		
		try (Connection ctx = JDBCConnector.getConnection(); 
				PreparedStatement deleter = ctx.prepareStatement(DELETE_PAYMENT_TRIAL_DATA_BY_USER_ID_SQL)) {
			
			deleter.setInt(1, userId);
			deleter.execute();
			
		} catch (final Exception exception) {
			
			s_logger.error("Failed to delete payment trial data");
			throw new IllegalStateException("Sorry, couldn't delete the payment trial data");
		}
	}
}
