/*
 * Enumerates the tables behind server-side paginated views and builds the SQL that pages through
 * them. buildPaginationQuery wraps the user's active reports of one type in a subquery, then adds
 * an optional search filter, ordering and LIMIT; the same builder serves the row query and, with
 * isCountQuery, the count query. selectFilteredRecords and getFilteredRecordCount pass these to
 * PaginationDAO, while selectAllRecords asks the per-report DAOs for the unfiltered total. Search
 * text and report type are escaped, and the order direction and column are restricted, before they
 * enter the SQL.
 */
package com.renvalor.common.pagination.entity;

import com.renvalor.common.pagination.dao.PaginationDAO;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum PaginationTable {

	GC_REPORT,
	FT_REPORT,
	PAYMENT_HISTORY;

	public static final String TBL_GC_REPORT = "gc_report";
	public static final String TBL_FT_REPORT = "ft_report";
	public static final String TBL_BILL = "bill";
	private static final Logger s_logger = LogManager.getLogger(PaginationTable.class);
	public static final String SELECT_ALL_COLUMNS = "SELECT * FROM ";
	/**
	 * The alias total is the column PaginationDAO.getFilteredRecordCount reads back.
	 */
	public static final String SELECT_COUNT = "SELECT COUNT(*) AS total FROM ";
 	public static final String SUB_SELECT_ALL_COLUMNS = "(SELECT * FROM ";
	public static final String WHERE = " WHERE ";
	public static final String ORDER_BY = " ORDER BY ";
	public static final String LIMIT = " LIMIT ";
	public static final String AS = ") AS ";
	public static final String USER_ID = "user_id = ";	
	public static final String AND = " AND ";
	/**
	 * Opens a double-quoted literal; buildPaginationQuery escapes the value and appends the
	 * closing quote.
	 */
	public static final String REPORT_TYPE = "report_type = \"";
	public static final String QUERY_TYPE_COUNT = "getCount";
	public static final String REPORT_ACTIVE = "report_active = TRUE";

	/**
	 * Returns the unfiltered total for GC and FT reports via their DAOs; PAYMENT_HISTORY and any
	 * failure give 0.
	 */
	public int selectAllRecords(DataTableRequest dataTableRequest) {

		try {	
			 
			switch (this) {

			case GC_REPORT:
				return new GCReportDAO().getAllReportsByTypeActiveCount(dataTableRequest.getUserId(),dataTableRequest.getReportType());

			case FT_REPORT:
				return new FTReportDAO().getAllReportsByTypeActiveCount(dataTableRequest.getUserId(),dataTableRequest.getReportType());
				
			default:
				return 0;
			}

		} catch (Exception e) {
			s_logger.error("Failed to calculate recordsTotal property for server-side pagination - " + ExceptionUtil.getDetails(e));
		}

		return 0;
	}
	
	public static String buildPaginationQuery(DataTableRequest dataTableRequest, boolean isCountQuery){
		
		try {
			
			StringBuilder query = new StringBuilder();
			
			String tableName = dataTableRequest.getModule().getTableName();
			String searchText = dataTableRequest.getSearch().getValue();
			// Only the first sort order is used; an empty order list throws here and the method
			// returns an empty string.
			String orderDir = dataTableRequest.getOrders().get(0).getDir();
			// only "asc" or "desc" may reach the query
			orderDir = "asc".equalsIgnoreCase(orderDir) ? "asc" : "desc";
			
			int orderColumnIndex = dataTableRequest.getOrders().get(0).getColumn();
			// An out-of-range column index also throws and yields the empty string; a name such as
			// o_file_name passes the \w+ test below, while one containing a space or quote is
			// replaced.
			String orderColumnName = dataTableRequest.getColumns().get(orderColumnIndex).getName();
			// column names are plain identifiers; anything else falls back to the default
			orderColumnName = StringUtil.isValid(orderColumnName) && orderColumnName.matches("\\w+") ? orderColumnName : "uploaded_date";
			// The count variant selects COUNT(*) AS total over the same subquery, so filter and
			// search stay identical between the two queries.
			String selectType = isCountQuery ? SELECT_COUNT : SELECT_ALL_COLUMNS;
			
			/*
			* select * from (select * from gc_report where user_id = 1 and report_type = "GC LOG") as gc_report where uploaded_date like "%2020-05-16%" 
			* order by uploaded_date desc limit 0, 10.
			*/
			
			query.append(selectType).append(SUB_SELECT_ALL_COLUMNS)
				 .append(tableName).append(WHERE)
				 .append(USER_ID).append(dataTableRequest.getUserId())
				 .append(AND).append(REPORT_TYPE).append(escapeQuoted(String.valueOf(dataTableRequest.getReportType()))).append("\"")
				 .append(AND).append(REPORT_ACTIVE)
				 .append(AS).append(tableName);
		
			 // The search filter applies to the aliased subquery, so it narrows rows already
			 // limited to this user, report type and active state.
			 if(StringUtil.isValid(searchText)){
				 
				 String searchQuery = dataTableRequest.getModule().getSearchQuery(searchText);
				 query.append(WHERE).append(searchQuery);
			 }
			 
			 // The normalizing steps above always leave both values set, so ORDER BY is always
			 // added.
			 if(StringUtil.isValid(orderColumnName) && StringUtil.isValid(orderDir) ){
				 query.append(ORDER_BY).append(orderColumnName).append(" ").append(orderDir);
			 }
			 
			 // For example start 20 and length 10 give LIMIT 20, 10, rows 21 to 30; a length of 0
			 // or less omits the limit, and the count query never gets one so it counts every
			 // match.
			 if(dataTableRequest.getLength() > 0 && ( ! isCountQuery)){
				query.append(LIMIT)
					.append(dataTableRequest.getStart())
					.append(", ")
					.append(dataTableRequest.getLength());
			 }
			 
			 return query.toString();
			 
		} catch (Exception e) {
			s_logger.error("Failed to build query for server-side pagination - "+ ExceptionUtil.getDetails(e));
			return "";
		}
		
	}
	
	/**
	 * Exceptions from the DAO, including its IllegalStateException, are logged and an empty list
	 * is returned instead.
	 */
	public static List<? extends Object> selectFilteredRecords(DataTableRequest dataTableRequest){
		List<? extends Object> list = new ArrayList<>();
		try {
			
			 String query = buildPaginationQuery(dataTableRequest,Boolean.FALSE);
			 s_logger.info("select filtered records: Server Side pagination query for user "+ dataTableRequest.getUserId() +", query - " + query);
			 list = new PaginationDAO().selectFilteredRecords(query, dataTableRequest);

		} catch (Exception e) {
			s_logger.error("Failed to select filtered records for server-side pagination - " + ExceptionUtil.getDetails(e));
		}
		return list;
	}
	
	/**
	 * Unlike selectFilteredRecords, failures here propagate as IllegalStateException rather than
	 * an empty result.
	 */
	public static int getFilteredRecordCount(DataTableRequest dataTableRequest){
		try {
			 String query = buildPaginationQuery(dataTableRequest,Boolean.TRUE);
			 s_logger.info("Get filtered records count: Server Side pagination query for user "+ dataTableRequest.getUserId() +", query - " + query);
			 return new PaginationDAO().getFilteredRecordCount(query);
					 
		} catch (Exception e) {
			s_logger.error("Failed to get filtered record count - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve user filtered record count");
		} 
		
	}
	
	/**
	 * Returns null for modules other than GC_REPORT and FT_REPORT.
	 */
	public String getSearchQuery(String searchText) {
		
		String query = null;
		
		try {
			
			switch (this) {

			case GC_REPORT:
			case FT_REPORT:
				query = buildReportSearchQuery(searchText);
				break;
				
			default:
				return null;
			}
			
		} catch (Exception e) {
			s_logger.error("Failed to build search query for server-side pagination - "+ ExceptionUtil.getDetails(e));
		}
		
		return query;
	}

	/**
	 * Matches the text anywhere in the upload date or original file name; for 2020-05 the result
	 * is uploaded_date LIKE "%2020-05%" OR o_file_name LIKE "%2020-05%". A % or _ typed by the
	 * user keeps its wildcard meaning.
	 */
	public static String buildReportSearchQuery(String searchText){
		
		StringBuilder builder = new StringBuilder();
		String escapedText = escapeQuoted(searchText);
		
		builder.append("uploaded_date LIKE \"%")
				.append(escapedText)
				.append("%\" ")
			   .append("OR o_file_name LIKE \"%")
			   .append(escapedText)
			   .append("%\"");
		
		return builder.toString();
	}

	// escapes text placed inside a double-quoted SQL literal
	private static String escapeQuoted(String text){
		// Backslashes are doubled before quotes are escaped so the added backslashes are not
		// doubled again: a"b becomes a\"b and a\b becomes a\\b.
		return text == null ? null : text.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	/**
	 * PAYMENT_HISTORY maps to the bill table, though selectAllRecords and getSearchQuery return no
	 * data for it.
	 */
	public String getTableName() {

		switch (this) {

		case GC_REPORT:
			return TBL_GC_REPORT;

		case FT_REPORT:
			return TBL_FT_REPORT;	
			
		case PAYMENT_HISTORY:
			return TBL_BILL;	

		default:
			return null;
		}
	}

}
