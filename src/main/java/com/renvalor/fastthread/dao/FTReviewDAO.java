/*
 * Stores and reads star-rating reviews in the ft_review table, keyed by transaction id. Each
 * public method opens its own connection and prepared statement in try-with-resources, so calls
 * share no state beyond the static SQL strings and the logger. The insert and update methods write
 * the rating, file path, email and comment columns. The select methods turn rows into Review
 * objects through map, except the rating-only query, which fills just the star rating. Database
 * failures are logged with details and rethrown as IllegalStateException, and the whole-table
 * delete first calls DBDeleteUtil.canDelete.
 */
package com.renvalor.fastthread.dao;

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

/**
 * Holds no per-instance state, so one instance can serve many callers, each call getting its own
 * connection.
 */
public class FTReviewDAO implements FTIReviewDAO {
    public static final Logger s_logger = LogManager.getLogger(FTReviewDAO.class);

    // Save star rating
    private static String INSERT_REVIEW_SQL = "INSERT INTO ft_review (txn_id, rating, file_path) VALUES (?, ?, ?)";
    /**
     * Writes a row with only the rating and file path, leaving email and comment to be filled
     * later by update(txnId, email, comment).
     */
    @Override
    public void insert(String txnId, int starRating, String filePath) {
        // A rating of 0 or below is logged at info level and dropped without an exception, and no
        // connection is opened; for example, starRating -1 simply returns.
        if(starRating < 1){
            s_logger.info("review can't be: "+starRating);
            return;
        }
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_REVIEW_SQL)) {
            // Keeps at most the first 225 characters, so a 300-character path is stored as its
            // first 225 characters.
            if(filePath.length() > 225){
                filePath = filePath.substring(0, 225);
            }
            statement.setString      (1, txnId);
            statement.setInt         (2, starRating);
            statement.setString      (3, filePath);
            statement.execute();
        } catch (Exception ex) {
            s_logger.error("Failed to insert review. txnId: " + txnId + ", review: " + starRating + " - Exception:  " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't save the review");
        }
    }

    /**
     * Same as the three-column insert, but it also writes email and comment in the same row.
     */
    private static String INSERT_REVIEW_SQL2 = "INSERT INTO ft_review (txn_id, rating, email, comment, file_path) VALUES (?, ?, ?, ?, ?)";
    @Override
    public void insert(String txnId, int starRating, String email, String comment, String filePath) {
        if(starRating < 1){
            s_logger.info("review can't be: "+starRating);
            return;
        }
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_REVIEW_SQL2)) {
            // Truncation runs only when StringUtil.isValid accepts the path; any other value is
            // bound as given.
            if(StringUtil.isValid(filePath)){
                if(filePath.length() > 225){
                    filePath = filePath.substring(0, 225);
                }
            }
            statement.setString      (1, txnId);
            statement.setInt         (2, starRating);
            statement.setString      (3, email);
            statement.setString      (4, comment);
            statement.setString      (5, filePath);
            statement.execute();
        } catch (Exception ex) {
            s_logger.error("Failed to insert review. txnId: " + txnId + ", review: " + starRating + " - Exception:  " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't save the review");
        }
    }

    // Save email, comment
    private static String UPDATE_REVIEW_SQL = "UPDATE ft_review SET email = ?, comment = ? WHERE txn_id = ?";
    /**
     * Updates every row whose txn_id matches; if none match, nothing changes and no error is
     * raised.
     */
    @Override
    public void update(String txnId, String email, String comment) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_REVIEW_SQL)) {
            statement.setString      (1, email);
            statement.setString      (2, comment);
            statement.setString      (3, txnId);
            statement.execute();
        } catch (Exception ex) {
            s_logger.error("Failed to update review. txnId: " + txnId + ", email: " + email + ", comment: " + comment + ", Exception: " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't update the review");
        }
    }

    // Save star rating
    private static String UPDATE_REVIEW_RATING_SQL = "UPDATE ft_review SET rating = ?, file_path = ? WHERE txn_id = ?";
    /**
     * Unlike the inserts, this method doesn't check the rating range and doesn't truncate
     * file_path.
     */
    @Override
    public void update(String txnId, Integer starRating, String file_path) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_REVIEW_RATING_SQL)) {
            statement.setInt         (1, starRating);
            statement.setString      (2, file_path);
            statement.setString      (3, txnId);
            statement.execute();
        } catch (Exception ex) {
            s_logger.error("Failed to update review. txnId: " + txnId + ", starRating: " + starRating + ",File_Path: "+file_path+", Exception: " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't update the review"); 
        }
    }

    /**
     * Runs the given parameterless SQL and maps every row through map; selectAll and
     * selectAllComments both go through here, and the failure message includes the SQL text.
     */
    public List<Review> selectTemplate(String sql) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(sql);
        ) {
            // The result set isn't in the resource list; under JDBC it is closed when its
            // statement closes.
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception ex) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve reviews - "+sql);
        }
    }

    /**
     * Returns at most the 600 most recently updated rows, newest first.
     */
    private static String SELECT_ALL_REVIEW_SQL = "SELECT * FROM ft_review ORDER BY last_updated DESC LIMIT 600";
    @Override
    public List<Review> selectAll() {
        return selectTemplate(SELECT_ALL_REVIEW_SQL);
    }

    /**
     * Filters only on NULL, so rows with an empty-string comment are still returned.
     */
    private static String SELECT_ALL_COMMENTS_SQL = "SELECT * FROM ft_review WHERE COMMENT IS NOT NULL ORDER BY last_updated DESC LIMIT 600";
    public List<Review> selectAllComments() {
        return selectTemplate(SELECT_ALL_COMMENTS_SQL);
    }

    private static String SELECT_ALL_STAR_RATING_SQL = "SELECT rating FROM ft_review";
    /**
     * Reads the whole table with no limit, returning Reviews whose only set field is the star
     * rating.
     */
    public List<Review> selectAllStarRatings() {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_STAR_RATING_SQL);
        ) {
            ResultSet resultSet = statement.executeQuery();;
            List<Review> reviews = new ArrayList<>();
            while(resultSet.next()) {
                Review review = new Review();
                // Under JDBC, getInt returns 0 when rating is SQL NULL.
                review.setStarRating(resultSet.getInt("rating"));
                reviews.add(review);
            }
            return reviews;
        } catch (Exception ex) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve reviews");
        }
    }

    private static String SELECT_REVIEW_SQL = "SELECT * FROM ft_review WHERE txn_id = ?";
    @Override
    public List<Review> select(String txnId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_REVIEW_SQL);
        ) {
            statement.setString(1, txnId);
            ResultSet resultSet = statement.executeQuery();;
            return map(resultSet);
        } catch (Exception ex) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve reviews");
        }
    }

    /**
     * Maps each row of the result set to a Review.
     */
    protected static List<Review> map(ResultSet resultSet) throws Exception {
        // Each column name read below must exist in the result; a query that returns fewer columns
        // makes map throw, and the callers wrap that as IllegalStateException.
        List<Review> reviews = new ArrayList<>();
        while(resultSet.next()) {
            Review review = new Review();
            review.setId(resultSet.getLong("id"));
            review.setTxnId(resultSet.getString("txn_id"));
            // A NULL rating comes back as 0.
            review.setStarRating(resultSet.getInt("rating"));
            review.setEmail(resultSet.getString("email"));
            review.setComment(resultSet.getString("comment"));
            // getDate yields a java.sql.Date, so setTimeStamp receives the date value of
            // last_updated rather than a Timestamp.
            review.setTimeStamp(resultSet.getDate("last_updated"));
            review.setFilePath(resultSet.getString("file_path"));
            reviews.add(review);
        }
        return reviews;
    }

    /**
     * Removes every row carrying the given txn_id.
     */
    private static String DELETE_REVIEW_SQL = "DELETE FROM ft_review WHERE txn_id = ?";
    @Override
    public void delete(String txnId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_REVIEW_SQL)) {
            statement.setString(1, txnId);
            statement.execute();
        } catch (Exception ex) {
            s_logger.error("Failed to delete record with Id: " + txnId + ", " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, failed to delete review");
        }
    }

    /**
     * Has no WHERE clause, so it removes every row in ft_review.
     */
    private static String DELETE_ALL_REVIEW_SQL = "DELETE FROM ft_review";
    @Override
    public void delete() {
        // Called before any connection is opened; its return value, if any, is ignored, so only an
        // exception from it stops the delete below.
        DBDeleteUtil.canDelete();
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_REVIEW_SQL)) {
            statement.execute();
        } catch (Exception ex) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, failed to delete review");
        }
    }
}
