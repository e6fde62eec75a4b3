/*
 * Maps users between the user table and User objects. Every lookup goes through selectBy, which
 * appends a one-parameter WHERE clause to SELECT * and maps the first row with map. Every update
 * goes through update, which binds its values in the given order and returns the affected row
 * count. Reading a user whose GC or FastThread plan is not BASIC also asks UserLimitPE for that
 * plan's latest start date. Any database error is logged and rethrown as IllegalStateException.
 */
package com.renvalor.dao;

import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.license.UserLimitPE;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data access for the user table. Plan types are stored by name; a missing one reads as BASIC.
 * The GC threshold is not loaded here: callers set it.
 */
public class UserDAO {

	private static final Logger s_logger = LogManager.getLogger(UserDAO.class);

	/**
	 * Eighteen placeholders in column order, with last_updated set by the database; insert binds
	 * them 1 to 18 below, so a new column must be added at the same position in both places.
	 */
	private static final String INSERT_SQL = "INSERT INTO user (email, password, enterprise, phone_num, linkedin_id, stripe_customer_id, "
			+ "stripe_subscription_id, ft_stripe_subscription_id, hh_stripe_subscription_id, user_type, ft_user_type, hh_user_type, "
			+ "picture_url, twitter_user_id, name, google_user_id, cookie_id, newsletter_subscription, last_updated) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, now())";
	/**
	 * Only fixed WHERE fragments written in this class are appended to this prefix; each looked-up
	 * value always goes through a placeholder.
	 */
	private static final String SELECT_BY = "SELECT * FROM user WHERE ";

