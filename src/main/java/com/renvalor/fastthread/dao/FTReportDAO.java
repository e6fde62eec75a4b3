/*
 * Writes and reads ft_report rows over plain JDBC. insert checks its arguments, binds eleven
 * values and lets the database stamp uploaded_date. The list queries go through select, which maps
 * each row to an FTReport, and the figure queries go through selectInt, which returns the first
 * column of the first row. Every public method takes its own connection from JDBCConnector and
 * closes it before returning, and any database failure is logged and reaches the caller as an
 * IllegalStateException with a fixed message.
 */
package com.renvalor.fastthread.dao;

import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.fastthread.entity.FTReport;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Table ft_report: one row per thread-dump report a user made, on the web or through the API.
 */
public class FTReportDAO {
    public static final Logger s_logger = LogManager.getLogger(FTReportDAO.class);

    /**
     * Placeholder order must match the setter indices 1 to 11 in insert; uploaded_date comes from
     * CURRENT_TIMESTAMP and is never bound.
     */
    private static String INSERT_SQL = "INSERT INTO ft_report (user_id, o_file_name, file_path, report_type, status, problems, "
            + "total_thread_count, total_thread_groups, total_thread_dumps, origin, uploaded_date, report_active) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, ?)";

    public void insert(int userId, String oFileName, String filePath, ReportType reportType, String status, int problems,
                       int threadCount, int threadGroups, int threadDumps, String origin, Boolean reportActive) {
        // These checks throw before any connection is opened; a userId of 0 is rejected too.
        if (userId <= 0) {
            throw new IllegalStateException("User Id can not be less than 0");
        }
        if (!StringUtil.isValid(filePath)) {
            throw new IllegalStateException("File Path isn't valid!");
        }
        if (reportType == null) {
            throw new IllegalStateException("Report Type isn't valid!");
        }
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_SQL)) {
            statement.setInt(1, userId);
            statement.setString(2, oFileName);
            statement.setString(3, filePath);
            // select reads this column back with ReportType.valueOf, which accepts only a
            // constant's name, so stored rows stay readable only while toString returns that name.
            statement.setString(4, reportType.toString());
            statement.setString(5, status);
            statement.setInt(6, problems);
            statement.setInt(7, threadCount);
            statement.setInt(8, threadGroups);
            statement.setInt(9, threadDumps);
            // An origin that StringUtil.isValid rejects is stored as SQL NULL rather than as the
            // given text.
            if (StringUtil.isValid(origin)) {
                statement.setString(10, origin);
            } else {
                statement.setNull(10, Types.VARCHAR);
            }
            // reportActive is unboxed here, so a null value throws NullPointerException, which the
            // catch below turns into the IllegalStateException like any other failure.
            statement.setBoolean(11, reportActive);
            statement.execute();
        } catch (Exception e) {
            // The log line carries the key arguments and the cause's details; the thrown exception
            // carries only a fixed message.
            s_logger.error("Failed to insert ft_report: " + userId + ", " + oFileName + ", " + filePath + ", " + reportType + ", because of: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the user report data");
        }
    }

    /**
     * Active and inactive reports alike, oldest upload first.
     */
    private static String SELECT_BY_TYPE_SQL = "SELECT * FROM ft_report WHERE user_id = ? AND report_type = ? ORDER BY uploaded_date";

    public List<FTReport> selectAllReportsByType(int userId, ReportType reportType) {
        return select(SELECT_BY_TYPE_SQL, userId, reportType);
    }

    /**
     * Only active reports, newest upload first, the reverse order of the query above.
     */
    private static String SELECT_BY_TYPE_ACTIVE_SQL = "SELECT * FROM ft_report WHERE user_id = ? AND report_type = ? AND report_active = TRUE ORDER BY uploaded_date desc";

    public List<FTReport> selectAllReportsByTypeActive(int userId, ReportType reportType) {
        return select(SELECT_BY_TYPE_ACTIVE_SQL, userId, reportType);
    }

    /**
     * With no matching active rows MAX yields NULL, which selectInt returns as 0, the same as a
     * real maximum of 0; the SUM below behaves likewise.
     */
    public int selectMaxThreadCountByReportType(int userId, ReportType reportType) {
        return selectInt("SELECT MAX(total_thread_count) FROM ft_report WHERE user_id = ? AND report_type = ? AND report_active = TRUE", userId, reportType);
    }

    public int selectMaxThreadGroupByReportType(int userId, ReportType reportType) {
        return selectInt("SELECT MAX(total_thread_groups) FROM ft_report WHERE user_id = ? AND report_type = ? AND report_active = TRUE", userId, reportType);
    }

    public int selectProblemsSumByReportType(int userId, ReportType reportType) {
        return selectInt("SELECT SUM(problems) FROM ft_report WHERE user_id = ? AND report_type = ? AND report_active = TRUE", userId, reportType);
    }

    public int getAllReportsByTypeActiveCount(int userId, ReportType reportType) {
        return selectInt("SELECT COUNT(*) FROM ft_report WHERE user_id = ? AND report_type = ? AND report_active = TRUE", userId, reportType);
    }

    /** Reports of this type the user made since the first day of this month, deleted ones too. */
    public int getCurrentMonthReportCountByUserId(ReportType reportType, int userId) {
        // The method takes (reportType, userId) but passes userId first, as selectInt binds it;
        // the cut-off is the first of the current month by the database's CURRENT_DATE.
        return selectInt("SELECT COUNT(*) FROM ft_report WHERE user_id = ? AND report_type = ? "
                + "AND uploaded_date >= DATE_FORMAT(CURRENT_DATE, '%Y-%m-01')", userId, reportType);
    }

    /**
     * Both queries bind userId and then report_type; a null reportType binds NULL, and report_type
     * = NULL matches no row, so the result is an empty list.
     */
    private List<FTReport> select(String sql, int userId, ReportType reportType) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(sql)) {
            statement.setInt(1, userId);
            statement.setString(2, reportType != null ? reportType.toString() : null);
            // The ResultSet is not in the try header; JDBC closes it when its statement closes.
            ResultSet resultSet = statement.executeQuery();
            List<FTReport> reports = new ArrayList<>();
            while (resultSet.next()) {
                // An unknown stored report_type makes ReportType.valueOf throw, failing the whole
                // call rather than skipping the row; last_updated is read although insert never
                // binds it.
                reports.add(new FTReport(resultSet.getInt("id"), resultSet.getInt("user_id"), resultSet.getString("o_file_name"),
                        resultSet.getString("file_path"), ReportType.valueOf(resultSet.getString("report_type")),
                        ReportStatus.fromCode(resultSet.getString("status")), resultSet.getInt("problems"),
                        resultSet.getInt("total_thread_count"), resultSet.getInt("total_thread_groups"),
                        resultSet.getInt("total_thread_dumps"), resultSet.getString("origin"),
                        resultSet.getTimestamp("last_updated"), resultSet.getTimestamp("uploaded_date"),
                        resultSet.getBoolean("report_active")));
            }
            return reports;
        } catch (Exception e) {
            s_logger.error("Failed to select ft_report records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data");
        }
    }

    private int selectInt(String sql, int userId, ReportType reportType) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(sql)) {
            statement.setInt(1, userId);
            statement.setString(2, reportType != null ? reportType.toString() : null);
            ResultSet resultSet = statement.executeQuery();
            // No row gives 0, and so does a NULL first column, since ResultSet.getInt maps SQL
            // NULL to 0.
            return resultSet.next() ? resultSet.getInt(1) : 0;
        } catch (Exception e) {
            s_logger.error("Failed to select ft_report figure: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data");
        }
    }
}
