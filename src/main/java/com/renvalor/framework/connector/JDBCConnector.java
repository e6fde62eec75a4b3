/*
 * Opens JDBC connections from settings that are loaded once and kept in a static field. Both
 * getConnection and jdbcURL go through dbProperties. On first use it registers the MariaDB driver
 * class and reads database.properties through FileUtil, and later calls reuse the cached
 * Properties.
 */
package com.renvalor.framework.connector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

/**
 * Connections to the MariaDB/MySQL database named in database.properties (uploadDir or the
 * storage bucket): jdbc.url, jdbc.user, jdbc.password. Each call opens a new connection; callers
 * close it.
 */
public class JDBCConnector {
    private static final Logger s_logger = LogManager.getLogger(JDBCConnector.class);

    public static final String DB_PROPERTIES = "database.properties";
    public static final String JDBC_URL = "jdbc.url";
    public static final String JDBC_USER = "jdbc.user";
    public static final String JDBC_PASSWORD = "jdbc.password";
    public static final String DRIVER_CLASS = "org.mariadb.jdbc.Driver";

    /**
     * Null until the settings file loads. A failed load leaves it null, so the next call tries
     * again.
     */
    private static Properties s_dbProperties;

    /**
     * When the settings are missing, the Properties is empty, so url, user and password all reach
     * DriverManager as null.
     */
    public static Connection getConnection() throws SQLException {
        Properties properties = dbProperties();
        return DriverManager.getConnection(properties.getProperty(JDBC_URL), properties.getProperty(JDBC_USER),
                properties.getProperty(JDBC_PASSWORD));
    }

    public static String jdbcURL() {
        // Gives an empty string instead of null when jdbc.url is unset or the file could not be
        // read.
        return dbProperties().getProperty(JDBC_URL, "");
    }

    /**
     * Synchronized so that concurrent first calls do not load the file side by side.
     */
    private static synchronized Properties dbProperties() {
        if (s_dbProperties == null) {
            try {
                // The web application's class loader holds the driver; DriverManager may not see it.
                Class.forName(DRIVER_CLASS);
            } catch (ClassNotFoundException e) {
                // A missing driver is only logged, and loading the settings still goes ahead.
                s_logger.error("MariaDB driver is missing: " + ExceptionUtil.getDetails(e));
            }
            s_dbProperties = FileUtil.loadConfigProperties(DB_PROPERTIES);
            if (s_dbProperties == null) {
                s_logger.error(DB_PROPERTIES + " is not found in " + FileUtil.getUploadDir() + " or the storage bucket");
                return new Properties();
            }
        }
        return s_dbProperties;
    }
}
