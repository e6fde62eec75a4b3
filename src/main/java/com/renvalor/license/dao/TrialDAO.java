/*
 * Stores and reads rows of the trial table through JDBC, opening a fresh connection from
 * JDBCConnector for each call. insert returns the generated trial_id, which is the key that
 * select(int) looks up. All three select methods turn rows into TrialData through map1Record.
 * Every database method catches any failure, logs it and then throws IllegalStateException, so
 * callers get either a result or an exception.
 */
package com.renvalor.license.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.license.entity.TrialData;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrialDAO
{
    public static final Logger s_logger = LogManager.getLogger(TrialDAO.class);
    //-------------------------------------------------------------------------
    private static String INSERT_TRIAL_SQL = "INSERT INTO trial "
            + "(user_id, product, license_path, download_count, duration, ip_address, trial_api_key) VALUES (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Checks the inputs first, so a bad argument throws before any connection is opened, and then
     * returns the trial_id that the database generated. downloadCount and ipAddress are passed
     * through without checks.
     */
    public int insert(int userId, String product, String licenseS3Path, int downloadCount, int duration, String ipAddress, String apiKey)
    {
        // The id must be 1 or more; 0 is rejected as well.
        if(userId <= 0)
        {
            throw new IllegalStateException("User Id can not be less than 0");
        }
        if(!StringUtil.isValid(product))
        {
            throw new IllegalStateException("product isn't valid");
        }
        if(!StringUtil.isValid(licenseS3Path))
        {
            throw new IllegalStateException("license_path isn't valid");
        }
        if(duration < 0)
        {
            throw new IllegalStateException("duration can not be less than 0");
        }
        // With the check above, this requires a duration of at least 1.
        if(duration <= 0)
        {
            throw new IllegalStateException("duration can not be less than 0");
        }
        if(!StringUtil.isValid(apiKey))
        {
            throw new IllegalStateException("Sorry failed to create license file."
                    + " Please reach out to <a href='mailto:support@vendor.example'>support@vendor.example</a> to get new license file.");
        }
        // Try-with-resources closes the statement and then the connection, including on the early
        // return inside the block.
        try(Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(INSERT_TRIAL_SQL, Statement.RETURN_GENERATED_KEYS);)
        {
            statement.setInt(1, userId);
            statement.setString(2, product);
            statement.setString(3, licenseS3Path);
            statement.setInt(4, downloadCount);
            statement.setInt(5, duration);
            statement.setString(6, ipAddress);
            statement.setString(7, apiKey);
            statement.execute();
            // Keys are only available here because RETURN_GENERATED_KEYS was requested when the
            // statement was prepared; column 1 holds the new row's id.
            ResultSet rs = statement.getGeneratedKeys();
            if(rs.next())
            {
                return rs.getInt(1);
            }
        }
        catch (Exception e)
        {
            // The API key is left out of this log line, though every other argument is included.
            s_logger.error("Failed to insert trial. : " + userId + ", " + product + ", " + " " + licenseS3Path + ", " + downloadCount + ", " + duration + ", " + ipAddress + ", because of: " + ExceptionUtil.getDetails(e));
        }
        // Reached when the insert threw or no generated key came back, so the caller never
        // receives a placeholder id.
        throw new IllegalStateException(  "Sorry, couldn't insert the trial");
    }

    //-------------------------------------------------------------------------
    private static String SELECT_TRIAL_SQL = "SELECT * "
            + "FROM trial "
            + "WHERE trial_id = ?";
    /**
     * Returns null when no row has this trial_id, and throws on a database error, so callers can
     * tell the two cases apart.
     */
    public TrialData select(int trialKey)
    {
        try(Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(SELECT_TRIAL_SQL);)
        {
            statement.setInt(1, trialKey);
            ResultSet resultSet = statement.executeQuery();
            if(resultSet == null)
            {
                return null;
            }
            // The cursor starts before the first row, so next() both tests for a match and
            // positions the cursor for map1Record.
            if(!resultSet.next())
            {
                return null;
            }
            return map1Record(resultSet);
        }
        catch (Exception e)
        {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
        }
        throw new IllegalStateException(  "Sorry, couldn't retrieve trial records");
    }

    //-------------------------------------------------------------------------
    private static String SELECT_TRIAL_SQL_USER_PRODUCT = "SELECT * "
            + "FROM trial "
            + "WHERE user_id = ? and product = ?";
    /**
     * Returns every trial for this user and product. If none match, the list is empty rather than
     * null; a failure throws instead.
     */
    public List<TrialData> select(int userId, String product)
    {
        try(Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(SELECT_TRIAL_SQL_USER_PRODUCT);)
        {
            statement.setInt(1, userId);
            statement.setString(2, product);
            ResultSet resultSet = statement.executeQuery();
            if(resultSet == null)
            {
                return null;
            }
            List<TrialData> trialDatas = new ArrayList<TrialData>();
            while(resultSet.next())
            {
                trialDatas.add(map1Record(resultSet));
            }
            return trialDatas;
        }
        catch (Exception e)
        {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
        }
        throw new IllegalStateException(  "Sorry, couldn't retrieve trial records");
    }

    //-------------------------------------------------------------------------
    private static String SELECT_TRIAL_SQL_REMAINDERS = "SELECT * "
            + "FROM trial "
            + "WHERE DATE(NOW()) = DATE(DATE_ADD(trial_start, INTERVAL ";
    private static String SUFFIX = " DAY))";
    /**
     * Finds trials whose start date plus the given number of days is today's date. For example,
     * with days=7, a trial whose trial_start falls on the 3rd is returned on the 10th, at any time
     * of day, because DATE() drops the time part. A days value of 0 or less returns null without
     * querying.
     */
    public List<TrialData> selectRemainderTrials(int days)
    {
        if(days <= 0)
        {
            return null;
        }
        // days is an int, so only digits are placed into the SQL. For days=7 this gives "...
        // INTERVAL 7 DAY))".
        String sql = SELECT_TRIAL_SQL_REMAINDERS + days + SUFFIX;
        try(Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(sql);)
        {
            ResultSet resultSet = statement.executeQuery();
            if(resultSet == null)
            {
                return null;
            }
            List<TrialData> trialDatas = new ArrayList<TrialData>();
            while(resultSet.next())
            {
                trialDatas.add(map1Record(resultSet));
            }
            return trialDatas;
        }
        catch (Exception e)
        {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
        }
        throw new IllegalStateException(  "Sorry, couldn't retrieve trial records");
    }

    //-------------------------------------------------------------------------
    public static TrialData map1Record(ResultSet resultSet) throws Exception
    {
        // The caller must already have called next() on the result set. Each column label here has
        // to match the trial table, because a missing label makes the getter throw, and the
        // callers turn that into IllegalStateException.
        TrialData trialData = new TrialData();
        trialData.setTrialId(resultSet.getInt("trial_id"));
        trialData.setUserId(resultSet.getInt("user_id"));
        trialData.setProduct(resultSet.getString("product"));
        trialData.setLicenseS3Path(resultSet.getString("license_path"));
        trialData.setDownloadCount(resultSet.getInt("download_count"));
        trialData.setTrialStart(resultSet.getTimestamp("trial_start"));
        trialData.setDuration(resultSet.getInt("duration"));
        trialData.setIP(resultSet.getString("ip_address"));
        trialData.setApiKey(resultSet.getString("trial_api_key"));
        return trialData;
    }

    private static String DELETE_ALL_TRIAL_SQL = "DELETE FROM trial";
    /**
     * Removes every row in the trial table. DBDeleteUtil.canDelete runs before any connection is
     * opened, so whatever it does happens before rows are touched.
     */
    public void delete()
    {
        DBDeleteUtil.canDelete();
        try(Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_TRIAL_SQL);)
        {
            statement.execute();
            // This return skips the throw below, so only the catch path reaches it.
            return;
        }
        catch (Exception e)
        {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
        }
        throw new IllegalStateException(  "Sorry, failed to delete trial");
    }

    //-------------------------------------------------------------------------
    private static String DELETE_ALL_BY_USER_ID_TRIAL_SQL = "DELETE FROM trial where user_id = ?";
    /**
     * Deletes all trials of one user, without the canDelete call that delete() makes. A user with
     * no trials is not an error, because deleting zero rows still succeeds.
     */
    public void deleteByUserId(int userId)
    {
        try(Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_TRIAL_SQL);)
        {
            statement.setInt(1, userId);
            statement.execute();
            return;
        }
        catch (Exception e)
        {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
        }
        throw new IllegalStateException(  "Sorry, failed to delete trial");
    }
}
