/*
 * Runs a caller-built SQL query and turns its rows into display rows for a server-side paginated
 * table. selectFilteredRecords executes the query, map picks a row mapper by the PaginationTable
 * value, and mapGCReports builds one PaginationTableRow per GC report row, formatting each cell
 * through PaginationUtility. Query failures become an IllegalStateException, while mapping
 * failures are only logged and yield whatever rows were built so far.
 */
package com.renvalor.common.dao;

import com.renvalor.common.pagination.entity.PaginationTable;
import com.renvalor.common.pagination.entity.PaginationTableRow;
import com.renvalor.common.pagination.util.PaginationUtility;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerSidePaginationDAO {
	
    private static final Logger s_logger = LogManager.getLogger(ServerSidePaginationDAO.class);

    /**
     * The query text is prepared as given with no parameters bound, so it must arrive complete,
     * with any filter, ordering and paging clauses already in it.
     */
    public List<?> selectFilteredRecords(String query, PaginationTable module) {
    	
        try (Connection cxn = JDBCConnector.getConnection();
        	 PreparedStatement selector = cxn.prepareStatement(query)) {
            final ResultSet resultSet = selector.executeQuery();
            return map(resultSet, module);
        }
        catch (final Exception exception) {
            s_logger.error("Failed to select filtered record for the serverside pagination " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't retrieve filtered table data for " + module);
        }
    }
    
    /**
     * Only GC_REPORT has a mapper; any other module leaves the empty list, and a null module makes
     * the switch throw, which is logged and also yields the empty list.
     */
    public static List<?> map(final ResultSet resultSet, PaginationTable module) {
    	
    	List<?> list = new ArrayList<>();
    	
        try {
			switch (module) {
			case GC_REPORT:
				list = mapGCReports(resultSet);
				break;
			}
		} catch (Exception exception) {
			s_logger.error("Failed to map the resultset with appropriate DTO - " + ExceptionUtil.getDetails(exception));
		}
        return list;
    }

	public static List<PaginationTableRow> mapGCReports(final ResultSet resultSet) {
		
		
		List<PaginationTableRow> reports = new ArrayList<>();
		try {
			// counter is the zero-based position of the row in this result, for example 2 for the
			// third row, and is passed to buildDeleteBttn.
			int counter = 0;
			while (resultSet.next()) {
				
				PaginationTableRow report = new PaginationTableRow();
				
				int reportId = resultSet.getInt("id"); 
				Date lastUpdated = resultSet.getTimestamp("last_updated");
				String fileName = resultSet.getString("o_file_name");
				String filePath = resultSet.getString("file_path");
				ReportStatus reportStatus = ReportStatus.fromCode(resultSet.getString("status"));
				float throughput = resultSet.getFloat("throughput");
				float maxPauseTime = resultSet.getFloat("max_pause_time");
				
				List<GCProblemType> gcProblem = GCProblemType.parseText(resultSet.getString("problems"));
				// report_type must match a ReportType constant name; a mismatch throws, ends the
				// loop and is logged, so only the rows mapped before it are returned.
				ReportType reportType = ReportType.valueOf(resultSet.getString("report_type"));
				
				report.setDate(PaginationUtility.computeDate(lastUpdated));
				
				// origin is read only for API reports and avg_pause_time only for WEB reports;
				// other report types leave those cells unset.
				if (ReportType.API.equals(reportType)) {
					String origin = resultSet.getString("origin");
					report.setOrigin(PaginationUtility.buildOrigin(origin));
				}
				
				report.setFileName(PaginationUtility.buildFileName(fileName, filePath, reportType, null));
				report.setThroughput(PaginationUtility.buildThroughput(throughput));
				
				if (ReportType.WEB.equals(reportType)) {
					float avgPauseTime = resultSet.getFloat("avg_pause_time");
					report.setAvgPauseTime(PaginationUtility.buildAvgPauseTime(avgPauseTime));
					// The raw float is stored next to the formatted cell as a separate data-order
					// value.
					report.setDataOrderAvgPauseTime(avgPauseTime);
				}
				
				report.setMaxPauseTime(PaginationUtility.buildMaxPauseTime(maxPauseTime));
				report.setDataOrderMaxPauseTime(maxPauseTime);
				// The remaining arguments are a fixed 0, App.GC_EASY and null; the same 0 is
				// passed to getDataOrderStatus below.
				report.setStatus(PaginationUtility.buildStatus(reportStatus , filePath, reportType, gcProblem, 0, App.GC_EASY, null));
				report.setDataOrderStatus(PaginationUtility.getDataOrderStatus(reportStatus, gcProblem, 0));
				
				report.setCheckBox(PaginationUtility.buildCheckbox(reportId, reportType));
				report.setDeleteBttn(PaginationUtility.buildDeleteBttn(reportId, counter, reportType));
				
				reports.add(report);
				// counter advances only after a row is added, so it always equals that row's index
				// in reports.
				counter ++;
			}
		} catch (Exception exception) {
			s_logger.error("Failed to map GC report records - " + ExceptionUtil.getDetails(exception));
		}
		return reports;
	}
}
