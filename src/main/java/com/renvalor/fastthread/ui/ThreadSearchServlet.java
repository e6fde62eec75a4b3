/*
 * Answers a search over the thread dump analysis held in the session and returns the matches as
 * one JSON object of HTML panels and statistics. doPost reads the search text, selected dumps,
 * selected states, match mode and field list, stores the first three in the session and builds a
 * SearchFilter. It then runs SearchEngine against the comparative multi-dump result if present, or
 * else the single-dump result. The JSON is written from a finally block, so a failed search still
 * gets a response, built from a freshly constructed SearchResult.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SearchFilter;
import com.renvalor.fastthread.entity.SearchResult;
import com.renvalor.fastthread.reporter.SearchHTMLReporter;
import com.renvalor.fastthread.search.FieldCriteria;
import com.renvalor.fastthread.search.FilterBuilder;
import com.renvalor.fastthread.search.MatchCriteria;
import com.renvalor.fastthread.search.SearchEngine;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Servlet implementation class ThreadSearchServlet
 */
public class ThreadSearchServlet extends HttpServlet {
	
	private static final Logger s_logger = LogManager.getLogger(ThreadSearchServlet.class);

	public static final String SEARCH_RESULT = "search-result";
	public static final String MULTI_SEARCH_RESULT_PAGE = "/ft-search-multi.jsp";
	public static final String SINGLE_SEARCH_RESULT_PAGE = "/ft-search1.jsp";
	
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		HttpSession session = request.getSession(Boolean.TRUE);
		
		String searchString  = request.getParameter("search");
		String threadDumpValues  = request.getParameter("threadDumpSelectedValues");
		String threadStateValues  = request.getParameter("threadStateSelectedValues");
		
		// A missing "match" defaults to NONE. MatchCriteria.valueOf needs an exact constant name,
		// and an unknown name throws IllegalArgumentException inside the try, which is logged.
		String matchCriteria = request.getParameter("match") == null ? "NONE" : request.getParameter("match");
		String fieldCriteria = request.getParameter("fields") ;
		
		// Number of panels the caller asks to be rendered. A non-numeric value throws
		// NumberFormatException here, outside the try, before any search runs.
		int totalRecords = request.getParameter("totalShowMoreClick") != null && !request.getParameter("totalShowMoreClick").isEmpty()
				? Integer.parseInt(request.getParameter("totalShowMoreClick")) : 0;
		
		// These are stored as received. A missing parameter removes the attribute, because
		// setAttribute with null acts as removeAttribute.
		session.setAttribute("search", searchString);
		session.setAttribute("threadStateSelectedValues", threadStateValues);
		session.setAttribute("threadDumpSelectedValues", threadDumpValues);
		
		FilterBuilder builder = new FilterBuilder(threadStateValues, threadDumpValues); 
		SearchFilter filter = builder.buildFilter();
		
		SearchResult searchResult = new SearchResult();
		
		MultiDumpAnalysisResult mResult = null;
		AnalysisResult aResult = null;
		boolean isMulti = false;
		try{
			// A comparative multi-dump result takes precedence over the single-dump result
			// "fastThreadAnalysisResult1".
			mResult = (MultiDumpAnalysisResult) session.getAttribute(FastThreadUploadServlet.COMPARATIVE_ANALYSIS_RESULT);
			if(mResult!=null) {
				isMulti = true;
				searchResult = SearchEngine.search(mResult, filter, searchString, MatchCriteria.valueOf(matchCriteria), getFieldList(fieldCriteria));
			}else {
				aResult = (AnalysisResult) session.getAttribute("fastThreadAnalysisResult1");
				searchResult = SearchEngine.search(aResult, filter, searchString, MatchCriteria.valueOf(matchCriteria), getFieldList(fieldCriteria));
			}
		}catch (Exception e) {
			s_logger.error("Failed to do search: " + ExceptionUtil.getDetails(e));
		}finally{
			// The result is saved under SEARCH_RESULT even when the search threw, replacing any
			// earlier result.
			session.setAttribute(SEARCH_RESULT, searchResult);
			List<String> threadPanels =  SearchHTMLReporter.getAllThreadPanels(searchResult, isMulti);
			
			// The requested count is capped at the panels available: asking for 50 with 12 panels
			// renders 12.
			if(threadPanels.size() < totalRecords){
				totalRecords = threadPanels.size();
			}
			JSONObject result = new JSONObject();
			result.put("count", searchResult.getResultCount());
			result.put("panels", SearchHTMLReporter.buildThreadPanel(threadPanels, totalRecords));
			result.put("headerPanels", SearchHTMLReporter.getAllThreadHeaderPanels(searchResult, isMulti));
			result.put("threadStats", SearchHTMLReporter.threadStatesJSON(searchResult.getStateStats()));
			result.put("dumpID", SearchHTMLReporter.dumpStatsJSON(searchResult.getDumpStats()));
			result.put("stackLines", SearchHTMLReporter.stackSizeStatsJSON(searchResult.getStackSizeStats()));
			result.put("threadStatesInWidget", SearchHTMLReporter.buildThreadStatesHTML(searchResult));
			// Stack-length HTML is built only for a single-dump search. Multi-dump responses carry
			// the string "null" instead.
			if(mResult == null){
				result.put("stackLengthInWidget", SearchHTMLReporter.buildStackLengthHTML(searchResult));
			}else{
				result.put("stackLengthInWidget", "null");
			}
			// With neither analysis result in the session, the client is told the session expired.
			if (mResult == null && aResult == null) {
				result.put("isSessionExpired", "true");
			}else{
				result.put("isSessionExpired", "false");
			}
			response.setContentType("application/json");
			response.getWriter().write(result.toString());
		}
	}
	
	/**
	 * Converts a comma-separated list into FieldCriteria constants. For null or empty input it
	 * returns null rather than an empty list.
	 */
	public static List<FieldCriteria> getFieldList(String fieldCriteria){
		if(fieldCriteria == null || fieldCriteria.isEmpty()){
			return null;
		}
		// Items are not trimmed, so "A, B" passes " B" to valueOf, which throws
		// IllegalArgumentException; that exception is caught and logged in doPost.
		String fieldsArray[] = fieldCriteria.split(",");
		List<FieldCriteria> fields = new ArrayList<>(fieldsArray.length);
		for(String field: fieldsArray){
			fields.add(FieldCriteria.valueOf(field));
		}
		return fields;
	}

}
