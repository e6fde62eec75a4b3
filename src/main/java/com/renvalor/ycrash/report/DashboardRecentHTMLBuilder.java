/*
 * Turns incident records into HTML panels for the recent-incidents dashboard and turns count maps
 * into flat comma-separated strings for charts. buildRecentIncidentPanels loops over the incidents
 * and calls buildIncident for each one. buildIncident uses getErrorCount for the gauge value,
 * getMonthName and buildAbsoluteTime for the date line, and escapeHtml for the host and app names.
 * buildStatsJSArray relies on sortByDesc to find the five largest counts. buildIncident and
 * buildAbsoluteTime log their failures and return empty output, so a bad record yields a missing
 * panel or a blank time rather than an error.
 */
package com.renvalor.ycrash.report;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.ui.TagServlet;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardRecentHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(DashboardRecentHTMLBuilder.class);

	/***
	 * Returns HTML markup to display error status animation.
	 * 
	 * @return String of HTML
	 */
	public static String buildErrorIndicator() {
		// The first circle has a negative delay, so it starts already partway into its animation
		// cycle while the second starts from the beginning.
		String indicator = "\t<div class=\"errorCircle\">\n"
				+ " \t\t<div class=\"circle\" style=\"animation-delay: -1s\"></div>\n"
				+ "\t\t<div class=\"circle\" style=\"animation-delay: 0s\"></div>\n" + "\t</div>\n";
		return indicator;
	}

	/**
	 * Return error count of the report from gcError, tdError, heapError.
	 * 
	 * @param incident
	 * @return
	 */
	public static int getErrorCount(Incident incident) {
		// Callers must pass an incident with non-null notes, which buildIncident checks first.
		// Counts are summed only when the notes flag an app error, and null counts are skipped: gc
		// 2, td null and heap 1 give 3, while any counts give 0 when isAppError is false.
		int errorCount = 0;
		if (incident.getNotes().isAppError()) {

			if (incident.getNotes().getGcError() != null)
				errorCount += incident.getNotes().getGcError();
			if (incident.getNotes().getTdError() != null)
				errorCount += incident.getNotes().getTdError();
			if (incident.getNotes().getHeapError() != null)
				errorCount += incident.getNotes().getHeapError();
		}
		return errorCount;
	}

	/**
	 * Build each individual report panel with data.
	 * 
	 * @param incident
	 * @return
	 */
	public static StringBuilder buildIncident(Incident incident) {
		try {
			String indicator = ""; // CSS class marking a report that has errors
			int errorCount = 0; // Error count shown in the status-gauge canvas
			// Without notes the panel gets no alert class and a zero gauge, and getErrorCount is
			// not called because it reads the notes directly.
			if (incident.getNotes() != null) {
				indicator = incident.getNotes().isAppError() ? "has-alert" : "";
				errorCount = getErrorCount(incident);
			}
			// Host and app names pass through escapeHtml before entering the markup. The date line
			// reads summary fields directly, so month "3" becomes "Mar" and timestamp "14-05"
			// becomes "02:05pm".
			StringBuilder report = new StringBuilder()
					.append("<div class=\"box box-27-d box-50-t box-100-m box-report " + indicator + "\">\n")
					.append("\t<div class=\"top\">\n").append("\t\t<div class=\"text\">\n")
					.append("\t\t\t<h3 class=\"server\">" + escapeHtml(incident.hostName()) + "</h3>\n")
					.append("\t\t\t<h3 class=\"id\">" + escapeHtml(incident.appName()) + "</h3>\n").append("\t\t</div>\n")
					// status gauge container
					.append("\t\t<div class=\"status-gauge-container\">\n")
					.append("\t\t\t<div class=\"status-gauge\">\n")
					.append(" \t\t\t\t<canvas height=\"60\" data-graph-name=\"Errors\" data-graph-value='"
							+ errorCount + "' data-graph-min=\"0\" data-graph-max=\"100\"></canvas>\n")
					.append("\t\t\t\t<div class=\"g-overlay\"></div>\n")
					.append("            \t<div class=\"t-overlay\"></div>\n").append("\t\t\t</div>\n")
					.append("\t\t</div>\n").append("\t</div>\n")
					// text info and time container
					.append("\t<div class=\"info\">\n")
					.append(" \t\t<p class=\"time\">" + incident.summary.day + " "
							+ getMonthName(incident.summary.month) + " " + incident.summary.year + ", "
							+ buildAbsoluteTime(incident.summary.timestamp) + "</p>\n")
					// tags container in the report panel
					.append("\t\t<div class=\"tags-container\">\n")
					.append(TagServlet.buildHTMLTags(
							((incident.getNotes() != null) ? incident.getNotes().getTags() : ""), false))
					.append(" \t\t</div>\n").append("\t</div>\n")
					// See Report button container
					.append("\t<div class=\"btn-container\">")
					.append("\t\t<a class=\"btn\" href='" + incident.getIncidentURL() + "' target='_blank'>See Report</a>")
					.append("\t</div>\n").append("</div>\n");
			return report;
		} catch (Exception e) {
			// Any exception, such as a month outside 0 to 12 or a null summary, is logged here and
			// an empty builder is returned, so the incident simply gets no panel.
			s_logger.error("Failed to build Recent Incident: " + ExceptionUtil.getDetails(e));
		}
		return new StringBuilder();
	}

	/**
	 * Replaces the five HTML-special characters with entities so a value can sit in element text
	 * or in a quoted attribute, e.g. a<b becomes a&lt;b. A null value becomes the text null
	 * through String.valueOf.
	 */
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Build incidentPanels with corresponding incidents.
	 * 
	 * @param incidents
	 * @return
	 */
	public static String buildRecentIncidentPanels(List<Incident> incidents) {
		StringBuilder sb = new StringBuilder();
		// An empty list gets a placeholder message, and the loop below then adds nothing.
		if (incidents.isEmpty()) {
			sb.append("<div class=\"noIncidents\">")
					.append("\t<img src=\"assets/yc-images/searchMagnifier.svg\" alt=\"searchMagnifier\">")
					.append("<p class=\"content\">No Incidents Found!</p>").append("</div>");
		}
		try {
			for (int i = 0; i < incidents.size(); i++) {
				// buildIncident catches its own errors, so a failing incident adds an empty string
				// and the remaining panels still render.
				sb.append(buildIncident(incidents.get(i)));
			}
		} catch (Exception e) {
			s_logger.error("Failed to build incidents: " + ExceptionUtil.getDetails(e));
		}
		return sb.toString();
	}

	/**
	 * 
	 * @param TimeStamp
	 * @return return Absolute Time
	 */
	public static String buildAbsoluteTime(String TimeStamp) {
		try {
			StringBuilder absoluteTime = new StringBuilder();
			// Expects at least an hour part and a minute part separated by "-", with the hour in
			// 24-hour form.
			String[] time = TimeStamp.split("-");
			int hours = Integer.valueOf(time[0]);
			String ampm = hours < 12 ? "am" : "pm";
			// Converts to 12-hour form: hour 0 becomes 12 am, 12 stays 12 pm, and 13 to 23 drop by
			// 12. So "00-30" gives 12:30am and "14-05" gives 02:05pm.
			hours = hours == 0 ? 12 : (hours <= 12 ? hours : hours - 12);
			String hoursString = hours < 10 ? ("0" + hours) : String.valueOf(hours);
			// Minutes are copied exactly as given, without padding or checks.
			absoluteTime.append(hoursString).append(":").append(time[1]).append("").append(ampm);
			return absoluteTime.toString();
		} catch (Exception e) {
			// A timestamp with too few parts or a non-numeric hour ends up here, and the time is
			// left blank.
			s_logger.error("Failed to buildAbsoluteTime: " + ExceptionUtil.getDetails(e));
			return "";
		}

	}

	/**
	 * 
	 * @param month
	 * @return month name
	 */
	public static String getMonthName(String month) {
		// Index 0 is a placeholder so that month numbers 1 to 12 index directly. "03" also parses
		// to 3, 0 yields an empty name, and other values throw.
		String months[] = { "", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
		return months[Integer.valueOf(month)];
	}

	/**
	 * 
	 * @param countStats
	 * @param isStat
	 * @return JS array of stat element
	 */
	public static String buildStatsJSArray(Map<String, Integer> countStats, Boolean isStat) {
		StringBuilder sb = new StringBuilder();

		int count          = 0;
		int otherstatCount = 0;

		// With isStat set, the entries are sorted largest first, the top five are listed as
		// key,value pairs, and the rest are merged into one Others pair. Counts 9,8,7,6,5,3,2 give
		// five pairs and then Others,5.
		if (isStat) {
			countStats = sortByDesc(countStats);
			for (Map.Entry<String, Integer> stats : countStats.entrySet()) {
				count += 1;
				if (count > 5) {
					otherstatCount = otherstatCount + stats.getValue();
				} else {
					// Each pair ends with a comma, so the result ends with a comma unless an
					// Others pair is appended.
					sb.append(stats.getKey() + "," + stats.getValue() + ",");
				}
			}
			if (otherstatCount > 0) {
				sb.append("Others," + otherstatCount);
			}
		} else {
			// Otherwise every entry is listed in the map's own iteration order, with no limit.
			for (Map.Entry<String, Integer> stats : countStats.entrySet()) {
				sb.append(stats.getKey() + "," + stats.getValue() + ",");
			}
		}
		return sb.toString();
	}

	/**
	 * Sorting a Map By Value in Descending Order
	 *
	 * @param countStats
	 * @return LinkedHashMap<String, Integer>
	 */
	public static LinkedHashMap<String, Integer> sortByDesc(Map<String, Integer> countStats) {
		// LinkedHashMap keeps insertion order and forEachOrdered inserts in sorted order, so
		// iterating the result yields values from largest to smallest.
		LinkedHashMap<String, Integer> reverseSortedMap = new LinkedHashMap<>();
		countStats.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()))
				.forEachOrdered(x -> reverseSortedMap.put(x.getKey(), x.getValue()));
		return reverseSortedMap;
	}
}
