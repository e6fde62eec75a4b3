/*
 * Stores and reads rows of the review table, keyed by transaction id. Each method opens its own
 * JDBC connection and prepared statement in try-with-resources, so both close on return or on
 * error. Writes insert, update or delete rows. Most reads turn each row into a Review through map,
 * either directly or through selectTemplate. Any exception inside those blocks is logged with
 * details and rethrown as IllegalStateException carrying a short fixed message, so callers see one
 * exception type.
 */
package com.renvalor.diamondgc.dao;

import com.renvalor.diamondgc.entity.Review;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReviewDAO implements IReviewDAO {
	public static final Logger s_logger = LogManager.getLogger(ReviewDAO.class);

	private static String INSERT_REVIEW_SQL = "INSERT INTO review (txn_id, rating, file_path) VALUES (?, ?, ?)";

	@Override
	public void insert(String txnId, int starRating, String file_path) {
		// A rating of zero or below is logged and dropped: no row is written and nothing is
		// thrown, so the caller returns normally with nothing stored.
		if (starRating < 1) {
			s_logger.error("review can't be: " + starRating);
			return;
		}
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement stmt = cxn.prepareStatement(INSERT_REVIEW_SQL)) {
			// Parameter indexes follow the placeholder order txn_id, rating, file_path in
			// INSERT_REVIEW_SQL.
			stmt.setString(1, txnId);
			stmt.setInt(2, starRating);
			stmt.setString(3, file_path);

			stmt.execute();

		} catch (Exception e) {
			s_logger.error(
					"Failed to insert review. txnId: " + txnId + ", review: " + starRating + " - Exception:  " + ExceptionUtil.getDetails(e));
			// The thrown exception has a fixed message and no cause attached, so the underlying
			// error is only in the log.
			throw new IllegalStateException("Sorry, couldn't save the review");
		}
	}

	private static String INSERT_REVIEW_SQL2 = "INSERT INTO review (txn_id, rating, email, comment, file_path) VALUES (?, ?, ?, ?, ?)";

	@Override
	public void insert(String txnId, int starRating, String email, String comment, String file_path) {
		// Same rating guard as the three-argument insert; email and comment may be null and are
		// then stored as SQL NULL.
		if (starRating < 1) {
			s_logger.error("review can't be: " + starRating);
			return;
		}
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement stmt = cxn.prepareStatement(INSERT_REVIEW_SQL2)) {
			stmt.setString(1, txnId);
			stmt.setInt(2, starRating);
			stmt.setString(3, email);
			stmt.setString(4, comment);
			stmt.setString(5, file_path);

			stmt.execute();

		} catch (Exception e) {
			s_logger.error(
					"Failed to insert review. txnId: " + txnId + ", review: " + starRating + " - Exception:  " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't save the review");
		}
	}

	private static String UPDATE_REVIEW_SQL = "UPDATE review SET email = ?, comment = ? WHERE txn_id = ?";

	@Override
	public void update(String txnId, String email, String comment) {
		// Sets email and comment on every row with this txn_id and leaves rating untouched; if no
		// row matches, execute still succeeds and nothing changes.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement stmt = cxn.prepareStatement(UPDATE_REVIEW_SQL)) {
			stmt.setString(1, email);
			stmt.setString(2, comment);
			stmt.setString(3, txnId);

			stmt.execute();

		} catch (Exception e) {
			s_logger.error("Failed to update review. txnId: " + txnId + ", email: " + email + ", comment: " + comment
					+ ", Exception: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update the review");
		}
	}

	private static String UPDATE_REVIEW_RATING_SQL = "UPDATE review SET rating = ?, file_path = ? WHERE txn_id = ?";

	@Override
	public void update(String txnId, Integer starRating, String file_path) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement stmt = cxn.prepareStatement(UPDATE_REVIEW_RATING_SQL)) {
			// setInt unboxes starRating, so a null Integer throws NullPointerException here, which
			// the catch below turns into IllegalStateException. This path has no rating < 1 check,
			// so any int value is written.
			stmt.setInt(1, starRating);
			stmt.setString(2, file_path);
			stmt.setString(3, txnId);

			stmt.execute();

		} catch (Exception e) {
			s_logger.error("Failed to update review. txnId: " + txnId + ", starRating: " + starRating + ",File_Path: "
					+ file_path + ", Exception: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update the review");
		}

	}

	/**
	 * Runs a query with no parameters and maps every row, so sql must contain no placeholders and
	 * must select all columns that map reads; the SQL text is put into the thrown message.
	 */
	public List<Review> selectTemplate(String sql) { // shared by the select-all queries

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement stmt = cxn.prepareStatement(sql);) {
			// The ResultSet is not a declared resource, but JDBC closes it when its statement
			// closes at the end of the block.
			ResultSet rs = stmt.executeQuery();

			return (map(rs));
		} catch (Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve reviews - " + sql);
		}
	}

	/**
	 * Returns at most the 600 most recently updated rows, newest first.
	 */
	private static String SELECT_ALL_REVIEW_SQL = "SELECT * FROM review ORDER BY last_updated DESC LIMIT 600";

	@Override
	public List<Review> selectAll() {
		return selectTemplate(SELECT_ALL_REVIEW_SQL);
	}

	/**
	 * Same 600-row cap and order, but only rows whose comment is not NULL; an empty-string comment
	 * still counts.
	 */
	private static String SELECT_ALL_COMMENTS_SQL = "SELECT * FROM review WHERE COMMENT IS NOT NULL ORDER BY last_updated DESC LIMIT 600";

	public List<Review> selectAllComments() {
		return selectTemplate(SELECT_ALL_COMMENTS_SQL);
	}

	/**
	 * No limit and no order, so this reads the rating of every row in the table.
	 */
	private static String SELECT_ALL_STAR_RATING_SQL = "SELECT rating FROM review";

	public List<Review> selectAllStarRatings() {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement stmt = cxn.prepareStatement(SELECT_ALL_STAR_RATING_SQL);) {
			ResultSet rs = stmt.executeQuery();
			List<Review> reviews = new ArrayList<>();

			while (rs.next()) {
				Review review = new Review();
				// getInt returns 0 for a NULL rating; every other Review field keeps whatever
				// default the Review constructor gives it.
				review.setStarRating(rs.getInt("rating")); // Only populate the starRating field
				reviews.add(review);
			}
			return reviews;

		} catch (Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve reviews");
		}
	}

	private static String SELECT_REVIEW_SQL = "SELECT * FROM review WHERE txn_id = ?";

	@Override
	public List<Review> select(String txnId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement stmt = cxn.prepareStatement(SELECT_REVIEW_SQL);) {
			stmt.setString(1, txnId);
			ResultSet rs = stmt.executeQuery();

			return (map(rs));
		} catch (Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve reviews");
		}
	}

	/**
	 * Reads the seven columns by name, so the result set must contain all of them, or the matching
	 * getter throws and the caller's catch reports it.
	 */
	protected static List<Review> map(ResultSet rs) throws Exception {
		List<Review> reviews = new ArrayList<>();
		while (rs.next()) {
			Review review = new Review();
			review.setId(rs.getLong("id"));
			review.setTxnId(rs.getString("txn_id"));
			// A NULL rating comes back as 0, the same value a missing rating shows in
			// selectAllStarRatings.
			review.setStarRating(rs.getInt("rating"));
			review.setEmail(rs.getString("email"));
			review.setComment(rs.getString("comment"));
			// getDate yields a java.sql.Date, so the Review holds only the date part of
			// last_updated.
			review.setTimeStamp(rs.getDate("last_updated"));
			review.setFilePath(rs.getString("file_path"));

			reviews.add(review);
		}
		return (reviews);
	}

	private static String DELETE_REVIEW_SQL = "DELETE FROM review WHERE txn_id = ?";

	@Override
	public void delete(String txnId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement stmt = cxn.prepareStatement(DELETE_REVIEW_SQL);) {
			stmt.setString(1, txnId);
			stmt.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete record with Id: " + txnId + ", " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete review");
		}
	}

	private static String DELETE_ALL_REVIEW_SQL = "DELETE FROM review";

	@Override
	public void delete() {
		// Any result from canDelete is not checked here, so it can stop the table wipe only by
		// throwing before the connection opens.
		DBDeleteUtil.canDelete();
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement stmt = cxn.prepareStatement(DELETE_ALL_REVIEW_SQL);) {
			stmt.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete review");
		}
	}
}
