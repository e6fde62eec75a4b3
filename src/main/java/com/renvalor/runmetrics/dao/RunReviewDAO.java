/*
 * Reads and writes rows of the run_review table through JDBC. Each operation takes a connection
 * from JDBCConnector, runs one prepared statement and closes both through try-with-resources. A
 * failure is logged and rethrown as an IllegalStateException with a short user-facing message.
 * Full-row reads share map to turn columns into fields, while selectAllStarRatings builds
 * rating-only objects for the ratings summary.
 */
package com.renvalor.runmetrics.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.runmetrics.entity.RunReview;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RunReviewDAO implements IRunReviewDAO {

	public static final Logger s_logger = LogManager.getLogger(RunReviewDAO.class);

	@Override
	public void insert(String txnId, int starRating, String file_path) {

		// A rating below 1 (for example 0) is logged and skipped without touching the database or
		// throwing; no upper bound is checked.
		if (starRating < 1) {
			s_logger.info("review can't be: " + starRating);
			return;
		}

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_RUN_REVIEW_SQL);) {

			statement.setString(1, txnId);
			statement.setInt(2, starRating);
			statement.setString(3, file_path);

			statement.execute();

		} catch (Exception e) {

			s_logger.error("Failed to insert review. txnId: " + txnId + ", review: " + starRating + " - Exception:  "
					+ ExceptionUtil.getDetails(e));

			// The original exception appears only in the log; callers receive a new exception
			// without a cause.
			throw new IllegalStateException("Sorry, couldn't save the review");
		}
	}

	// Insert SQL
	private static String INSERT_RUN_REVIEW_SQL = "INSERT INTO run_review (txn_id, rating, file_path) VALUES (?, ?, ?)";

	private static String INSERT_RUN_REVIEW_SQL2 = "INSERT INTO run_review (txn_id, rating, email, comment, file_path) VALUES (?, ?, ?, ?, ?)";	
	
	@Override
	public void insert(String txnId, int starRating,
			String email, String comment, String file_path) {

		// Same lower-bound rule as the three-argument insert, but logged at error level.
		if (starRating < 1) {
			s_logger.error("review can't be: " + starRating);
			return;
		}

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_RUN_REVIEW_SQL2);) {

			statement.setString(1, txnId);
			statement.setInt(2, starRating);
			statement.setString(3, email);
			statement.setString(4, comment);
			statement.setString(5, file_path);

			statement.execute();

		} catch (Exception e) {

			s_logger.error("Failed to insert review. txnId: " + txnId + ", review: " + starRating + " - Exception:  "
					+ ExceptionUtil.getDetails(e));

			throw new IllegalStateException("Sorry, couldn't save the review");
		}
	}

	// Update just the comment and email of an existing review
	private static String UPDATE_RUN_REVIEW_SQL = "UPDATE run_review SET email = ?, comment = ? WHERE txn_id = ?";

	@Override
	public void update(String txnId, String email, String comment) {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_RUN_REVIEW_SQL);) {

			// Parameter order follows the SQL: email, comment, then txn_id in the WHERE clause.
			// Every row with that txn_id changes, and zero matches is not an error.
			statement.setString(1, email);
			statement.setString(2, comment);
			statement.setString(3, txnId);

			statement.execute();

		} catch (Exception e) {

			s_logger.error("Failed to update review. txnId: " + txnId + ", email: " + email + ", comment: " + comment
					+ ", Exception: " + ExceptionUtil.getDetails(e));

			throw new IllegalStateException("Sorry, couldn't update the review");
		}
	}

	// Update the rating and file path of an existing review
	private static String UPDATE_RUN_REVIEW_RATING_SQL = "UPDATE run_review SET rating = ?, file_path = ? WHERE txn_id = ?";

	@Override
	public void update(String txnId, Integer starRating, String file_path) {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_RUN_REVIEW_RATING_SQL);) {

			// setInt unboxes starRating, so a null rating throws NullPointerException, which the
			// catch turns into IllegalStateException. No rating range is checked here.
			statement.setInt(1, starRating);
			statement.setString(2, file_path);
			statement.setString(3, txnId);

			statement.execute();

		} catch (Exception e) {

			s_logger.error("Failed to update review. txnId: " + txnId + ", starRating: " + starRating
					+ ",File_Path: " + file_path + ", Exception: " + ExceptionUtil.getDetails(e));

			throw new IllegalStateException("Sorry, couldn't update the review");
		}
	}
	
	// runs a parameterless query and maps the rows to reviews
	public List<RunReview> selectTemplate(String sql) {

		// Suits only queries without placeholders; the SQL text is included in the failure
		// message.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(sql);) {

			// The result set closes with its statement when the try block exits, so map must read
			// every row before then.
			ResultSet resultSet = statement.executeQuery();

			return map(resultSet);

		} catch (Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve reviews - " + sql);
		}
	}
	
	/**
	 * Newest 600 rows first, ordered by last_updated.
	 */
	private static String SELECT_ALL_RUN_REVIEW_SQL = "SELECT * FROM run_review ORDER BY last_updated DESC LIMIT 600";

	@Override
	public List<RunReview> selectAll() {
		
		return selectTemplate(SELECT_ALL_RUN_REVIEW_SQL);
	}
	
	/**
	 * Only rows whose comment is not NULL, newest 600 first; this feeds the summary's
	 * commented-review list.
	 */
	private static String SELECT_ALL_COMMENTS_SQL = "SELECT * FROM run_review WHERE COMMENT IS NOT NULL ORDER BY last_updated DESC LIMIT 600";

	public List<RunReview> selectAllComments() {

		return selectTemplate(SELECT_ALL_COMMENTS_SQL);
	}
	
	/**
	 * No limit: every row's rating is read, so the per-star counts cover the whole table.
	 */
	private static String SELECT_ALL_STAR_RATING_SQL = "SELECT rating FROM run_review";

	public List<RunReview> selectAllStarRatings() {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_STAR_RATING_SQL);) {

			ResultSet resultSet = statement.executeQuery();

			List<RunReview> reviews = new ArrayList<>();

			while (resultSet.next()) {

				RunReview review = new RunReview();

				// Only starRating is set, and the other fields keep their defaults. A NULL rating
				// reads as 0, as JDBC getInt returns.
				review.setStarRating(resultSet.getInt("rating"));

				reviews.add(review);
			}

			return reviews;

		} catch (Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve reviews");
		}
	}

	
	private static String SELECT_RUN_REVIEW_SQL = "SELECT * FROM run_review WHERE txn_id = ?";

	@Override
	public List<RunReview> select(String txnId) {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_RUN_REVIEW_SQL);) {

			// Returns a list because several rows may share a txn_id; an unknown id gives an empty
			// list.
			statement.setString(1, txnId);

			ResultSet resultSet = statement.executeQuery();

			return map(resultSet);

		} catch (Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve reviews");
		}
	}

	/**
	 * Turns each remaining row into a RunReview. The result set must have the id, txn_id, rating,
	 * email, comment, last_updated and file_path columns, so this suits SELECT * queries. An empty
	 * result gives an empty list.
	 */
	protected static List<RunReview> map(ResultSet resultSet) throws Exception {

		List<RunReview> reviews = new ArrayList<>();

		while (resultSet.next()) {

			RunReview review = new RunReview();

			review.setId(resultSet.getLong("id"));
			review.setTxnId(resultSet.getString("txn_id"));
			review.setStarRating(resultSet.getInt("rating"));
			review.setEmail(resultSet.getString("email"));
			review.setComment(resultSet.getString("comment"));
			review.setTimeStamp(resultSet.getDate("last_updated"));
			review.setFilePath(resultSet.getString("file_path"));

			reviews.add(review);
		}

		return reviews;
	}

	private static String DELETE_RUN_REVIEW_SQL = "DELETE FROM run_review WHERE txn_id = ?";

	@Override
	public void delete(String txnId) {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_RUN_REVIEW_SQL);) {

			statement.setString(1, txnId);
			statement.execute();

		} catch (Exception e) {
			s_logger.error("Failed to delete record with Id: " + txnId + ", " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete review");
		}
	}

	private static String DELETE_ALL_RUN_REVIEW_SQL = "DELETE FROM run_review";

	@Override
	public void delete() {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_RUN_REVIEW_SQL);) {

			// Removes every row of the table, with no condition.
			statement.execute();

		} catch (Exception e) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete review");
		}
	}
}
