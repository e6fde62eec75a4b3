/*
 * Groups stored incident directories into per-day lists for a dashboard calendar. processYMD and
 * process pick the day's or month's parent directory for the given ou (falling back to StoreMan's
 * default when it is blank), collect its leaf directories and hand them to buildCrashReportURLs.
 * That method turns each directory into an Incident with metadata and notes, keys it by day and
 * sorts each day by timestamp. The search overload then filters that map in place, while
 * processAttendenceRegistry separately reads a month's attendance file for M3 hosts.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.comparator.IncidentsTimestampComparator;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.YearMonthDay;
import com.renvalor.ycrash.entity.search.Searchable;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardCalendarBuilder {

	private static final Logger s_logger = LogManager.getLogger(DashboardCalendarBuilder.class);
	
	public static final String YEAR_MONTH = "ym";
	public static final String ATTENDANCE_REGISTRY = "attendance-registry.txt";
	public static final String M3_FLAG = "&m3=true";

	/**
	 * A null parent directory means nothing is stored there, so an empty map is returned instead
	 * of scanning.
	 */
	public static Map<String, List<Incident>> processYMD(String ou, YearMonthDay ymd) {
		if (!StringUtil.isValid(ou)) {
			ou = StoreMan.defaultOU();
		}
		String parentDir = StoreMan.getParentDir(ou, ymd);
		
		s_logger.info("Parent Directory: " + parentDir);
		if (parentDir == null) {
			return new HashMap<String, List<Incident>> (1);
		}
		List<String> allDirectories = new ArrayList<String> ();
		StoreMan.getLeafDirectories(parentDir, allDirectories);

		s_logger.info("Leaf directories size: " + allDirectories.size());
		
		// Reversing before the stable sort in buildCrashReportURLs means incidents that tie under
		// IncidentsTimestampComparator end up in the reverse of the order getLeafDirectories
		// produced.
		Collections.reverse(allDirectories);
		return buildCrashReportURLs(allDirectories);
	}


	/**
	 * processYMD narrowed to the incidents whose path, app, host or tags contain the search text
	 * (case-insensitive); a blank search keeps all.
	 */
	public static Map<String, List<Incident>> processYMD(String ou, YearMonthDay ymd, String searchString) {
		Map<String, List<Incident>> result = processYMD(ou, ymd);
		if (!StringUtil.isValid(searchString)) {
			return result;
		}
		// Filtering runs on each day's list in place; a day whose incidents all fail the match
		// keeps its key with an empty list.
		for (List<Incident> incidents : result.values()) {
			incidents.removeIf(incident -> {
				Searchable searchable = new Searchable(incident.getStoragePath());
				searchable.setMetaData(incident.getMetaData());
				searchable.setNotes(incident.getNotes());
				// The search text is trimmed before matching, so surrounding spaces do not change
				// the result.
				return !searchable.contains(searchString.trim());
			});
		}
		return result;
	}

	/**
	 * Hosts (ids) that reported attendance in M3 mode on the day (key yyyy-MM-dd), read from the
	 * month's registry: lines "id=ts[&m3=true]" as AttendanceRegistryUtil writes them.
	 */
	public static List<String> processAttendenceRegistry(String ou, YearMonth ym, String dayKey) {
		List<String> hosts = new ArrayList<String>();
		if (!StringUtil.isValid(ou)) {
			ou = StoreMan.defaultOU();
		}
		String monthDir = StoreMan.getParentDir(ou, ym, true);
		if (monthDir == null) {
			return hosts;
		}
		List<String> lines = StoreMan.read(StoreMan.buildFilePath(monthDir, ATTENDANCE_REGISTRY));
		if (lines == null) {
			return hosts;
		}
		for (String line : lines) {
			// Splitting on the first '=' only keeps the rest of the line whole, so the '=' inside
			// the trailing &m3=true flag stays in tokens[1].
			String[] tokens = line.split("=", 2);
			// A line counts when its timestamp begins with dayKey and ends with the M3 flag; lines
			// without '=' or without the flag are skipped, and a host listed several times is
			// added once, in order of first appearance.
			if (tokens.length == 2 && tokens[1].startsWith(dayKey) && tokens[1].endsWith(M3_FLAG) && !hosts.contains(tokens[0])) {
				hosts.add(tokens[0]);
			}
		}
		return hosts;
	}

	/**
	 * Unlike processYMD, this covers the whole month and keeps the leaf directories in the order
	 * returned before sorting.
	 */
	public static Map<String, List<Incident>> process(String ou, YearMonth ym) {
		if (!StringUtil.isValid(ou)) {
			ou = StoreMan.defaultOU();
		}
		// Fall back to the current month when none is given
		if (ym == null) {
			ym = YearMonth.buildCurrentYearMonth();
		}
		String parentDir = StoreMan.getParentDir(ou, ym);
		
		s_logger.info("Parent Directory: " + parentDir);
		if (parentDir == null) {
			return new HashMap<String, List<Incident>> (1);
		}
		List<String> allDirectories = new ArrayList<String> ();
		StoreMan.getLeafDirectories(parentDir, allDirectories);
		
		s_logger.info("Leaf directories size: " + allDirectories.size());
		return buildCrashReportURLs(allDirectories);
	}


	/**
	 * Each directory is handled on its own: if turning it into an Incident or reading its data
	 * throws, the error is logged and that directory skipped, so one bad directory does not drop
	 * the rest.
	 */
	public static Map<String, List<Incident>> buildCrashReportURLs(List<String> dirPaths) {
		Map<String, List<Incident>> result = new HashMap<String, List<Incident>> ();
		
		try {
			for (String dirPath : dirPaths) {
				try {
					Incident incident = StoreMan.transformToIncident(dirPath);
					// The day key is the incident's yy, mm and dd fields joined with hyphens, so
					// all incidents of one day share a list; the HashMap gives the days no defined
					// order.
					String yyyymmdd = incident.getwww().yy + "-" + incident.getwww().mm + "-" + incident.getwww().dd;
					List<Incident> incidents = result.get(yyyymmdd);
					if (incidents == null) {
						incidents = new ArrayList<Incident> ();
						result.put(yyyymmdd, incidents);
					}
					// The list is registered in the map before metadata and notes are read, so a
					// failure here can leave a day key mapped to a list without this incident.
					incident.setMetaData(StoreMan.readMetaData(dirPath));
					incident.setNotes(StoreMan.readNotes(dirPath));
					incidents.add(incident);
				}
				catch (Exception e) {
					s_logger.error("Failed to build CrashReport URL: " + dirPath + ", exception: " + ExceptionUtil.getDetails(e));
				}
			}

			if (result.size() > 0) {
				for (String key : result.keySet()) {
					List<Incident> incidents = result.get(key);
					// Each day's list is sorted only after all directories are grouped.
					Collections.sort(incidents, new IncidentsTimestampComparator());
				}
			}
		}
		catch (Exception e) {
			s_logger.error("Failed to build crash report URLs: " + ExceptionUtil.getDetails(e));
		}

		return result;
	}
}
