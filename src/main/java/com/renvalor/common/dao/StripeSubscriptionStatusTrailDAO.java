/*
 * Keeps a per-product history of a user's plan changes in stripe_subscription_status_trail, each
 * row holding the previous and current user type, with last_updated set by the database's now().
 * insert validates and writes one change, select returns all of a user's changes through mapAll,
 * and selectUserSubscriptionDate asks for the latest last_updated among rows where the user moved
 * into a given type for a product. Each method opens its own connection and statement in
 * try-with-resources, and any failure inside is logged and rethrown as an IllegalStateException;
 * delete clears the whole table after calling DBDeleteUtil.canDelete.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.StripeSubscriptionStatusTrailData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StripeSubscriptionStatusTrailDAO 
{
   public static final Logger s_logger = LogManager.getLogger(StripeSubscriptionStatusTrailDAO.class);
   
   /*
    * INSERT SUBSCRIPTION STATUS RECORD
    */
   private static String INSERT_SUBSCRIPTION_STATUS_TRAIL_DATA_SQL = 
         "INSERT INTO stripe_subscription_status_trail (user_id, product, prev_user_type, curr_user_type, last_updated) " +
         "VALUES (?, ?, ?, ?, now())";

   public void insert(int userId, String product, String prevUserType, String currUserType)
   {      
      // userId 0 throws and 1 passes; product is not checked, so it is bound exactly as given.
      if (userId <= 0)
      {   
         throw new IllegalStateException("User Id can not be less than 0");
      }
      
      if (!StringUtil.isValid(prevUserType))
      {   
         throw new IllegalStateException("Previous plan isn't valid!");
      }
      if (!StringUtil.isValid(currUserType))
      {   
         throw new IllegalStateException("Current plan isn't valid!");
      }
      try (Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(INSERT_SUBSCRIPTION_STATUS_TRAIL_DATA_SQL);)
      {
         // Placeholder order matches the INSERT column list: user_id, product, prev_user_type,
         // curr_user_type.
         statement.setInt(1, userId);
         statement.setString(2, product);
         statement.setString(3, prevUserType);
         statement.setString(4, currUserType);
         
         statement.execute();
      }
      catch (Exception e)
      {   
         s_logger.error("Failed to insert data in stripe_subscription_status_trail : " + userId
                      + ", " + product + ", " + prevUserType
                      + ", " + currUserType + ", because of: " + ExceptionUtil.getDetails(e));
         throw new IllegalStateException("Sorry, couldn't insert the stripe_subscription_status_trail data");
      }
   }
   
   /*
    * SELECT SUBSCRIPTION STATUS TRAIL RECORD
    */
   private static String SELECT_STRIPE_SUBSCRIPTION_STATUS_TRIAL_DATA = 
         "SELECT * from stripe_subscription_status_trail WHERE user_id = ?";
   
   /**
    * Returns all of the user's changes in database order, or an empty list when there are none;
    * last_updated is not mapped, so the returned rows carry no time.
    */
   public List<StripeSubscriptionStatusTrailData> select(int userId)
   {
      List<StripeSubscriptionStatusTrailData> list = null;
      
      try (Connection ctx = JDBCConnector.getConnection();
            PreparedStatement statement = ctx.prepareStatement(SELECT_STRIPE_SUBSCRIPTION_STATUS_TRIAL_DATA);)
      {
         statement.setInt(1, userId);
         ResultSet resultSet = statement.executeQuery();
         
         list = mapAll(resultSet);
      }
      catch (Exception e)
      {   
         s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
         throw new IllegalStateException("Sorry, couldn't retrieve payment trail data.");
      }
      
      return list;
   }

   private static String SELECT_USER_SUBSCRIPTION_DATE_SQL = 
         "SELECT MAX(last_updated) AS start_date from stripe_subscription_status_trail WHERE curr_user_type = ? AND user_id = ? AND product = ?";
   
   /**
    * Returns when the user last moved to the given user type for the product, null when never.
    */
   public Date selectUserSubscriptionDate(String userType, int userId, String product)
   {
      try (Connection ctx = JDBCConnector.getConnection();
            PreparedStatement statement = ctx.prepareStatement(SELECT_USER_SUBSCRIPTION_DATE_SQL);)
      {
         statement.setString(1, userType);
         statement.setInt(2, userId);
         statement.setString(3, product);
         ResultSet resultSet = statement.executeQuery();
         // An aggregate with no GROUP BY returns one row even when nothing matches, with a NULL
         // value, so getTimestamp gives null in that case; with two matching rows, the later
         // last_updated is returned, and as a Timestamp it is also a java.util.Date.
         return resultSet.next() ? resultSet.getTimestamp("start_date") : null;
      }
      catch (Exception e)
      {   
         s_logger.error("Failed to select subscription date " + ExceptionUtil.getDetails(e));
         throw new IllegalStateException("Sorry, couldn't retrieve the subscription date.");
      }
   }

   /**
    * Public and static, so any result set with user_id, prev_user_type, curr_user_type and product
    * columns can be mapped; it reads the cursor through to the end, one object per row.
    */
   public static List<StripeSubscriptionStatusTrailData> mapAll(ResultSet resultSet) throws SQLException
   {
      List<StripeSubscriptionStatusTrailData> list = new ArrayList<StripeSubscriptionStatusTrailData>();
      
      while (resultSet.next())
      {
         StripeSubscriptionStatusTrailData data = new StripeSubscriptionStatusTrailData();
         data.setUserId(resultSet.getInt("user_id"));
         data.setPrevUserType(resultSet.getString("prev_user_type"));
         data.setCurrUserType(resultSet.getString("curr_user_type"));
         data.setProduct(resultSet.getString("product"));
         list.add(data);
      }
      
      return list;
   }
   
   /*
    * Delete script for stripe_subscription_status_trail
    */
   private static String DELETE_STRIPE_SUBSCRIPTION_STATUS_TRIAL_DATA_SQL = "DELETE FROM stripe_subscription_status_trail";
   
   /**
    * Deletes every user's rows, not one user's, because the statement has no WHERE clause;
    * canDelete is called before a connection is opened.
    */
   public void delete()
   {
      DBDeleteUtil.canDelete();
      
      try (Connection ctx = JDBCConnector.getConnection();
            PreparedStatement statement = ctx.prepareStatement(DELETE_STRIPE_SUBSCRIPTION_STATUS_TRIAL_DATA_SQL);)
      {
         statement.execute();
      }
      catch (Exception e)
      {
         s_logger.error("Failed to delete stripe_subscription_status_trial data");
         throw new IllegalStateException("Sorry, couldn't delete the stripe_subscription_status_trial data");
      }
   }
}
