/*
 * Deletes every database row belonging to the account whose email matches the configured support
 * address. GET and POST both hand off to doProcess, which looks the user up by that address,
 * confirms the match, then runs eleven per-table deletes keyed by user id and finally deletes the
 * user row by email. Each delete helper gets its own connection from JDBCConnector and binds one
 * parameter. A failing helper logs and throws IllegalStateException, which stops every later step
 * and is caught and logged in doProcess. Nothing is written to the response.
 */
package com.renvalor.test;

import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.exception.StripeException;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;

public class RemoveTestUserServlet extends HttpServlet {

	private static final Logger s_logger = org.apache.logging.log4j.LogManager.getLogger(RemoveTestUserServlet.class);

	/**
	 * Any exception from doProcess is caught and only logged, so the container sees a normal
	 * return and the client gets an empty response whether or not the deletes succeeded.
	 */
	public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws java.io.IOException, javax.servlet.ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to RemoveTestUserServlet: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Same path as doGet; the HTTP method makes no difference to what is deleted.
	 */
	public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws java.io.IOException, javax.servlet.ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to handle RemoveTestUserServlet: " + ExceptionUtil.getDetails(e));
		}
	}

	private void doProcess(final HttpServletRequest request, final HttpServletResponse response)
		throws java.io.IOException, javax.servlet.ServletException, AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException,
		StripeException {
		// Every exception from the lookup or the helpers ends up in the catch below, so none of
		// the declared checked exceptions leaves this method.
		try {
			// The target account comes only from configuration, never from request parameters, so
			// a call can only ever remove that one account.
			String emailId = EmailConfig.supportEmail();
			User user = (new UserDAO()).selectByEmail(emailId);
			// The null check covers a lookup that finds nothing. The case-insensitive comparison
			// then requires the stored email to equal the configured one apart from letter case
			// before anything is deleted.
			if (user != null && emailId.equalsIgnoreCase(user.getEmail())) {
				int userId = user.getUserId();
				// Rows that carry this user_id are removed first and the user row is removed last,
				// at the end of the sequence. The helpers run strictly in this order: if one
				// throws, the helpers after it do not run.
				deleteResetPassword(userId);
				deleteAPIAccessData(userId);
				deleteGCReportData(userId);
				deleteFTReportData(userId);
				deleteTrialData(userId);
				deleteGCThresholdData(userId);
				deleteGCPaymentTrailData(userId);
				deleteStripeEventTrailData(userId);
				deleteStripeSubscriptionStatusTrailData(userId);
				deleteGCBillData(userId);
				deleteUserTouchData(userId);
				// Deletes by the email stored on the fetched row rather than the configured value,
				// so the statement is given the stored spelling and letter case exactly.
				deleteUserData(user.getEmail());
			} else {
				// A missing user is only logged, so calling again after a successful run changes
				// nothing.
				s_logger.error("RemoveTestUserServlet:- User doesn't exist.");
			}
		} catch (Exception e) {
			// This catch receives the IllegalStateException from whichever helper failed; the
			// message text names a fixed set of tables whatever step actually failed.
			s_logger.error("RemoveTestUserServlet:- Failed to delete data from APIAccessDAO, GCReportDAO, TrialDAO, UserDAO " + ExceptionUtil.getDetails(e));
		}
	}

	// Delete API_ACCESS Data
	private static String DELETE_ALL_BY_USER_ID_API_ACCESS_SQL = "DELETE FROM api_access where user_id = ?";

	/**
	 * Each helper follows this pattern: try-with-resources closes the statement and then the
	 * connection, even when execute throws. Any failure is logged with its details and rethrown as
	 * IllegalStateException with a fixed message.
	 */
	private static void deleteAPIAccessData(int user_id) {
		final String SQL = DELETE_ALL_BY_USER_ID_API_ACCESS_SQL;
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SQL);) {
			statement.setInt(1, user_id);
			// The boolean from execute is ignored, so a user with no rows in this table completes
			// normally.
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete records: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete api_access");
		}
	}
	// Delete GC_REPORT Data
	private static String DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL = "DELETE FROM gc_report where user_id = ?";

	private static void deleteGCReportData(int user_id) {
		final String SQL = DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL;
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SQL);) {
			statement.setInt(1, user_id);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete records: " + ExceptionUtil.getDetails(e));
			// The thrown exception carries only this fixed message; the cause appears only in the
			// log line above.
			throw new IllegalStateException("Sorry, failed to delete gc report data.");
		}
	}
	// Delete FT_REPORT Data
	private static String FT_DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL = "DELETE FROM ft_report where user_id = ?";

	private static void deleteFTReportData(int user_id) {
		final String SQL = FT_DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL;
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SQL);) {
			statement.setInt(1, user_id);
			// Removes ft_report rows for the id; this step runs right after gc_report.
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete records: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete ft report data.");
		}
	}

	// Delete TRIAL Data
	private static String DELETE_ALL_BY_USER_ID_TRIAL_SQL = "DELETE FROM trial where user_id = ?";

	private static void deleteTrialData(int user_id) {
		final String SQL = DELETE_ALL_BY_USER_ID_TRIAL_SQL;
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SQL);) {
			statement.setInt(1, user_id);
			// Runs after both report tables and before the threshold rows.
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete records: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete trial");
		}
	}

	// Delete entry from gc_threshold for specific user
	private static String DELETE_THRESHOLD_DATA_BY_USER_ID_SQL = "DELETE FROM gc_threshold WHERE user_id = ?";

	private static void deleteGCThresholdData(int user_id) {
		final String SQL = DELETE_THRESHOLD_DATA_BY_USER_ID_SQL;

		// Unlike the helpers above, the error log here and in the helpers below it does not
		// include the exception details, only a fixed message.
		try (Connection ctx = JDBCConnector.getConnection(); PreparedStatement statement = ctx.prepareStatement(SQL)) {
			statement.setInt(1, user_id);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete threshold data by user id");
			throw new IllegalStateException("Sorry, couldn't delete the threshold data by user id");
		}

	}

	// Delete entry from payment_trail for specific user
	private static String DELETE_PAYMENT_TRIAL_DATA_BY_USER_ID_SQL = "DELETE FROM payment_trail WHERE user_id = ?";

	private static void deleteGCPaymentTrailData(int user_id) {
		final String SQL = DELETE_PAYMENT_TRIAL_DATA_BY_USER_ID_SQL;

		try (Connection ctx = JDBCConnector.getConnection(); PreparedStatement statement = ctx.prepareStatement(SQL)) {
			statement.setInt(1, user_id);
			// Clears payment_trail rows for the id; zero matching rows is not an error.
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete payment trial data");
			throw new IllegalStateException("Sorry, couldn't delete the payment trial data");
		}

	}

	// Delete entry from stripe_events_trail for specific user
	private static String DELETE_STRIPE_EVENT_TRIAL_DATA_BY_USER_ID_SQL = "DELETE FROM stripe_events_trail WHERE user_id = ?";

	private static void deleteStripeEventTrailData(int user_id) {
		final String SQL = DELETE_STRIPE_EVENT_TRIAL_DATA_BY_USER_ID_SQL;

		try (Connection ctx = JDBCConnector.getConnection(); PreparedStatement statement = ctx.prepareStatement(SQL)) {
			statement.setInt(1, user_id);
			// Clears stripe_events_trail rows for the id before the subscription status trail is
			// cleared.
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete stripe_events_trial data");
			throw new IllegalStateException("Sorry, couldn't delete the stripe_events_trial data");
		}

	}
	// Delete entry from stripe_subscription_status_trail for specific user
	private static String DELETE_SUBSCRIPTION_STATUS_TRIAL_DATA_BY_USER_ID_SQL = "DELETE FROM stripe_subscription_status_trail WHERE user_id = ?";

	private static void deleteStripeSubscriptionStatusTrailData(int user_id) {
		final String SQL = DELETE_SUBSCRIPTION_STATUS_TRIAL_DATA_BY_USER_ID_SQL;

		try (Connection ctx = JDBCConnector.getConnection(); PreparedStatement statement = ctx.prepareStatement(SQL)) {
			statement.setInt(1, user_id);
			// Clears stripe_subscription_status_trail rows for the id; a failure here stops the
			// bill, user_touch and user deletes.
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete stripe_subscription_status_trial data");
			throw new IllegalStateException("Sorry, couldn't delete the stripe_subscription_status_trial data");
		}

	}

	// Delete entry from bill for specific user
	private static String DELETE_BILL_DATA_BY_USER_ID_SQL = "DELETE FROM bill WHERE user_id = ?";

	private static void deleteGCBillData(int user_id) {
		final String SQL = DELETE_BILL_DATA_BY_USER_ID_SQL;

		try (Connection ctx = JDBCConnector.getConnection(); PreparedStatement statement = ctx.prepareStatement(SQL)) {
			statement.setInt(1, user_id);
			// Clears bill rows for the id; runs after all the trail tables.
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete payment trial data");
			throw new IllegalStateException("Sorry, couldn't delete the payment trial data");
		}

	}

	// Delete USER Data
	private static String DELETE_ALL_BY_EMAIL_ID_SQL = "DELETE FROM user where email = ?";

	private static void deleteUserData(String emailId) {
		final String SQL = DELETE_ALL_BY_EMAIL_ID_SQL;
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SQL);) {
			// The only helper that binds a String; the WHERE clause compares the email column, not
			// user_id.
			statement.setString(1, emailId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete records: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete user");
		}
	}

	// Delete user_touch data
	private static String DELETE_USER_TOUCH_DATA_BY_USER_ID_SQL = "DELETE FROM user_touch WHERE user_id = ?";

	/**
	 * Runs just before the user row is deleted, as the last of the user_id-keyed deletes.
	 */
	private static void deleteUserTouchData(int user_id) {
		final String SQL = DELETE_USER_TOUCH_DATA_BY_USER_ID_SQL;

		try (Connection ctx = JDBCConnector.getConnection(); PreparedStatement statement = ctx.prepareStatement(SQL)) {
			statement.setInt(1, user_id);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete data from user_touch table");
			throw new IllegalStateException("Sorry, couldn't delete the user_touch data");
		}

	}
	
	// Delete entry from reset_password for specific user
	private static String DELETE_ALL_BY_USER_ID_RESET_PASSWORD = "DELETE FROM reset_password WHERE user_id = ?";

	/**
	 * Called first in the sequence, so a failure here leaves every other table untouched.
	 */
	private static void deleteResetPassword(int user_id) {
		final String SQL = DELETE_ALL_BY_USER_ID_RESET_PASSWORD;
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SQL);) {
			statement.setInt(1, user_id);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete records from reset_password: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete reset_password");
		}
	}
}
