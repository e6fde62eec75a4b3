/*
 * Runs prebuilt server-side pagination SQL and turns the result rows into table-row objects.
 * selectFilteredRecords executes the query, then map picks a mapper by the request's module; only
 * GC_REPORT and FT_REPORT rows are mapped, and any other module yields an empty list. mapReports
 * fills the columns common to both report kinds, then hands each row to mapGCColumns or
 * mapFTColumns depending on the request's app. An exception in mapReports ends its loop and
 * returns the rows collected so far, while one inside mapGCColumns or mapFTColumns leaves that row
 * partly filled but still added.
 */
package com.renvalor.common.pagination.dao;

import com.renvalor.common.pagination.entity.DataTableRequest;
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

public class PaginationDAO {

	private static final Logger s_logger = LogManager.getLogger(PaginationDAO.class);

	/**
	 * Opens a new connection per call; try-with-resources closes statement and connection only
	 * after map has consumed the result set, so mapping must finish inside the block. Any failure
	 * is logged and rethrown as IllegalStateException naming the module.
	 */
	public List<? extends Object> selectFilteredRecords(String query, DataTableRequest dataTableRequest) {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(query);) {

			ResultSet resultSet = statement.executeQuery();

			return map(resultSet , dataTableRequest);

		} catch (Exception e) {
			s_logger.error("Failed to select filtered record for the serverside pagination " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve filtered table data for " +dataTableRequest.getModule());
		} 
	}
	
	/**
	 * Expects the query to expose its count under the alias total, as SELECT_COUNT in
	 * PaginationTable provides; an empty result yields 0.
	 */
	public int getFilteredRecordCount(String query) {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(query);) {

			ResultSet resultSet = statement.executeQuery();
			int count = resultSet.next() ? resultSet.getInt("total") : 0;

			return count;	
					
		} catch (Exception e) {
			s_logger.error("Failed to select filtered records count - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve user filtered report data count");
		} 
	}
	
	/**
	 * The list variable is only a fallback: unmapped modules, and a null module, which throws
	 * inside the switch, both return it empty.
	 */
	public static List<? extends Object> map(ResultSet resultSet, DataTableRequest dataTableRequest){
		
		List<? extends Object> list = new ArrayList<>();
		
		try {
			
			switch(dataTableRequest.getModule()) {
				
				case GC_REPORT:
				case FT_REPORT:
					return mapReports(resultSet, dataTableRequest);
					
				default:
					return list;
			}
			
		} catch (Exception e) {
			s_logger.error("Failed to map the resultset with appropriate DTO - " + ExceptionUtil.getDetails(e));
		}
		
		return list;
	}
	
	public static List<PaginationTableRow> mapReports(ResultSet resultSet, DataTableRequest dataTableRequest){
		
		List<PaginationTableRow> reports = new ArrayList<>();
		
		try {	
			
			// counter is the row's position within this page (0, 1, 2, ...), passed to
			// buildDeleteBttn; it restarts at 0 for each query.
			int counter = 0;
			 
			while(resultSet.next()){
				
				PaginationTableRow report = new PaginationTableRow();
				int reportId = resultSet.getInt("id");
				Date uploadedDate = resultSet.getTimestamp("uploaded_date");
				String fileName = resultSet.getString("o_file_name");
				String filePath = resultSet.getString("file_path");

				ReportStatus reportStatus = ReportStatus.fromCode(resultSet.getString("status"));
				// ReportType.valueOf throws on an unknown or null report_type, which aborts the
				// whole loop and returns only the rows already added.
				ReportType reportType = ReportType.valueOf(resultSet.getString("report_type"));
				String origin = resultSet.getString("origin");
				
				report.setCheckBox(PaginationUtility.buildCheckbox(reportId,reportType));
				report.setDate(PaginationUtility.computeDate(uploadedDate));
				report.setOrigin(PaginationUtility.buildOrigin(origin));
				report.setFileName(PaginationUtility.buildFileName(fileName, filePath,reportType,dataTableRequest));
				report.setDeleteBttn(PaginationUtility.buildDeleteBttn(reportId, counter,reportType));
				
				// Rows for any app other than GC_EASY, including a null app, go through the
				// thread-dump mapper.
				if(App.GC_EASY.equals(dataTableRequest.getApp())){
					mapGCColumns(resultSet, report,reportStatus,filePath,reportType,dataTableRequest);
				}else{
					mapFTColumns(resultSet, report,reportStatus,filePath,reportType,dataTableRequest);
				}
				
				reports.add(report);
				counter ++;
			}
			
		} catch (Exception e) {
			s_logger.error("Failed to map GC report records - " +ExceptionUtil.getDetails(e));
		}
		
		return reports;
	}
	
	public static void mapGCColumns(ResultSet resultSet,PaginationTableRow report,ReportStatus reportStatus,String filePath,
			ReportType reportType,DataTableRequest dataTableRequest){
		try {
			
			// getFloat returns 0 for SQL NULL, so these boxed values are never null; the raw
			// numbers go into the dataOrder fields next to the formatted display strings.
			Float throughput = resultSet.getFloat("throughput");
			Float avgPauseTime = resultSet.getFloat("avg_pause_time");
			Float maxPauseTime = resultSet.getFloat("max_pause_time");
			
			List<GCProblemType> gcProblem = GCProblemType.parseText(resultSet.getString("problems"));
			
			report.setThroughput(PaginationUtility.buildThroughput(throughput));
			report.setAvgPauseTime(PaginationUtility.buildAvgPauseTime(avgPauseTime));
			report.setDataOrderAvgPauseTime(avgPauseTime);
			report.setMaxPauseTime(PaginationUtility.buildMaxPauseTime(maxPauseTime));
			report.setDataOrderMaxPauseTime(maxPauseTime);
			// The GC path passes its parsed problem list and 0 as the problem count, the mirror
			// image of mapFTColumns, which passes null and a count.
			report.setStatus(PaginationUtility.buildStatus(reportStatus,filePath,reportType,gcProblem,0,App.GC_EASY,dataTableRequest));
			report.setDataOrderStatus(PaginationUtility.getDataOrderStatus(reportStatus, gcProblem, 0));	
			
		} catch (Exception e) {
			s_logger.error("Failed to map gc_report table column to DTO - " + ExceptionUtil.getDetails(e));
		}
	}
	
	public static void mapFTColumns(ResultSet resultSet,PaginationTableRow report,ReportStatus reportStatus,String filePath,
			ReportType reportType,DataTableRequest dataTableRequest){
		try {
			
			int threadDumps = resultSet.getInt("total_thread_dumps");
			int threadCount = resultSet.getInt("total_thread_count");
			int threadGroups = resultSet.getInt("total_thread_groups");
			// Here problems is read as an integer count, whereas the GC mapper parses the same
			// column as text into a problem list.
			int problems = resultSet.getInt("problems");
			
			report.setThreadDumps(PaginationUtility.computeThreadDumps(threadDumps));
			report.setThreadCount(PaginationUtility.computeThreadCount(threadCount));
			report.setThreadGroups(PaginationUtility.computeThreadGroups(threadGroups));
			report.setStatus(PaginationUtility.buildStatus(reportStatus,filePath,reportType,null, problems, App.FAST_THREAD,dataTableRequest));
			report.setDataOrderStatus(PaginationUtility.getDataOrderStatus(reportStatus, null, problems));		
						
		} catch (Exception e) {
			s_logger.error("Failed to map ft_report table column to DTO - " + ExceptionUtil.getDetails(e));
		}
	}
}
