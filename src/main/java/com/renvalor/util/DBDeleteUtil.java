package com.renvalor.util;

import com.renvalor.framework.connector.JDBCConnector;

public class DBDeleteUtil {
	
	public static final String RDS_AMAZON = "rds.amazonaws.com";

	/**
	 * Method to prevent deleting content when connected to an Amazon RDS database.
	 */
	public static void canDelete() {
		if (JDBCConnector.jdbcURL().contains(RDS_AMAZON)) {
			throw new IllegalArgumentException("Can't delete content from rds.amazonaw.com");
		}
	}
}
