/*
 * Builds the dashboard's recent-incidents view by gathering stored incident directories within a
 * date window, matching them against search words, turning matches into sorted Incident objects
 * and counting them per app, host and month. The four-argument process runs filterByDate,
 * computeSearchableContent, search, transformToIncidents, a sort and buildSearchStatistics in that
 * order, each step feeding the next. Metadata and notes are read from storage once, into
 * Searchable objects, and then copied onto the incidents.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.fastthread.search.MatchCriteria;
import com.renvalor.fastthread.search.NLPEngine;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.IncidentStatsType;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.search.IncidentsSearchResult;
import com.renvalor.ycrash.entity.search.SearchStats;
import com.renvalor.ycrash.entity.search.Searchable;
import com.renvalor.ycrash.storage.StoreMan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardRecentBuilder {

	private static final Logger s_logger = LogManager.getLogger(DashboardRecentBuilder.class);
	
	public static final String FORMAT = "yyyy-MM-dd";
	
	/**
	 * Uses the default ou, the default date window and no search filter.
	 */
	public static IncidentsSearchResult process() {
		return process(null,null,null,null);
	}
	
	public static List<Incident> process(String ou) {
		IncidentsSearchResult searchResult = process(ou,null,null,null);
		return searchResult.getIncidents();
	}
	
	/**
	 * Any exception in the pipeline is logged, and the result object is returned with whatever had
	 * been set on it before the failure.
	 */
	public static IncidentsSearchResult process(String ou, String searchString, String startDateString, String endDateString) {

		IncidentsSearchResult searchResult = new IncidentsSearchResult();
		
		try {
			// Pick all Dates in between
			List<String> allStoragePaths = filterByDate(ou, startDateString, endDateString);

			// Apply Search
			List<Searchable> searchableContent = computeSearchableContent(allStoragePaths);
			List<Searchable> searchMatches = search(searchableContent, searchString);

			List<Incident> incidents = transformToIncidents(searchMatches);

			Collections.sort(incidents);
			searchResult.setIncidents(incidents);

			SearchStats stats = buildSearchStatistics(incidents);
			searchResult.setStats(stats);
		}
		catch (Exception e) {
			s_logger.error("Failed to build search incidents result: " + ExceptionUtil.getDetails(e));
		}
		
		return searchResult;
	}
	
	private static List<Searchable> computeSearchableContent(List<String> allStoragePaths) {
		
		List<Searchable> searchableContent = new ArrayList<Searchable> (allStoragePaths.size());
		for (String storagePath : allStoragePaths) {
			try {
				// The Searchable is added before its metadata and notes are read, so if reading
				// fails the path is still searched and listed, only without those details.
				Searchable searchable = new Searchable(storagePath);
				searchableContent.add(searchable);
				
				MetaData metaData = StoreMan.readMetaData(storagePath);
				Notes notes = StoreMan.readNotes(storagePath);
				searchable.setNotes(notes);
				searchable.setMetaData(metaData);				
			}
			catch (Exception e) {
				s_logger.error("Failed to build searchable content: " + ExceptionUtil.getDetails(e));
			}
		}		
		
		return searchableContent;
	}

		
	/**
	 * Since buildStats catches its own errors, a failure in one of the three counts leaves that
	 * map partial but does not stop the others.
	 */
	public static SearchStats buildSearchStatistics(List<Incident> incidents) {
		SearchStats stats = new SearchStats();
		try {
			stats.setAppCountStats(buildStats(incidents, IncidentStatsType.APP));
			stats.setHostCountStats(buildStats(incidents, IncidentStatsType.HOST));
			stats.setMonthCountStats(buildStats(incidents, IncidentStatsType.MONTH));
		}
		catch (Exception e) {
			s_logger.error("Failed to build search statistics: " + ExceptionUtil.getDetails(e));
		}
		
		return stats;
	}
	
	/**
	 * Counts incidents per value of the chosen field in a TreeMap, so keys come out sorted; for
	 * example apps A, B, A give {A=2, B=1}. A null key makes TreeMap throw, which is logged and
	 * leaves the counts gathered so far.
	 */
	public static Map<String, Integer> buildStats (List<Incident> incidents, IncidentStatsType statType) {
		Map<String, Integer> stats = new TreeMap<String, Integer> ();
		
		try {
			Iterator<Incident> itr = incidents.iterator();
			while (itr.hasNext()) {
				Incident incident = itr.next();
				String key = incident.getData(statType);
				Integer count = stats.get(key);
				if (count == null) {
					count = 0;
				}
				stats.put(key, ++count);
			}
		}
		catch (Exception e) {
			s_logger.error("Failed to build search statistics: " + ExceptionUtil.getDetails(e));
		}
		return stats;
	}
	
	private static List<Searchable> search(List<Searchable> searchableContents, String searchString) {
		 
		// Null or empty input and a blank search string both return the input list unchanged, so
		// with no search every path is kept.
		if (searchableContents == null || searchableContents.size() == 0) {
			return searchableContents;
		}
		
		if (!StringUtil.isValid(searchString)) {
			return searchableContents;
		}
		
		List<Searchable> result = new ArrayList<Searchable> (searchableContents.size());
		
		// A Searchable matches when it contains any one of the words NLPEngine returns, not all of
		// them; the break adds it once on its first hit.
		List<String> words = NLPEngine.process(searchString, MatchCriteria.NONE);

		for (Searchable searchable : searchableContents) {
			// Skips an entry already in the result, as judged by Searchable's equals.
			if (result.contains(searchable)) {
				continue;
			}
			for (String word : words) {
				if (searchable != null && searchable.contains(word)) {
					result.add(searchable);
					break;
				}
			}	
		}
		
		return result;
	}
	
	private static List<String> filterByDate(String ou, String startDateString, String endDateString) {

		// The end date is fixed first because the default start is derived from it.
		Calendar endDate = computeEndDate(endDateString);
		
		Calendar startDate = computeStartDate(startDateString, endDate);
	
		YearMonth startYearMonth = YearMonth.buildYearMonth(startDate);
		YearMonth endYearMonth = YearMonth.buildYearMonth(endDate);

		List<YearMonth> searchMonths = YearMonth.getYearMonths(startDate, endDate);
		
		if (!StringUtil.isValid(ou)) {
			ou = StoreMan.defaultOU();
		}
		
		List<String> allMonthsPaths = new ArrayList<String> ();
		for (YearMonth yearMonth : searchMonths) {
			String parentDir = StoreMan.getParentDir(ou, yearMonth);
			
			if (parentDir == null) {
				continue;
			}
			List<String> dirPaths = new ArrayList<String> ();
			// The start month is passed the start date, the end month the end date, a window
			// within one month both, and months in between are listed whole; months with no parent
			// directory are skipped.
			if (startYearMonth.equals(yearMonth) && endYearMonth.equals(yearMonth)) {
				StoreMan.getLeafDirectoriesSameMonth(parentDir, dirPaths, startDate, endDate);
			}
			else if (startYearMonth.equals(yearMonth)) {
				StoreMan.getLeafDirectoriesAfterDate(parentDir, dirPaths, startDate);
			}
			else if (endYearMonth.equals(yearMonth)) {
				StoreMan.getLeafDirectoriesBeforeDate(parentDir, dirPaths, endDate);
			}
			else {
				StoreMan.getLeafDirectories(parentDir, dirPaths);
			}
			allMonthsPaths.addAll(dirPaths);
		}

		return allMonthsPaths;
	}
	
	/**
	 * An absent or unparseable end date means the current moment.
	 */
	private static Calendar computeEndDate (String endDateString) {
		Calendar endDate = parseDateString(endDateString);
		if (endDate == null) {
			endDate = Calendar.getInstance();
		}
		return endDate;
	}

	private static Calendar computeStartDate(String startDateString, Calendar endDate) {
		
		Calendar startDate = parseDateString(startDateString);
		if (startDate == null) {
			// Without a start, the window begins five months before the end on the same day of
			// month, so an end in August gives a start in March; the clone leaves endDate itself
			// untouched.
			startDate = (Calendar) endDate.clone();
			
			startDate.add(Calendar.MONTH, -5);
			// getTime forces the Calendar to recompute its fields after the add.
			startDate.getTime();
		}
		return startDate;
	}
	
	/**
	 * Null or text not matching yyyy-MM-dd is logged and yields null, which the date helpers treat
	 * as not given; a parsed date lands at midnight, and a new formatter per call means none is
	 * shared between threads.
	 */
	public static Calendar parseDateString(String dateString) {
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
			Calendar cal = Calendar.getInstance();
			cal.setTime(formatter.parse(dateString));
			return cal;
		}
		catch (Exception e) {
			s_logger.error("Failed to parse Date string: " + dateString + ", because: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	private static List<Incident> transformToIncidents(List<Searchable> searchResults) {

		List<Incident> incidents = new ArrayList<Incident> ();
		for (Searchable searchResult : searchResults) {
			// Reuses the metadata and notes already read into each Searchable rather than reading
			// storage again.
			Incident incident = StoreMan.transformToIncident(searchResult.getStoragePath());
			incident.setMetaData(searchResult.getMetaData());
			incident.setNotes(searchResult.getNotes());
			incidents.add(incident);
		}
		return incidents;
	}
}