	public void insert(User user) {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement inserter = cxn.prepareStatement(INSERT_SQL)) {
			inserter.setString(1, user.getEmail());
			inserter.setString(2, user.getPassword());
			inserter.setString(3, user.getEnterprise());
			inserter.setString(4, user.getPhoneNum());
			inserter.setString(5, user.getLinkedinId());
			inserter.setString(6, user.getStripeCustomerId());
			inserter.setString(7, user.getStripeSubscriptionId());
			inserter.setString(8, user.getFtStripeSubscriptionId());
			inserter.setString(9, user.getHhStripeSubscriptionId());
			// typeName turns a null plan into BASIC, so these three columns are never written as
			// null.
			inserter.setString(10, typeName(user.getUserType()));
			inserter.setString(11, typeName(user.getFtUserType()));
			inserter.setString(12, typeName(user.getHhUserType()));
			inserter.setString(13, user.getPictureURL());
			inserter.setString(14, user.getTwitterUserId());
			inserter.setString(15, user.getName());
			inserter.setString(16, user.getGoogleUserId());
			inserter.setString(17, user.getCookieId());
			inserter.setBoolean(18, user.isNewsletterSubscription());
			inserter.execute();
		} catch (Exception e) {
			s_logger.error("Failed to insert user " + user.getEmail() + ", because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert the user");
		}
	}

	public User select(int userId) {
		return selectBy("user_id = ?", userId);
	}

	public User selectByEmail(String email) {
		return selectBy("email = ?", email);
	}

	public User selectByCookieId(String cookieId) {
		return selectBy("cookie_id = ?", cookieId);
	}

	public User selectByGoogleUserId(String googleUserId) {
		return selectBy("google_user_id = ?", googleUserId);
	}

	public User selectByLinkedinId(String linkedinId) {
		return selectBy("linkedin_id = ?", linkedinId);
	}

	public User selectByTwitterUserId(String twitterUserId) {
		return selectBy("twitter_user_id = ?", twitterUserId);
	}

	/**
	 * A Stripe webhook can arrive before the subscribe request has stored the customer id, so
	 * this looks again once a second until the user shows up or the seconds run out.
	 */
	public User waitAndSelectByStripeCustomerId(String stripeCustomerId, int seconds) {

		for (int i = 0; ; i++) {
			User user = selectBy("stripe_customer_id = ?", stripeCustomerId);
			// Example: with seconds = 3 the loop does up to four lookups separated by three
			// one-second sleeps, then returns null; with seconds = 0 it looks once and never
			// sleeps.
			if (user != null || i >= seconds) {
				return user;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt restores the interrupt flag and gives null, the same result as not
				// found, so callers cannot tell the two apart.
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}

	/**
	 * Each update method returns the affected row count from update, which is 0 when no row
	 * matched.
	 */
	public int updatePasswordByUserId(String password, int userId) {
		return update("UPDATE user SET password = ? WHERE user_id = ?", password, userId);
	}

	public int updateNameAndEnterpriseByUserId(String name, String enterprise, int userId) {
		return update("UPDATE user SET name = ?, enterprise = ? WHERE user_id = ?", name, enterprise, userId);
	}

	public int updatePhoneNumberByUserId(String phoneNum, int userId) {
		return update("UPDATE user SET phone_num = ? WHERE user_id = ?", phoneNum, userId);
	}

	public int updateCookieId(int userId, String cookieId) {
		return update("UPDATE user SET cookie_id = ? WHERE user_id = ?", cookieId, userId);
	}

	public int updateNewsletterSubscrptionByEmailId(boolean newsletterSubscription, String email) {
		return update("UPDATE user SET newsletter_subscription = ? WHERE email = ?", newsletterSubscription, email);
	}

	/**
	 * All three plan types and the ids are overwritten together; a null plan is written as BASIC,
	 * not left unchanged.
	 */
	public int updateByUserId(String linkedinId, String enterprise, UserType userType, UserType ftUserType, UserType hhUserType,
			String twitterUserId, String googleUserId, int userId) {
		return update("UPDATE user SET linkedin_id = ?, enterprise = ?, user_type = ?, ft_user_type = ?, hh_user_type = ?, "
				+ "twitter_user_id = ?, google_user_id = ? WHERE user_id = ?", linkedinId, enterprise, typeName(userType),
				typeName(ftUserType), typeName(hhUserType), twitterUserId, googleUserId, userId);
	}

	public int updateStripeData(String stripeCustomerId, String stripeSubscriptionId, String ftStripeSubscriptionId,
			String hhStripeSubscriptionId, UserType userType, UserType ftUserType, UserType hhUserType, int userId) {
		return update("UPDATE user SET stripe_customer_id = ?, stripe_subscription_id = ?, ft_stripe_subscription_id = ?, "
				+ "hh_stripe_subscription_id = ?, user_type = ?, ft_user_type = ?, hh_user_type = ? WHERE user_id = ?",
				stripeCustomerId, stripeSubscriptionId, ftStripeSubscriptionId, hhStripeSubscriptionId, typeName(userType),
				typeName(ftUserType), typeName(hhUserType), userId);
	}

	public int updateUserTypeByUserId(UserType userType, UserType ftUserType, UserType hhUserType, int userId) {
		return update("UPDATE user SET user_type = ?, ft_user_type = ?, hh_user_type = ? WHERE user_id = ?",
				typeName(userType), typeName(ftUserType), typeName(hhUserType), userId);
	}

	private static String typeName(UserType userType) {
		return userType != null ? userType.toString() : UserType.BASIC.toString();
	}

	private static UserType toType(String name) {
		// This is the reverse of typeName: null reads as BASIC, while a name that matches no
		// UserType constant makes valueOf throw, and selectBy turns that into
		// IllegalStateException.
		return name != null ? UserType.valueOf(name) : UserType.BASIC;
	}

	private static User selectBy(String where, Object value) {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement selector = cxn.prepareStatement(SELECT_BY + where)) {
			// setObject lets one helper take either an int id or a String, and the driver picks
			// the SQL type.
			selector.setObject(1, value);
			ResultSet resultSet = selector.executeQuery();
			// Only the first row counts; if several rows match, for example a shared email, the
			// rest are ignored.
			return resultSet.next() ? map(resultSet) : null;
		} catch (Exception e) {
			s_logger.error("Failed to select user by " + where + " " + value + ", because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the user");
		}
	}

	private static int update(String sql, Object... values) {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement updater = cxn.prepareStatement(sql)) {
			// Values are bound in the order given, so each caller must list them in the same order
			// as the placeholders in its SQL.
			for (int i = 0; i < values.length; i++) {
				updater.setObject(i + 1, values[i]);
			}
			return updater.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to update user: " + sql + ", because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update the user");
		}
	}

	/**
	 * The subscription start dates come from the plan change trail: when the user last moved to
	 * the paid plan held now.
	 */
	private static User map(ResultSet resultSet) throws Exception {

		// The constructor takes its arguments by position, so any change here must follow the User
		// constructor's order; two of its slots are passed null instead of a column value.
		User user = new User(resultSet.getInt("user_id"), resultSet.getString("email"), resultSet.getString("password"),
				resultSet.getString("enterprise"), resultSet.getString("phone_num"), resultSet.getString("linkedin_id"),
				resultSet.getString("stripe_customer_id"), resultSet.getString("stripe_subscription_id"),
				resultSet.getString("ft_stripe_subscription_id"), resultSet.getString("hh_stripe_subscription_id"),
				toType(resultSet.getString("user_type")), toType(resultSet.getString("ft_user_type")),
				toType(resultSet.getString("hh_user_type")), null, resultSet.getString("picture_url"),
				resultSet.getString("twitter_user_id"), resultSet.getString("name"), null,
				resultSet.getString("google_user_id"), resultSet.getString("cookie_id"),
				resultSet.getBoolean("newsletter_subscription"));
		// Start dates are looked up only for a non-BASIC GC plan or a non-BASIC FastThread plan;
		// hh_user_type gets no start date here.
		if (user.getUserType() != UserType.BASIC) {
			user.setGcSubscriptionStartDate(UserLimitPE.getLatestSubscriptionDate(user, App.GC_EASY, user.getUserType().toString()));
		}
		if (user.getFtUserType() != UserType.BASIC) {
			user.setFtSubscriptionStartDate(UserLimitPE.getLatestSubscriptionDate(user, App.FAST_THREAD, user.getFtUserType().toString()));
		}
		return user;
	}
}
