/*
 * Handles a search request over the process table from a top-command analysis and returns the
 * matching rows as JSON. doProcess runs the analysis for the request and keys its table rows by
 * process id. It filters them through search, which asks contains about each row, then swaps in a
 * new top result holding only the matches. That result is rendered as HTML rows sorted by CPU
 * descending, and the response carries those rows plus the matching ids. When anything throws, the
 * error is only logged and no JSON body is written.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.common.entity.OSType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.report.ProcessHTMLBuilder;
import com.renvalor.ycrash.report.TopTableSorter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class TopDataSearchServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(TopDataSearchServlet.class);
    /**
     * Name of the request parameter that carries the text to search for.
     */
    public static final String SEARCH_STRING = "searchText";
    
	@Override
	public void doGet(HttpServletRequest aReq, HttpServletResponse aResp) throws IOException, ServletException {
		doProcess(aReq, aResp);
	}

	@Override
	public void doPost(HttpServletRequest aReq, HttpServletResponse aResp) throws IOException, ServletException {
		doProcess(aReq, aResp);
	}
	
	
	public static void doProcess(HttpServletRequest aReq, HttpServletResponse aResp) throws IOException {
		JSONObject result = new JSONObject();
		PrintWriter out = aResp.getWriter();
		aResp.setContentType("application/json");

		try {
			String searchString = aReq.getParameter(SEARCH_STRING);
			
			YCrashResult ycResult = ReportBuilder.doTopAnalysis(aReq, Workflow.RCA);
			OSType osType = ycResult.getTopResult().getTopDataType();
			Map<Long, TaskTableRow> searchResults =search(ycResult.getTopResult().getTable().stream()
					.collect(Collectors.toMap(TaskTableRow::getProcessId, row -> row, (first, second) -> second)), searchString);
			// Only the filtered table and the OS type are copied into the fresh result before it
			// replaces the original on ycResult.
			TopAnalysisResult topResult = new TopAnalysisResult();
			topResult.setTable(new ArrayList<TaskTableRow>(searchResults.values()));
			topResult.setTopDataType(osType);
			ycResult.setTopResult(topResult);
			
			String topTable = ProcessHTMLBuilder.buildTOPTableRows(ycResult, TopTableSorter.Order.CPU_DESCENDING);
			result.put("status", Boolean.TRUE);
			result.put("results", topTable);
			// The ids of the matches let the client know which processes the returned rows cover.
			result.put("pids", searchResults.keySet());
			
			aResp.setContentType("application/json");
			out.write(result.toString());
			
		} catch (Exception e) {
			s_logger.error("Failed to search top data: "+ ExceptionUtil.getDetails(e));
		}
	}

	public static Map<Long, TaskTableRow> search(Map<Long, TaskTableRow> aTopData, String aSearchString) {
		try {
			// When StringUtil.isValid rejects the search text, the input map itself is returned,
			// so every row is shown.
			if(! StringUtil.isValid(aSearchString)) {
				return aTopData;
			}
			Map<Long, TaskTableRow> result = new HashMap<Long, TaskTableRow>(aTopData.size());

			// o(n*n) complexity
			for(TaskTableRow row : aTopData.values()) {
				if(result.containsValue(row)) {
					continue;
				}
				if(contains(row, aSearchString)) {
					result.put(row.getProcessId(), row);	
				}
			}
			
			return result;
		} catch (Exception e) {
			s_logger.error("Failed to search "+aSearchString+" : "+ ExceptionUtil.getDetails(e));
			// A null return makes doProcess throw at its values() call and land in its own catch.
			return null;
		}

	}
	
	public static Boolean contains(TaskTableRow aRow, String aSearchString) {
		try {
			
			// Only the search text and the command are lowercased. Duration, user and status text
			// are compared as they are, so a search for Root becomes root and matches user root
			// but not ROOT.
			aSearchString = aSearchString.toLowerCase();
			
			if(aRow.getCommand().toLowerCase().contains(aSearchString)){
				return Boolean.TRUE;
			}
			if (aRow.getDuration() != null && aRow.getDuration().contains(aSearchString)){
				return Boolean.TRUE;
			}
			
			if (aRow.getUser() != null && aRow.getUser().contains(aSearchString)) {
				return Boolean.TRUE;
			}
			
			if (aRow.getProcessStatus() != null && aRow.getProcessStatus().text().contains(aSearchString)) {
				return Boolean.TRUE;
			}
			
			if(String.valueOf(aRow.getCpu()).contains(aSearchString)) {
				return Boolean.TRUE;
			}
			
			if(String.valueOf(aRow.getMemory()).contains(aSearchString)) {
				return Boolean.TRUE;
			}
			
			// Numbers match as substrings of their text form, so a search for 12 matches pid 4123.
			if(String.valueOf(aRow.getProcessId()).contains(aSearchString)) {
				return Boolean.TRUE;
			}
			
		} catch (Exception e) {
			s_logger.error("Failed to find the top data for search string " +aSearchString+ " : "+ ExceptionUtil.getDetails(e));
		}

		// Reached when no field matches or when any check throws.
		return false;	
	}
}
