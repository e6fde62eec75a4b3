/*
 * Writes, reads, updates and clears rows of the dynamic_content table, where each row pairs a type
 * with its content. Each method gets its own connection from JDBCConnector and prepares one fixed
 * SQL string, both in try-with-resources so they close on return or on failure. Any exception
 * raised inside that block is logged with ExceptionUtil details and rethrown as an
 * IllegalStateException with a generic message. Apart from the static SQL strings and the logger,
 * calls share no state.
 */
package com.renvalor.framework.dc;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DynamicContentDAO
{

   public static final Logger s_logger = LogManager.getLogger(DynamicContentDAO.class);
   private static String INSERT_DC_DATA_SQL = "INSERT INTO dynamic_content (type, content) VALUES(?, ?)";

   public void insert(String type, String content)
   {
      // Both arguments are checked before a connection is opened, so rejected input throws its own
      // message and is not logged.
      if (!StringUtil.isValid(type))
      {
         throw new IllegalStateException("Type is not valid");
      }
      if (!StringUtil.isValid(content))
      {
         throw new IllegalStateException("Content is not valid");
      }

      try (Connection con = JDBCConnector.getConnection();
           PreparedStatement statement = con.prepareStatement(INSERT_DC_DATA_SQL);)
      {
         statement.setString(1, type);
         statement.setString(2, content);
         statement.execute();
      }
      catch (Exception e)
      {
         // The log line records the type and content values that failed, while the caller sees
         // only a generic message.
         s_logger.error("Failed to insert dynamic_content data :  " + type + ", " + content + " because of: " + ExceptionUtil.getDetails(e));
         throw new IllegalStateException("Sorry, couldn't insert the dynamic_content data");
      }
   }

   private static final String SELECT_DYNAMIC_CONTENT_BY_TYPE = "SELECT content FROM dynamic_content where type = ?";

   public String selectDynamicContentByType(String type)
   {
      String dynamicContent;
      try (Connection con = JDBCConnector.getConnection();
           PreparedStatement statement = con.prepareStatement(SELECT_DYNAMIC_CONTENT_BY_TYPE))
      {
         statement.setString(1, type);
         ResultSet resultSet = statement.executeQuery();
         // The return value of next() is not checked. If no row matches, getString throws, and the
         // catch turns that into the generic retrieval error. If several rows share the type, only
         // the first row returned is read.
         resultSet.next();
         dynamicContent = resultSet.getString("content");
      }
      catch (Exception e)
      {
         s_logger.error("Failed to select dynamic content data " + ExceptionUtil.getDetails(e));
         throw new IllegalStateException("Sorry, couldn't retrieve dynamic content data");
      }
      return dynamicContent;
   }

   private static String UPDATE_CONTENT_SQL_BY_TYPE = "update dynamic_content set content = ? where type = ?";

   public int updateContentByType(String content,
                                  String type)
   {
      try (Connection cxn = JDBCConnector.getConnection();
           PreparedStatement statement = cxn.prepareStatement(UPDATE_CONTENT_SQL_BY_TYPE))
      {
         // These checks run inside the try after the connection is opened. An invalid argument is
         // therefore caught, logged and rethrown with the generic update message, so the specific
         // text is lost.
         if (!StringUtil.isValid(content))
         {
            throw new IllegalStateException("Content isn't valid!");
         }
         if (!StringUtil.isValid(type))
         {
            throw new IllegalStateException("Type isn't valid!");
         }
         statement.setString(1, content);
         statement.setString(2, type);
         // Returns the number of rows changed, which is 0 when no row has that type.
         return statement.executeUpdate();
      }
      catch (Exception e)
      {
         s_logger.error("Failed to update dynamic content records " + ExceptionUtil.getDetails(e));
         throw new IllegalStateException("Sorry, couldn't update dynamic content data");
      }
   }

   private static String DELETE_ALL_DYNAMIC_CONTENT_SQL = "DELETE FROM dynamic_content";

   public void delete()
   {
      // Runs before any connection is opened, so an exception from it leaves the table untouched.
      DBDeleteUtil.canDelete();
      try (Connection cxn = JDBCConnector.getConnection();
           PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_DYNAMIC_CONTENT_SQL))
      {
         // The statement has no where clause, so every row is removed whatever its type.
         statement.execute();
      }
      catch (Exception e)
      {
         s_logger.error("Failed to delete dynamic content data: " + ExceptionUtil.getDetails(e));
         throw new IllegalStateException("Sorry, failed to delete dynamic content data");
      }
   }

}
