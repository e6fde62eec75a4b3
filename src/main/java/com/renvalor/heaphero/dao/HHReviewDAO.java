/*
 * Stores and reads star-rating reviews in the hh_review table over JDBC, keyed by txn_id. Each
 * method opens its own connection and statement in try-with-resources, so calls share nothing but
 * the static SQL strings. Writes bind values through PreparedStatement parameters; reads turn rows
 * into Review objects, through map when every column is selected. Database failures are logged
 * with details and rethrown as IllegalStateException with a short message, while an insert with a
 * rating below 1 is logged and skipped without error.
 */
package com.renvalor.heaphero.dao;

import com.renvalor.diamondgc.entity.Review;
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

public class HHReviewDAO implements HHIReviewDAO {
	public static final Logger		s_logger			= LogManager.getLogger(HHReviewDAO.class);

	private static String			INSERT_REVIEW_SQL	= "INSERT INTO hh_review (txn_id, rating, file_path) VALUES (?, ?, ?)";

	/**
	 * Insert (Add a review)
	 */
	@Override
	public void insert(String txnId, int starRating, String filePath) {
		// Ratings of zero or below are dropped with a log line and no exception, so the caller
		// cannot tell the row was not written.
		if (starRating < 1) {
			s_logger.info("review can't be: " + starRating);
			return;
		}

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(INSERT_REVIEW_SQL)) {
			// Paths over 225 characters keep only their first 225; a 300-character path is stored
			// as characters 0 to 224. A null path fails here, inside the try, and surfaces as the
			// IllegalStateException below.
			if (filePath.length() > 225) {
				filePath = filePath.substring(0, 225);
			}
			statement.setString(1, txnId);
			statement.setInt(2, starRating);
			statement.setString(3, filePath);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to insert review. txnId: " + txnId + ", review: " + starRating + " - Exception:  " + ExceptionUtil.getDetails(e));
			// The original exception is only logged; callers see just this message.
			throw new IllegalStateException("Sorry, couldn't save the review");
		}
	} //insert

	private static String	INSERT_REVIEW_SQL2	= "INSERT INTO hh_review (txn_id, rating, email, comment, file_path) VALUES (?, ?, ?, ?, ?)";

	/**
	 * Insert (Add a review with email and comment)
	 */
	@Override
	public void insert(String txnId, int starRating, String email, String comment, String filePath) {
		if (starRating < 1) {
			s_logger.error("review can't be: " + starRating);
			return;
		}

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(INSERT_REVIEW_SQL2)) {
			// When StringUtil.isValid rejects the path it is bound unchanged, without truncation.
			if (StringUtil.isValid(filePath) && filePath.length() > 225) {
				filePath = filePath.substring(0, 225);
			}

			statement.setString(1, txnId);
			statement.setInt(2, starRating);
			statement.setString(3, email);
			statement.setString(4, comment);
			statement.setString(5, filePath);

			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to insert review. txnId: " + txnId + ", review: " + starRating + " - Exception:  " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't save the review");
		}
	} //insert

	/**
	 * Changes every row with the txn_id and leaves rating and file path as they were.
	 */
	private static String	UPDATE_REVIEW_SQL	= "UPDATE hh_review SET email = ?, comment = ? WHERE txn_id = ?";

	/**
	 * Update (Edit a review)
	 */
	@Override
	public void update(String txnId, String email, String comment) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(UPDATE_REVIEW_SQL)) {
			statement.setString(1, email);
			statement.setString(2, comment);
			statement.setString(3, txnId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to update review. txnId: " + txnId + ", email: " + email + ", comment: " + comment + ", Exception: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update the review");
		}
	} //update

	private static String	UPDATE_REVIEW_RATING_SQL	= "UPDATE hh_review SET rating = ?, file_path = ? WHERE txn_id = ?";

	/**
	 * Update the star rating AND filePath
	 */
	@Override
	public void update(String txnId, Integer starRating, String file_path) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(UPDATE_REVIEW_RATING_SQL)) {

			// setInt unboxes the Integer, so a null rating throws inside the try and is reported
			// as a failed update.
			statement.setInt(1, starRating);
			statement.setString(2, file_path);
			statement.setString(3, txnId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to update review. txnId: " + txnId + ", starRating: " + starRating + ",File_Path: " + file_path + ", Exception: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update the review");
		}
	} //update

	/**
	 * @param sql
	 * @return reviews selected by the given query
	 */
	public List<Review> selectTemplate(String sql) {
		// Runs the given SQL with no bound parameters, so it suits only fixed queries such as the
		// ones below.
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql)) {
			// The ResultSet is not in the resource list; JDBC closes it when its statement closes.
			ResultSet resultSet = statement.executeQuery();
			List<Review> comments = map(resultSet);
			return comments;
		} catch (Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
		}
		// Reached only after the catch, since a successful query has already returned; the SQL
		// text goes into the message.
		throw new IllegalStateException("Sorry, couldn't retrieve reviews - " + sql);
	}

	/**
	 * The 600 most recently updated reviews, newest first.
	 */
	private static String	SELECT_ALL_REVIEW_SQL	= "SELECT * FROM hh_review ORDER BY last_updated DESC LIMIT 600";

	@Override
	public List<Review> selectAll() {
		return selectTemplate(SELECT_ALL_REVIEW_SQL);
	} //selectAll

	/**
	 * Same limit and order, but only reviews that have a comment.
	 */
	private static String	SELECT_ALL_COMMENTS_SQL	= "SELECT * FROM hh_review WHERE COMMENT IS NOT NULL ORDER BY last_updated DESC LIMIT 600";

	public List<Review> selectAllComments() {
		return selectTemplate(SELECT_ALL_COMMENTS_SQL);
	} //selectAllComments

	private static String	SELECT_ALL_STAR_RATING_SQL	= "SELECT rating FROM hh_review";

	public List<Review> selectAllStarRatings() {
		// Only the rating column is selected, so map, which reads every column, cannot be used;
		// each Review carries just its star rating.
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_STAR_RATING_SQL)) {
			ResultSet resultSet = statement.executeQuery();
			List<Review> reviews = new ArrayList<Review>();
			while (resultSet.next()) {
				Review review = new Review();
				review.setStarRating(resultSet.getInt("rating"));
				reviews.add(review);
			} //while
			return reviews;
		} catch (Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve reviews");
		}
	} //selectAllStarRatings

	private static String	SELECT_REVIEW_SQL	= "SELECT * FROM hh_review WHERE txn_id = ?";

	@Override
	public List<Review> select(String txnId) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SELECT_REVIEW_SQL)) {
			statement.setString(1, txnId);
			ResultSet resultSet = statement.executeQuery();
			// Every row with this txn_id; an empty list when none match.
			List<Review> reviews = map(resultSet);
			return reviews;
		} catch (Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve reviews");
		}
	} //select

	/**
	 * Reads columns by name, so the result set must hold all seven; it advances the cursor to the
	 * end and leaves closing to the caller's statement.
	 */
	protected static List<Review> map(ResultSet resultSet) throws Exception {
		List<Review> reviews = new ArrayList<Review>();
		while (resultSet.next()) {
			Review review = new Review();
			review.setId(resultSet.getLong("id"));
			review.setTxnId(resultSet.getString("txn_id"));
			review.setStarRating(resultSet.getInt("rating"));
			review.setEmail(resultSet.getString("email"));
			review.setComment(resultSet.getString("comment"));
			// getDate gives a java.sql.Date, so only the date part of last_updated is kept.
			review.setTimeStamp(resultSet.getDate("last_updated"));
			review.setFilePath(resultSet.getString("file_path"));
			reviews.add(review);
		} //while
		return reviews;
	} //map

	private static String	DELETE_REVIEW_SQL	= "DELETE FROM hh_review WHERE txn_id = ?";

	@Override
	public void delete(String txnId) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(DELETE_REVIEW_SQL)) {
			statement.setString(1, txnId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete record with Id: " + txnId + ", " +  ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete review");
		}
	} //delete

	private static String	DELETE_ALL_REVIEW_SQL	= "DELETE FROM hh_review";

	@Override
	public void delete() {
		// Runs before any connection is opened, so if it throws, no rows are removed.
		DBDeleteUtil.canDelete();
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_REVIEW_SQL)) {
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete review");
		}
	} //delete()

}
