/*
 * Wipes every row of yc_tag_entity. The DBDeleteUtil.canDelete call sits outside the try, so
 * whatever it throws is not wrapped. try-with-resources closes the statement and then the
 * connection. Any failure inside the try is logged with ExceptionUtil details and surfaces as an
 * IllegalStateException.
 */
package com.renvalor.ycanswers.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TagEntityDAO
{
	public final static Logger s_logger = LogManager.getLogger(TagEntityDAO.class);

	private static String DELETE_ALL_TAG_ENTITY_SQL = "DELETE FROM yc_tag_entity";

	public void deleteAll()
	{
		DBDeleteUtil.canDelete();

		try (Connection cxn = JDBCConnector.getConnection();
			 PreparedStatement ps = cxn.prepareStatement(DELETE_ALL_TAG_ENTITY_SQL))
		{
			ps.execute();
		}
		catch (Exception ex)
		{
			s_logger.error("Failed to delete tag entity data: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, failed to delete tag entity data");
		}
	}
}
