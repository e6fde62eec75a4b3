/*
 * Data access for the gc_report table. Each method opens its own connection from JDBCConnector,
 * runs one prepared SQL statement, and closes both through try-with-resources; the SQL for each
 * method is held in a static string next to it. Inserts store enums by name, store problem lists
 * as text from GCProblemType.generateText, and write absent values as SQL NULL. List queries pass
 * their rows to map, which rebuilds GCReport objects in result order. Removal is either a hard
 * DELETE of the whole table or of one user's rows, or a soft delete that sets report_active to
 * FALSE, which the active-only queries then filter out. A failure inside each statement's try
 * block is logged with its details and rethrown as IllegalStateException with a fixed message.
 */
package com.renvalor.diamondgc.dao;

import com.renvalor.diamondgc.entity.GCLogType;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCReportDAO {
    public static final Logger s_logger = LogManager.getLogger(GCReportDAO.class);


    /**
     * Below method gethers the data from flow layer and inserts
     * @param userId User id
     * @param oFileName User uploaded actual filenname
     * @param filePath GC Log file path in a server
     * @param reportType Type of log type
     * @param status Status of report
     * @param throughput Report throughput
     * @param avgPauseTime Avagage time
     * @param maxPauseTime Max pause time
     */
    public void insert(int userId,
                       String oFileName,
                       String filePath,
                       ReportType reportType,
                       String status,
                       Float throughput,
                       Float avgPauseTime,
                       Float maxPauseTime,
                       GCLogType gcLogType,
                       List<GCProblemType> gcProblems,
                       String origin,
                       Boolean report_active) {
        // Delegates with new Date(), so uploaded_date records the moment of this call.
        insert(userId, oFileName, filePath, reportType, status, throughput, avgPauseTime, maxPauseTime, gcLogType,
                gcProblems, origin, new Date(), report_active);
    }


    /**
     * Below method gethers the data from flow layer and inserts
     * @param userId User id
     * @param oFileName User uploaded actual filenname
     * @param filePath GC Log file path in a server
     * @param reportType Type of log type
     * @param status Status of report
     * @param throughput Report throughput
     * @param avgPauseTime Avagage time
     * @param maxPauseTime Max pause time
     */
    public void insert(int userId,
                       String oFileName,
                       String filePath,
                       ReportType reportType,
                       String status,
                       Float throughput,
                       Float avgPauseTime,
                       Float maxPauseTime,
                       GCLogType gcLogType,
                       List<GCProblemType> gcProblems,
                       String origin,
                       Date uploadedDate,
                       Boolean report_active) {
        // These checks run before the try block, so their IllegalStateExceptions reach the caller
        // directly instead of passing through the logging catch below; a userId of 0 is rejected
        // as well.
        if(userId <= 0) {
            throw new IllegalStateException("User Id can not be less than 0");
        }
        if(! StringUtil.isValid(oFileName)) {
            throw new IllegalStateException("Ofile Name isn't valid!");
        }
        if(! StringUtil.isValid(filePath)) {
            throw new IllegalStateException("File Path isn't valid!");
        }
        if(reportType == null) {
            throw new IllegalStateException("Report Type isn't valid!");
        }
        // The parameter indexes below follow the column order of INSERT_USER_REPORT_DATA_SQL, from
        // 1 for user_id to 13 for report_active; adding a column means renumbering both together.
        try(Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(INSERT_USER_REPORT_DATA_SQL)) {
            statement.setInt(1, userId);
            statement.setString(2, oFileName);
            statement.setString(3, filePath);
            // Written with toString but read back in map with ReportType.valueOf, so for every
            // constant toString must give the constant's exact name.
            statement.setString(4, reportType.toString());
            statement.setString(5, status);
            // A missing metric is stored as SQL NULL rather than as 0; the same pattern is used
            // for each nullable column that follows.
            if (throughput == null) {
                statement.setNull(6, Types.FLOAT);
            } else {
                statement.setFloat(6, throughput);
            }

            if (avgPauseTime == null) {
                statement.setNull(7, Types.FLOAT);
            } else {
                statement.setFloat(7, avgPauseTime);
            }

            if (maxPauseTime == null) {
                statement.setNull(8, Types.FLOAT);
            } else {
                statement.setFloat(8, maxPauseTime);
            }
            if (gcLogType == null) {
                statement.setNull(9, Types.VARCHAR);
            } else {
                // Stored as name(), so renaming a GCLogType constant changes what later inserts
                // write to the column.
                statement.setString(9, gcLogType.name());
            }

            // An empty problem list is stored as NULL, just like a null list, so the two cannot be
            // told apart once stored.
            if (gcProblems == null || gcProblems.size() == 0) {
                statement.setNull(10, Types.VARCHAR);
            } else {
                statement.setString(10, GCProblemType.generateText(gcProblems));
            }

            // origin is stored only when StringUtil.isValid accepts it; in every other case the
            // column is set to NULL.
            if (! StringUtil.isValid(origin)) {
                statement.setNull(11, Types.VARCHAR);
            } else {
                statement.setString(11, origin);
            }

            if (uploadedDate == null) {
                statement.setNull(12, Types.TIMESTAMP);
            } else {
                statement.setTimestamp(12, new Timestamp(uploadedDate.getTime()));
            }

            // report_active is unboxed here, so it must not be null; a null value throws inside
            // the try and surfaces as the generic insert failure below.
            statement.setBoolean(13, report_active);
            statement.execute();
        }catch(Exception e) {
            // The log line holds the first nine arguments plus the exception details, while the
            // exception thrown below carries only a fixed message, so the cause can be found only
            // in this log.
            s_logger.error(
                    "Failed to insert gc_report: " +
                    userId + ", " +
                    oFileName + ",  " +
                            filePath + ", " +
                            reportType + ", " +
                            status + ", " +
                            throughput + ", " +
                            avgPauseTime + ", " +
                            maxPauseTime + ", " +
                            "because of: " +
                            ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the user report data");
        }
    }

    /**
     * Static fields are set when the class loads, so the methods above can use this string. Its
     * thirteen placeholders match the thirteen bind calls in insert.
     */
    private static String INSERT_USER_REPORT_DATA_SQL = "INSERT INTO gc_report (user_id, o_file_name, file_path, " +
            "report_type, status, throughput, avg_pause_time, max_pause_time, gc_log_type, problems, origin, uploaded_date, report_active) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Below method gethers all the reports.
     * @return List of gc_reports
     */
    public List<GCReport> selectAll() throws Exception {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_REPORT_DATA_SQL);
        ) {
            // The ResultSet is closed along with the statement when the try block ends, which
            // happens only after map has read every row.
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data");
        }
    }
    /**
     * Returns all users' reports, active or not, newest upload first.
     */
    private static String SELECT_ALL_USER_REPORT_DATA_SQL = "SELECT * FROM gc_report ORDER BY uploaded_date desc";

    /**
     * Below method gets the results by user ID
     * @param userId User Id
     * @return List of gc_reports
     */
    public List<GCReport> selectAllReportsByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_REPORTS_SQL);
        ) {
            statement.setInt(1, userId);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data");
        }
    }
    /**
     * Includes soft-deleted reports, newest first.
     */
    private static String SELECT_ALL_USER_REPORTS_SQL = "SELECT * FROM gc_report WHERE user_id = ? ORDER BY uploaded_date desc";

    /**
     * Below method gethers all the reports by using report type
     * @param userId User Id
     * @param reportType Type of report
     * @return List of gc_reports
     */
    public List<GCReport> selectAllReportsByType(int userId, ReportType reportType) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_REPORT_DATA_BY_TYPE_SQL);
        ) {
            statement.setInt(1, userId);
            // A null reportType binds NULL, and report_type = NULL is never true in SQL, so the
            // result is an empty list.
            statement.setString(2, reportType != null ? reportType.toString() : null);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data");
        }
    }
    /**
     * Unlike the other list queries, this one sorts oldest upload first and includes inactive
     * reports.
     */
    private static String SELECT_ALL_USER_REPORT_DATA_BY_TYPE_SQL = "SELECT * FROM gc_report " +
            "WHERE user_id = ? AND report_type = ? ORDER BY uploaded_date";

    /**
     * Returns the same rows as selectAllReportsByType minus those made inactive by delete(int,
     * int) or deleteReports, and orders them newest first.
     */
    public List<GCReport> selectAllReportsByTypeActive(int userId, ReportType reportType) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_REPORT_DATA_BY_TYPE_ACTIVE_SQL);
        ) {
            statement.setInt(1, userId);
            statement.setString(2, reportType != null ? reportType.toString() : null);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data");
        }
    }
    private static String SELECT_ALL_USER_REPORT_DATA_BY_TYPE_ACTIVE_SQL = "SELECT * FROM gc_report " +
            "WHERE user_id = ? AND report_type = ? AND report_active = TRUE ORDER BY uploaded_date desc";

    public int getAllReportsByTypeActiveCount(int userId, ReportType reportType) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(COUNT_ALL_USER_REPORT_DATA_BY_TYPE_ACTIVE_SQL);
        ) {
            statement.setInt(1, userId);
            statement.setString(2, reportType != null ? reportType.toString() : null);
            ResultSet resultSet = statement.executeQuery();
            int recordCount = 0;
            // COUNT(*) returns one row even when nothing matches, so total is 0 in that case; the
            // 0 default only covers a result with no row at all.
            if(resultSet.next()) {
                recordCount = resultSet.getInt("total");
            }
            return recordCount;
        } catch (Exception e) {
            s_logger.error("Failed to select records count - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data count");
        }
    }
    private static String COUNT_ALL_USER_REPORT_DATA_BY_TYPE_ACTIVE_SQL = "SELECT COUNT(*) AS total FROM gc_report " +
            "WHERE user_id = ? AND report_type = ? AND report_active = TRUE ORDER BY uploaded_date desc";

    /**
     * Reports of this type the user uploaded since the first day of the current month, deleted ones included (the
     * licence limits count uploads).
     */
    public int getCurrentMonthReportCountByUserId(ReportType reportType, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(COUNT_CURRENT_MONTH_REPORTS_SQL)) {
            statement.setInt(1, userId);
            statement.setString(2, reportType != null ? reportType.toString() : null);
            ResultSet resultSet = statement.executeQuery();
            return resultSet.next() ? resultSet.getInt("total") : 0;
        } catch (Exception e) {
            s_logger.error("Failed to count this month's reports - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data count");
        }
    }
    /**
     * DATE_FORMAT keeps the year and month of the current date and sets the day to 01, so the
     * range starts at midnight on the first day of this month.
     */
    private static String COUNT_CURRENT_MONTH_REPORTS_SQL = "SELECT COUNT(*) AS total FROM gc_report " +
            "WHERE user_id = ? AND report_type = ? AND uploaded_date >= DATE_FORMAT(CURRENT_DATE, '%Y-%m-01')";

    /**
     * Reads every remaining row of the cursor into a new GCReport, in query order; a result with
     * no rows gives an empty list rather than null.
     */
    public static List<GCReport> map(ResultSet resultSet) throws Exception {
        List<GCReport> GCUserReportList = new ArrayList<>();
        while(resultSet.next()) {
            GCReport gCReportData = new GCReport();
            gCReportData.setId(resultSet.getInt("id"));
            gCReportData.setUserId(resultSet.getInt("user_id"));
            gCReportData.setFileName(resultSet.getString("o_file_name"));
            gCReportData.setFilePath(resultSet.getString("file_path"));
            String typeOfReport = resultSet.getString("report_type");
            // valueOf throws for an unknown or NULL report_type, which aborts the whole mapping;
            // each caller turns that into its IllegalStateException.
            gCReportData.setReportType(ReportType.valueOf(typeOfReport));
            gCReportData.setStatus(ReportStatus.fromCode(resultSet.getString("status")));
            // getFloat returns 0 for a NULL column, so a report inserted without metrics reads
            // back 0 for each of these three values.
            gCReportData.setThroughput(resultSet.getFloat("throughput"));
            gCReportData.setAvgPauseTime(resultSet.getFloat("avg_pause_time"));
            gCReportData.setMaxPauseTime(resultSet.getFloat("max_pause_time"));
            gCReportData.setOrigin(resultSet.getString("origin"));
            gCReportData.setProblems(GCProblemType.parseText(resultSet.getString("problems")));
            gCReportData.setLastUpdated(resultSet.getTimestamp("last_updated"));
            gCReportData.setUploadedDate(resultSet.getTimestamp("uploaded_date"));
            // getBoolean returns false for a NULL column, so such a row maps to an inactive
            // report.
            gCReportData.setReportActive(resultSet.getBoolean("report_active"));
            GCUserReportList.add(gCReportData);
        }
        return GCUserReportList;
    }

    /**
     * Below method is used to delete all the records from the table.
     */
    public void delete() {
        // The table-wide DELETE runs only if DBDeleteUtil.canDelete returns normally; its return
        // value, if any, is not used.
        DBDeleteUtil.canDelete();
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_USER_REPORT_DATA_SQL);
        ) {
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete user report data");
        }
    }
    private static String DELETE_ALL_USER_REPORT_DATA_SQL = "DELETE FROM gc_report";

    /**
     * Hard-deletes every row of the user, active or not, unlike the soft deletes below; userId is
     * not range-checked here.
     */
    public void deleteByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL);
        ) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete report data.");
        }
    }
    private static String DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL = "DELETE FROM gc_report where user_id = ?";

    /**
     * Marks one report inactive instead of removing it. id is bound first and userId second,
     * matching the SQL; the user_id condition leaves another user's report unchanged, and no error
     * is raised when no row matches.
     */
    public void delete(int userId, int id) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SOFTDELETE_GC_REPORT_BY_USERID_AND_ID);) {
            statement.setInt(1, id);
            statement.setInt(2, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete report");
        }
    }
    private static String SOFTDELETE_GC_REPORT_BY_USERID_AND_ID = "UPDATE gc_report SET report_active = FALSE WHERE id = ? AND user_id = ?";

    /**
     * Soft-deletes several reports of one user in one UPDATE. The IN list gets one placeholder per
     * id, so the ids are bound as values and never spliced into the SQL text; for ids [4, 9, 12]
     * the query ends in id IN (?,?,?), and setValues binds them at indexes 2 to 4.
     */
    public void deleteReports(int userId, List<Integer> ids) {
        if(userId < 1) {
            throw new IllegalStateException("User Id is not valid");
        }
        // An empty list would produce IN (), which is not valid SQL; a null list throws
        // NullPointerException here, before the catch can log it.
        if(ids.size() == 0) {
            throw new IllegalStateException("Report Id list is empty while deleting report(s)");
        }
        String query = String.format(SOFT_DELETE_GC_REPORT, getPrepareStatementPlaceholder(ids.size()));
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(query);) {
            statement.setInt(1, userId);
            setValues(statement, ids);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete GCeasy report(s)");
        }
    }
    private static String SOFT_DELETE_GC_REPORT = "UPDATE gc_report SET report_active = FALSE " +
            "WHERE user_id = ? AND id IN (%s)";

    /**
     * Joins length question marks with commas, e.g. 3 gives ?,?,? and 0 gives an empty string.
     */
    public static String getPrepareStatementPlaceholder(int length) {
        return String.join(",", Collections.nCopies(length, "?"));
    }

    /**
     * Binding starts at index 2 because index 1 holds user_id in SOFT_DELETE_GC_REPORT, so this
     * fits only queries with exactly one parameter ahead of the list; the same statement is
     * returned for chaining.
     */
    public static PreparedStatement setValues(PreparedStatement preparedStatement, List<Integer> values)
            throws SQLException {
        for (int i=0; i < values.size(); i++) {
            preparedStatement.setInt(i+2, values.get(i));
        }
        return preparedStatement;
    }
}
