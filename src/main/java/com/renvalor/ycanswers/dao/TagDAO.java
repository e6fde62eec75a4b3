/*
 * Clears the whole yc_tag table. The DBDeleteUtil.canDelete check comes before any connection is
 * opened. Any exception from getting the connection, preparing the statement or executing it is
 * logged with its details and rethrown as an IllegalStateException with a fixed message.
 */
package com.renvalor.ycanswers.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TagDAO
{
	public final static Logger s_logger = LogManager.getLogger(TagDAO.class);

	private static String DELETE_ALL_TAG_SQL = "DELETE FROM yc_tag";

	public void deleteAll()
	{
		DBDeleteUtil.canDelete();

		try (Connection cxn = JDBCConnector.getConnection();
			 PreparedStatement ps = cxn.prepareStatement(DELETE_ALL_TAG_SQL))
		{
			ps.execute();
		}
		catch (Exception ex)
		{
			s_logger.error("Failed to delete tag data: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, failed to delete tag data");
		}
	}
}
