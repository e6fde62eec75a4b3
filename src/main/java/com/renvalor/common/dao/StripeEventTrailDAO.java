/*
 * Records and reads rows of the stripe_events_trail table over JDBC, one row per Stripe event
 * holding the user, event type, product and plan type. insert checks its arguments before opening
 * a connection, binds them in column order and lets the database set last_updated with now(). Both
 * selects pass their result set to a mapping helper: map reads at most one row, mapAll reads every
 * row. Each public method opens and closes its own connection and statement, logs any failure
 * inside that block and rethrows it as an IllegalStateException with a fixed message.
 */
package com.renvalor.common.dao;

import com.renvalor.diamondgc.entity.StripeEventTrailData;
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

public class StripeEventTrailDAO
{
   /**
    * Each catch block writes the cause here, because the IllegalStateException it throws carries
    * only a fixed message.
    */
   public static final Logger s_logger = LogManager.getLogger(StripeEventTrailDAO.class);
   
   /*
    * INSERT STRIPE EVENT TRAIL DATA RECORD
    */
   private static String INSERT_STRIPE_EVENT_TRIAL_DATA_SQL = 
         "INSERT INTO stripe_events_trail (" +
         "user_id, stripe_event_id, stripe_event_type, product, plan_type, last_updated) " +
         "VALUES (?, ?, ?, ?, ?, now())";

   /**
    * The checks run before any connection is opened, so rejected input never reaches the database;
    * a userId of 0 passes while -1 throws.
    */
   public void insert(int userId, String eventId, String eventType, String product, String subscriptionType)
   {   
      if (userId < 0)
      {   
         throw new IllegalStateException("User Id isn't valid!");
      }
      if (!StringUtil.isValid(eventId))
      {   
         throw new IllegalStateException("Stripe Event Id isn't valid!");
      }
      if (!StringUtil.isValid(eventType))
      {   
         throw new IllegalStateException("Stripe Event Type isn't valid!");
      }
      if (!StringUtil.isValid(product))
      {   
         throw new IllegalStateException("Product Name isn't valid!");
      }
      if (!StringUtil.isValid(subscriptionType))
      {   
         throw new IllegalStateException("Subcription Plan Type isn't valid!");
      }
      try (Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(INSERT_STRIPE_EVENT_TRIAL_DATA_SQL);)
      {
         // Indexes 1 to 5 follow the column list of the INSERT; last_updated needs no placeholder
         // because now() fills it.
         statement.setInt(1,      userId);
         statement.setString(2,   eventId);
         statement.setString(3,   eventType);
         statement.setString(4,   product);
         statement.setString(5,   subscriptionType);
         
         statement.execute();
      }
      catch (Exception e)
      {   
         s_logger.error("Failed to insert Stripe Event Trial data. : " + userId
                      + ", " + eventId + ", " + eventType + ", because of: " + ExceptionUtil.getDetails(e));
         throw new IllegalStateException("Sorry, couldn't insert the Stripe Event Trial data");
      }
   }
   
   /*
    * SELECT STRIPE EVENT TRAIL DATA RECORD by EVENT ID
    */
   private static String SELECT_STRIPE_EVENT_TRIAL_DATA_BY_EVENT_ID_SQL = 
         "SELECT * from stripe_events_trail WHERE stripe_event_id = ?";
   
   /**
    * Returns the first matching row or null when none matches; with several matches the query has
    * no ORDER BY, so the database decides which row is first.
    */
   public StripeEventTrailData selectByEventId(String eventId)
   {
      StripeEventTrailData data = null;
      try (Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(SELECT_STRIPE_EVENT_TRIAL_DATA_BY_EVENT_ID_SQL);)
      {
         statement.setString(1, eventId);
         // The ResultSet is closed with its statement when the try block ends, so it must be
         // mapped before leaving the block.
         ResultSet resultSet = statement.executeQuery();
         data = map(resultSet);
      }
      catch (Exception e)
      {   
         s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
         throw new IllegalStateException("Sorry, couldn't retrieve stripe event trail data.");
      }
      
      return data;
   }
   
   
   /*
    * SELECT STRIPE EVENT TRAIL DATA RECORD by USER ID
    */
   private static String SELECT_STRIPE_EVENT_TRIAL_DATA_BY_USER_ID_SQL = 
         "SELECT * from stripe_events_trail WHERE user_id = ?";
   
   /**
    * An unknown user gives an empty list, not null, since mapAll always creates a list.
    */
   public List<StripeEventTrailData> selectByUserId(int userId)
   {
      List<StripeEventTrailData> list = null;
      
      try (Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(SELECT_STRIPE_EVENT_TRIAL_DATA_BY_USER_ID_SQL);)
      {
         statement.setInt(1, userId);
         ResultSet resultSet = statement.executeQuery();
         list = mapAll(resultSet);
      }
      catch (Exception e)
      {   
         s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
         throw new IllegalStateException("Sorry, couldn't retrieve stripe event trail data.");
      }
      
      return list;
   }
   
   
   /**
    * Calls next() once, so only the first row is read; user_id and last_updated are not copied
    * into the result.
    */
   protected static StripeEventTrailData map(ResultSet resultSet) throws Exception
   {
      StripeEventTrailData stripeEventData = null;
      if(resultSet.next())
      {
         stripeEventData = new StripeEventTrailData();
         stripeEventData.setStripeEventId(resultSet.getString("stripe_event_id"));
         stripeEventData.setStripeeventType(resultSet.getString("stripe_event_type"));
         stripeEventData.setProduct(resultSet.getString("product"));
         stripeEventData.setPlanType(resultSet.getString("plan_type"));
      }
      return stripeEventData;
   }
   /**
    * One object is added per row, so the list size equals the row count, and zero rows give an
    * empty list.
    */
   protected static List<StripeEventTrailData> mapAll(ResultSet resultSet) throws Exception
   {
      List<StripeEventTrailData> list = new ArrayList<StripeEventTrailData>();
      StripeEventTrailData stripeEventData = null;
      while(resultSet.next())
      {
         stripeEventData = new StripeEventTrailData();         
         stripeEventData = new StripeEventTrailData();
         stripeEventData.setStripeEventId(resultSet.getString("stripe_event_id"));
         stripeEventData.setStripeeventType(resultSet.getString("stripe_event_type"));
         stripeEventData.setProduct(resultSet.getString("product"));
         stripeEventData.setPlanType(resultSet.getString("plan_type"));
         list.add(stripeEventData);
      }
      return list;
   }
   
   /*
    * Delete StripeEvent Trail data
    */
   private static String DELETE_STRIPE_EVENT_TRIAL_DATA_SQL = "DELETE FROM stripe_events_trail";
   
   /**
    * Removes every row, as the DELETE has no WHERE clause; DBDeleteUtil.canDelete is called before
    * any connection is opened.
    */
   public void delete()
   {
      DBDeleteUtil.canDelete();
      
      try (Connection ctx = JDBCConnector.getConnection(); 
           PreparedStatement statement = ctx.prepareStatement(DELETE_STRIPE_EVENT_TRIAL_DATA_SQL);)
      {
         statement.execute();
      }
      catch (Exception e)
      {
         s_logger.error("Failed to delete stripe event trial data");
         throw new IllegalStateException("Sorry, couldn't delete the stripe event trial data");
      }     
   }
}
