/*
 * Builds the dashboard calendar for one month and returns it as JSON holding the calendar HTML and
 * the year. doProcess reads the year, month and date parameters, using today when all three are
 * missing or zero. It asks DashboardCalendarBuilder for incidents keyed by day, and buildCalendar
 * lays them out as table rows whose cell markup depends on the page parameter. Only when page
 * equals calendar does the JSON also carry totals and error counts from the static counting
 * helpers over the flattened incident list, plus app and host statistics arrays. The anchor,
 * tooltip and URL builders produce the list items inside each day cell.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.search.SearchStats;
import com.renvalor.ycrash.orchestrator.DashboardCalendarBuilder;
import com.renvalor.ycrash.orchestrator.DashboardRecentBuilder;
import com.renvalor.ycrash.report.DashboardCalendarHTMLBuilder;
import com.renvalor.ycrash.report.DashboardRecentHTMLBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.jsoup.nodes.Entities;

public class DashboardCalendarServlet extends HttpServlet {

	private static final Logger 				s_logger 					= LogManager.getLogger(DashboardCalendarServlet.class);
	/**
	 * Request parameter names; the day is read from the parameter named "date".
	 */
	public static final String 					YEAR 						= "year";
	public static final String 					MONTH 						= "month";
	public static final String 					DAY 						= "date";
	public static final String 					PAGE 						= "page";
	/**
	 * Value of the page parameter that selects the main calendar layout; any other value gives the
	 * compact cells with clickable incident lists.
	 */
	public static final String 					CALENDAR 					= "calendar";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			// A missing or invalid parameter counts as 0; a non-numeric value throws here, and the
			// request then ends with only a log entry.
			int year = StringUtil.isValid(request.getParameter(YEAR))? Integer.parseInt(request.getParameter(YEAR)) : 0;
			int month = StringUtil.isValid(request.getParameter(MONTH))? Integer.parseInt(request.getParameter(MONTH)) : 0;
			int day = StringUtil.isValid(request.getParameter(DAY))? Integer.parseInt(request.getParameter(DAY)) : 0;
			String page = request.getParameter(PAGE);
			
			// Today's date replaces the values only when all three are 0; if just some are given,
			// the missing ones stay 0.
			if(year == 0 && month == 0 && day == 0) {
				Date currentdate = new Date();
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(currentdate);
				year = calendar.get(Calendar.YEAR);
				// Calendar.MONTH counts from 0, so 1 is added to match the 1-based months that
				// buildCalendar and buildCalendarKey use.
				month = calendar.get(Calendar.MONTH) + 1;
				day = calendar.get(Calendar.DAY_OF_MONTH);
			}
			
			String ou = request.getParameter("ou");
			YearMonth ym = new YearMonth(year, month);
			// buildCalendar finds a day's incidents only under a key in the exact form
			// buildCalendarKey produces.
			Map<String, List<Incident>> map = DashboardCalendarBuilder.process(ou, ym);
			List<Incident> allIncidents = getAllIncidents(map);
			String calendar = buildCalendar(month, year, map, page);

			JSONObject result = new JSONObject();
			result.put("calendar", calendar);
			result.put("year", year);
			
			// The summary figures and statistics arrays are added only for the calendar page;
			// other pages receive just the calendar and the year.
			if(page.equals(CALENDAR)) {
				result.put("totalIncidents", allIncidents.size());
				result.put("errorReportsCount", getErrorReportsCount(allIncidents));
				result.put("appCount", getAppCount(allIncidents));
				result.put("deviceCount", getDeviceCount(allIncidents));
				result.put("gcErrorCount", getGCErrorCount(allIncidents));
				result.put("tdErrorCount", getTdErrorCount(allIncidents));
				result.put("heapErrorCount", getHeapErrorCount(allIncidents));
				SearchStats stats = DashboardRecentBuilder.buildSearchStatistics(allIncidents);

				// Each statistics array is added only when its map has entries, so the key is
				// absent from the JSON when there are none.
				if(!stats.getAppCountStats().isEmpty()) {
					result.put("appJSArray", DashboardRecentHTMLBuilder.buildStatsJSArray(stats.getAppCountStats(), Boolean.TRUE));
				}

				if(!stats.getHostCountStats().isEmpty()) {
					result.put("hostJSArray", DashboardRecentHTMLBuilder.buildStatsJSArray(stats.getHostCountStats(), Boolean.FALSE));
				}
			}
			
			// The JSON is written only after every step above succeeded; after an exception
			// nothing is written and only the log records it.
			response.setContentType("application/json");
			response.getWriter().write(result.toString());
		} catch (Exception e) {
			s_logger.error("Failed to build calendar: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Flattens the per-day map into one list in the map's key iteration order; on failure it logs
	 * and returns null.
	 */
	public static List<Incident> getAllIncidents(Map<String, List<Incident>> map) {
		try {
			Iterator<String> iterator = map.keySet().iterator();
			List<Incident> allIncidents = new ArrayList<Incident>();
			while(iterator.hasNext()) {
				String key = iterator.next();
				allIncidents.addAll(map.get(key));
			}
			return allIncidents;
		} catch (Exception e) {
			s_logger.error("Failed to getAllIncidents: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * Builds one list item for an incident: its absolute time, then a link to the incident URL
	 * showing the escaped name, plus host name and tags when isRightPanel is true. Names longer
	 * than 12 characters are cut to 10 plus "...", so a 15-character name shows as 13 characters.
	 * An incident whose report name is null yields an empty builder.
	 */
	protected static StringBuilder buildAnchorTag(Incident incident, String textColor, boolean isRightPanel) {
		String name = StringUtil.isValid(incident.appName()) ? incident.appName() : DashboardCalendarHTMLBuilder.computeDeviceName(incident);
		StringBuilder reportName = DashboardCalendarHTMLBuilder.computeReportName(incident);
		StringBuilder builder = new StringBuilder();
		if(reportName != null) {
			builder.append("<li class='" + textColor + "'>").append(DashboardRecentHTMLBuilder.buildAbsoluteTime(incident.getwww().ts)).append("<span>")
			.append("<a class='appNameEE' href='"+incident.getIncidentURL()+"' target=\"_blank\">")
			.append(Entities.escape(name.length() > 12 ? name.substring(0, 10) + "..." : name))
			.append("</a>");
			
			if(isRightPanel) {
				builder.append("<p class=\"hostName\">" + Entities.escape(String.valueOf(DashboardCalendarHTMLBuilder.computeDeviceName(incident))) + "</p>")
				.append("<div class=\"tags-container\" id=\"tags\">"
						+ TagServlet.buildHTMLTags((incident.getNotes() != null) ? incident.getNotes().getTags() : "", false) + "</div>");
			}
			
			builder.append("</span>").append("</li>");
		}
		return builder;
	}
	
	/**
	 * The timeline's entry of an incident: the same anchor as the right panel's.
	 */
	protected static StringBuilder buildAnchorTag(Incident incident, String textColor, boolean isRightPanel, boolean isTimeline) {
		return buildAnchorTag(incident, textColor, isRightPanel);
	}

	/**
	 * The timeline's entries of the hosts that reported to the M3 store on a day (dayDir is that day's folder).
	 */
	protected static String buildAnchorTag(List<String> hosts, String dayDir) {
		StringBuilder builder = new StringBuilder();
		// Each host name is escaped and becomes its own list item; an empty list gives an empty
		// string.
		for (String host : hosts) {
			builder.append("<li><span><p class=\"hostName\">").append(Entities.escape(host)).append("</p></span></li>");
		}
		return builder.toString();
	}

	/**
	 * Builds the compact day list. Each entry shows the time and the name, cut to 8 characters
	 * plus "..." when longer than 8, in red for app errors. Clicking an entry passes the incident
	 * URL and id to the page's setURL script. Incidents without a report name are skipped.
	 */
	protected static StringBuilder buildIncidentURLs(List<Incident> incidents, String id) {
		StringBuilder builder = new StringBuilder();
		for (Incident incident : incidents) {
			
			String name = StringUtil.isValid(incident.appName()) ? incident.appName() : DashboardCalendarHTMLBuilder.computeDeviceName(incident);
			String errorColor = isAppError(incident) ? "red" : "";
			StringBuilder reportName = DashboardCalendarHTMLBuilder.computeReportName(incident);
			if(reportName != null) {
				builder.append("<li>").append(DashboardRecentHTMLBuilder.buildAbsoluteTime(incident.getwww().ts)).append("<span>")
				.append("<p class='appNameEE " + errorColor + "' onclick=\"setURL('"+incident.getIncidentURL()+"', '"+id+"')\">")
				.append(Entities.escape(name.length() > 8 ? name.substring(0, 8) + "..." : name))
				.append("</p>")
				.append("</span>").append("</li>");
			}
		}
		
		return builder;
	}
	
	/**
	 * Joins the non-panel anchors of one day's incidents, each followed by a line break, for the
	 * calendar page's hover list; app errors get the red class.
	 */
	protected static String buildTooltipContent(List<Incident> incidents) {
		StringBuilder tooltipContent = new StringBuilder();
		for(Incident incident : incidents) {
			String errorColor = isAppError(incident) ? "red" : "";
			tooltipContent.append(buildAnchorTag(incident, errorColor, false) + "<br/>");
		}
		
		return tooltipContent.toString();
	}
	
	/**
	 * Returns false when the incident or its notes are null or when reading the flag throws;
	 * otherwise returns the notes' own app-error flag.
	 */
	protected static boolean isAppError(Incident incident) {
		try {
			if(incident == null || incident.getNotes() == null) {
				return Boolean.FALSE;
			}
			return incident.getNotes().isAppError();
		} catch (Exception e) {
			s_logger.error("Failed to compute isAppError: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Zero-pads month and day to two digits but leaves the year as given, so (5, 3, 7) gives
	 * "5-03-07".
	 */
	public static String buildCalendarKey(int year, int month, int day) {
		String monthString = month < 10 ? new StringBuilder("0").append(month).toString() : String.valueOf(month);
		String dayString = day < 10 ? new StringBuilder("0").append(day).toString() : String.valueOf(day);

		return year + "-" + monthString + "-" + dayString;
	}
	
	/**
	 * Emits the month as table rows. It writes d blank cells for the weekday of the 1st, then one
	 * cell per day, closing a row whenever i + d is a multiple of 7. Days with incidents get an
	 * event cell whose content depends on page; other days get a plain cell that calls
	 * buildTimeline.
	 */
	public static String buildCalendar(int month, int year, Map<String, List<Incident>> map, String page) {
		StringBuilder sb = new StringBuilder();
		// page goes into script strings inside attributes: escaped for the script, then for the attribute
		page = Entities.escape(StringEscapeUtils.escapeEcmaScript(page));
		// Index 0 is a placeholder so that months 1 to 12 index days directly, while months is
		// 0-based and is read with month - 1.
		int days[] = { 0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		String months[] = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

		// Only this call's local array changes, since days is rebuilt on every call.
		if (month == 2 && isLeapYear(year)) {
			days[month] = 29;
		}

		// d runs from 0 for Sunday to 6 for Saturday and equals the number of blank cells before
		// day 1.
		int d = day(month, 1, year);

		// row is the current table row, starting at 1; counter counts the days placed once row
		// reaches 5 and is reset when a sixth row starts, so when the month ends in row 5 or 6 it
		// holds that row's filled cells.
		int counter = 0, row = 1;

		sb.append("<tr>");

		for (int i = 0; i < d; i++) {
			sb.append("<td> </td>");
		}

		for (int i = 1; i <= days[month]; i++) {
			int linkSize = 0;
			String key = buildCalendarKey(year, month, i);
			List<Incident> incidents = map.get(key);
			if(incidents != null) {
				linkSize = incidents.size();
			}

			if (row >= 5) counter++;

			if (linkSize > 0) {
				// page was escaped above, yet this comparison still matches because "calendar"
				// contains no character the escaping changes.
				if(page.equals(CALENDAR)) {
					// Calendar layout: the cell opens the timeline, shows the count with the
					// singular "incident" only for exactly one, and holds a hover list from
					// buildTooltipContent.
					sb.append("<td class=\"event\" onclick=\"buildTimeline("+year+","+month+","+i+");\">").append(i + " " + months[month - 1])
					.append("<p class=\"incident-count\"> \n")
					.append("<span>" + linkSize + "</span>").append(linkSize > 1 ? " incidents" : " incident")
					.append("</p>")
					.append("<div class=\"incidents-hover\"> \n")
					.append("<ul class=\"incident-list\"> \n")
					.append(buildTooltipContent(incidents))
					.append("</ul> \n </div> \n </td> \n");
				} else {
					// Other layouts: the escaped page value is passed to showURL and also forms
					// the hover element's id, so page x and day 4 give the id
					// "x-incidents-hover4".
					sb.append("<td class=\"event\" onclick=\"showURL(event, '" + i + "', '"+page+"');\">")
					.append("<span class=\"days\">" + i + "</span>")
					.append("<div class='dots'></div>")
					.append("<div class=\"incidents-hover\" id='"+page+"-incidents-hover" + i + "'> \n")
					.append("<ul class=\"incident-list\"> \n")
					.append("<li>Incidents</li>")
					.append(buildIncidentURLs(incidents, page))
					.append("</ul> \n </div> \n </td> \n");
				}
			} else {
				sb.append("<td onclick=\"buildTimeline("+year+","+month+","+i+");\">").append(i).append("</td>");
			}

			// On the last day, blanks fill the rest of the row when counter is non-zero: a fifth
			// row holding 3 days gets 7 - 3 = 4 blank cells, while a last day that fills a
			// Saturday gives counter 7 and adds none.
			if ((i + d) % 7 == 0 || i == days[month]) {
				if (i == days[month]) {
					if (counter != 0) {
						for (int k=0; k<7-counter; k++) {
							sb.append("<td></td>");
						}
					}
					sb.append("</tr>");
				} else {
					// Moving past row 5 resets counter so that it counts only the sixth row's
					// days.
					if (++row> 5) {
						counter = 0;
					}
					sb.append("</tr> \n <tr>");
				}
			}
		}

		return sb.toString();
	}

	// Day of the week for the given date, 0 = Sunday.
	public static int day(int month, int day, int year) {
		// (14 - month) / 12 is 1 for January and February and 0 otherwise, so those two months
		// count as months 11 and 12 of the previous year and a leap day falls at the end of the
		// counted year; m is then month - 2 from March on, e.g. 1 for March and 10 for December.
		int y = year - (14 - month) / 12;
		// x adds the weekday shift of whole years: one per year plus one per leap year under the
		// 4, 100 and 400 rules.
		int x = y + y/4 - y/100 + y/400;
		int m = month + 12 * ((14 - month) / 12) - 2;
		// (31*m)/12 supplies each month's offset through integer division, and the sum taken mod 7
		// is the weekday.
		int d = (day + x + (31*m)/12) % 7;

		return d;
	}

	/**
	 * Gregorian rule: divisible by 4 but not by 100, or divisible by 400; so year 100 is not a
	 * leap year and year 400 is.
	 */
	public static boolean isLeapYear(int year) {
		if (year%4 == 0 && year%100 != 0)
			return true;

		if (year%400 == 0)
			return true;

		return false;
	}

	/**
	 * True as soon as any incident carries notes; a null or empty list gives false.
	 */
	public static boolean isNotesExists(List<Incident> incidents) {
		if(incidents == null) {
			return false;
		}

		for(Incident incident : incidents) {
			if(incident.getNotes() != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns "N/A" when the list is null or no incident has notes, so a figure appears only when
	 * some notes exist; incidents without notes are left out of the count.
	 */
	public static String getErrorReportsCount(List<Incident> incidents) {
		int errorCount = 0;
		try {
			if(!isNotesExists(incidents)) {
				return "N/A";
			}
			for(Incident incident : incidents) {
				if(incident.getNotes() == null) {
					continue;
				}
				boolean isError = incident.getNotes().isAppError();
				if(isError) {
					errorCount++;
				}
			}

			return String.valueOf(errorCount);
		} catch (Exception e) {
			s_logger.error("Failed to getErrorReportsCount: " + ExceptionUtil.getDetails(e));
		}
		return String.valueOf(errorCount);
	}

	/**
	 * Counts distinct app names; a null name counts as one value, and a null list ends in the
	 * catch with 0.
	 */
	public static int getAppCount(List<Incident> incidents) {
		try {
			Set<String> apps = new HashSet<String>();
			for (Incident incident : incidents) {
				apps.add(incident.appName());
			}

			return apps.size();
		} catch (Exception e) {
			s_logger.error("Failed to getAppCount: " + ExceptionUtil.getDetails(e));
		}
		return 0;
	}
	
	/**
	 * Works as getAppCount does, over host names.
	 */
	public static int getDeviceCount(List<Incident> incidents) {
		try {
			Set<String> devices = new HashSet<String>();
			for (Incident incident : incidents) {
				devices.add(incident.hostName());
			}

			return devices.size();
		} catch (Exception e) {
			s_logger.error("Failed to getDevicesCount: " + ExceptionUtil.getDetails(e));
		}
		return 0;
	}
	
	/**
	 * Sums GC error figures only of incidents whose notes mark an app error and carry a non-null
	 * figure; e.g. 2 and 3 on two error incidents plus 5 on a non-error one give 5.
	 */
	public static int getGCErrorCount(List<Incident> incidents) {
		int gcErrorCount = 0;
		try {
			for(Incident incident: incidents) {
				if(incident.getNotes() == null || !incident.getNotes().isAppError() ||  incident.getNotes().getGcError() == null) {
					continue;
				}
				gcErrorCount += incident.getNotes().getGcError();
			}
			
			return gcErrorCount;
		} catch (Exception e) {
			s_logger.error("Failed to getGCErrorCount: " + ExceptionUtil.getDetails(e));
		}
		// After a failure the sum reached so far is returned, not 0; the two counters below behave
		// the same way.
		return gcErrorCount;
	}
	
	/**
	 * Same filter as getGCErrorCount, summing getTdError.
	 */
	public static int getTdErrorCount(List<Incident> incidents) {
		int tdErrorCount = 0;
		try {
			for(Incident incident: incidents) {
				if(incident.getNotes() == null || !incident.getNotes().isAppError() ||  incident.getNotes().getTdError() == null) {
					continue;
				}
				tdErrorCount += incident.getNotes().getTdError();
			}
			
			return tdErrorCount;
		} catch (Exception e) {
			s_logger.error("Failed to getTdErrorCount: " + ExceptionUtil.getDetails(e));
		}
		return tdErrorCount;
	}
	
	/**
	 * Same filter as getGCErrorCount, summing getHeapError.
	 */
	public static int getHeapErrorCount(List<Incident> incidents) {
		int heapErrorCount = 0;
		try {
			for(Incident incident: incidents) {
				if(incident.getNotes() == null || !incident.getNotes().isAppError() || incident.getNotes().getHeapError() == null) {
					continue;
				}
				heapErrorCount += incident.getNotes().getHeapError();
			}
			
			return heapErrorCount;
		} catch (Exception e) {
			s_logger.error("Failed to getHeapErrorCount: " + ExceptionUtil.getDetails(e));
		}
		return heapErrorCount;
	}
}
