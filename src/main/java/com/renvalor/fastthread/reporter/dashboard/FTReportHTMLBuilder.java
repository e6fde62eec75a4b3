/*
 * Builds the HTML rows and chart data for one user's thread-dump upload history dashboard, and
 * provides static helpers that count problems in an analysis result. The constructor runs
 * process(), which loads the user's reports of one type through FTReportDAO and renders one table
 * row per report. The same pass fills per-date and per-origin counters, and getters and chart
 * methods read these afterwards, so they only make sense once construction has finished. Static
 * cell helpers log any exception and return a fallback such as "n/a" instead of throwing. The
 * get...ProblemCount helpers read only their AnalysisResult argument and no instance state.
 */
package com.renvalor.fastthread.reporter.dashboard;

import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.reporter.dashboard.GCReportHTMLBuilder;
import com.renvalor.entity.User;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FTReport;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.StackSize;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.fastthread.ui.MyThreadURLGeneratorServlet;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All work happens in the constructor, so an instance is a finished snapshot of the dashboard for
 * one user and report type.
 */
@SuppressWarnings(value = {"rawtypes", "unchecked"  })
public class FTReportHTMLBuilder {

	private static final Logger s_logger = LogManager.getLogger(FTReportHTMLBuilder.class);
	private User user;
	private ReportType reportType;
	private HttpServletRequest request;

	// Size of the active report list, null entries included; the divisor for origin percentages.
	private int totalReportCount;
	// Set only when the first, wider report query returns nothing. An empty active list leaves it
	// false with an empty table.
	private boolean isFTReportsEmpty = Boolean.FALSE;

	// Assigned nowhere in this class, so it keeps its default unless reflection or a subclass
	// changes it.
	private int ftUploadCountChartistMax;
	private int problemCount;

	private int maxThreadGroup;
	private int maxThreadCount;
	// Stays empty unless process() reaches the end of its loop.
	private String reportTable = new String();

	// Origin GRAPH
	private List<Pair<String, Integer>> originGraphDataPoints;
	// Insertion-ordered, so the upload-count graph lists dates in the order the DAO returned the
	// reports.
	private Map<String, AtomicInteger> ftReportCountByDate = new LinkedHashMap<String, AtomicInteger>();
	// Key order doesn't matter here, because computeOriginCountGraphDataPoints sorts the entries
	// by percentage.
	private Map<String, AtomicInteger> originCount = new HashMap<String, AtomicInteger>();

	// Field initializers, including ftReportDAO, run before this body, so the DAO exists when
	// process() is called.
	public FTReportHTMLBuilder(User user, ReportType reportType, HttpServletRequest request) {
		this.user = user;
		this.reportType = reportType;
		this.request = request;
		process();
	}

	public void process() {
		// Formats only the table's date column. The graph keys come from buildDateString.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		StringBuilder builder = new StringBuilder();

		// A null user or a non-positive id skips everything, leaving all counts at zero and the
		// table empty.
		if (this.user != null && this.user.getUserId() > 0) {

			// This query only decides the empty flag. The rows come from the active-report query
			// below.
			List<FTReport> ftReportListSoftDelete = ftReportDAO.selectAllReportsByType(this.user.getUserId(), this.reportType);
			if (ftReportListSoftDelete == null || ftReportListSoftDelete.size() == 0) {
				isFTReportsEmpty = Boolean.TRUE;
				return;
			}
			
			List<FTReport> ftReportList = ftReportDAO.selectAllReportsByTypeActive(this.user.getUserId(), this.reportType);

			if (ftReportList == null || ftReportList.size() == 0) {
				return;
			}
			try {
				totalReportCount = ftReportList.size();
				int id = 0;
				// Starts one above the total and is decremented before use, so the first non-null
				// report sees totalReportCount, the next one less, and so on. With 3 reports the
				// values passed on are 3, 2, 1.
				AtomicInteger reportCount = new AtomicInteger(totalReportCount + 1);
				for (FTReport report : ftReportList) {
					try {
						// Null entries still count in totalReportCount, but they don't lower
						// reportCount and get no row.
						if(report == null) {
							continue;
						}
						reportCount.decrementAndGet();
						// These three calls query per-user totals, not the current report.
						// Repeating them per row gives the same values each time, and the last
						// call's result stands.
						computeProblems();
						computeMaxThreadGroup();
						computeMaxThreadCount();

						// GRAPH
						countByDate(report, reportCount);
						countOrigins(report);

						// Computing '#' column
						builder.append("<tr>").append(
								"<td> <div class=\"checkbox m-25\">\r\n" + "\t\t\t<label>\r\n"
										+ "\t\t<input type=\"checkbox\" name=\"optionsCheckboxes\" id=\"checkAll\" class=\"check\" value=\""
										+ String.valueOf(report.getId()) + "\">\r\n" + "\t\t</label>\r\n"
										+ "\t\t</div></td>");

						// Date,
						builder.append("<td>" + computeDate(report, formatter) + "</td>");

						// Only API reports get the extra Origin cell, so the page's header must
						// add that column for the same type.
						if (reportType == ReportType.API) {
							// Computing 'Origin' column
							builder.append("<td>" + computeOrigin(report) + "</td>");
						}
						builder.append("<td>" + computeReportName(report, request) + "</td>");
						builder.append("<td>" + computeThreadDumps(report) + "</td>");
						builder.append("<td>" + computeThreadCount(report) + "</td>");
						builder.append("<td>" + computeThreadGroups(report) + "</td>");
						// Each cell helper logs its own failure and returns a fallback, so one bad
						// field rarely reaches the row-level catch.
						builder.append("<td>" + computeSatus(report, request) + "</td>")

						.append("<td><a href=\"#\" data-toggle=\"modal\" data-target=\"#deleteReportModal\" id=\"gc_delete_report"
								+ id + "\" data-report-id=\"" + String.valueOf(report.getId()) + "\" "
								+ "onclick=\"setReportId('" + String.valueOf(report.getId()) +"')\""
								+ "><span class=\"btn btn-simple btn-danger btn-icon like\" data-toggle=\"tooltip\" title=\"Delete Report\"><i class=\"fa fa-trash\" aria-hidden=\"true\"></i></span></a>")
								.append("</tr>");

						// Counts rows that finished, so delete-link ids stay sequential even when
						// a row fails.
						id += 1;
					} catch (Exception e) {
						s_logger.error(
								"Failed to build row in fastThread upload history table for fastThread dashboard - "
										+ ExceptionUtil.getDetails(e));
					}
				}
				// Reached only after the loop, so an outer failure leaves reportTable as the empty
				// string.
				reportTable = builder.toString();
			} catch (Exception e) {
				s_logger.error("Failed to build fastThread dashboard - " + ExceptionUtil.getDetails(e));
			}
		}
	}

	// One DAO instance shared by process() and the three compute methods.
	FTReportDAO ftReportDAO = new FTReportDAO();

	private void computeMaxThreadCount() {
		maxThreadCount = ftReportDAO.selectMaxThreadCountByReportType(this.user.getUserId(), this.reportType);
	}

	private void computeMaxThreadGroup() {
		this.maxThreadGroup = ftReportDAO.selectMaxThreadGroupByReportType(this.user.getUserId(), this.reportType);
	}

	private void computeProblems() {
		problemCount = ftReportDAO.selectProblemsSumByReportType(this.user.getUserId(), this.reportType);
	}

	// Escapes the origin for HTML. Blank or invalid origins show as "n/a".
	public static String computeOrigin(FTReport report) {
		try {
			String origin = report.getOrigin();
			return StringUtil.isValid(origin) ? StringEscapeUtils.escapeHtml4(origin) : "n/a";
		} catch (Exception e) {
			s_logger.error("Failed to compute Origin for fastThread dashboard - " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	private void countByDate(FTReport ftReport, AtomicInteger reportCount) {
		try {
			Date uploadedDate = ftReport.getUploadedDate();
			if (uploadedDate == null) {
				return;
			}
			// The key is date-only, so all reports uploaded on the same calendar day share one
			// entry.
			String uploadedDateString = buildDateString(uploadedDate);
			AtomicInteger reportCounts = ftReportCountByDate.get(uploadedDateString);

			if (reportCounts == null) {
				// The first report seen for a date stores the remaining count at that point. Each
				// later report on the same date keeps the highest count seen. If the list runs newest first,
				// the value per date is the running total up to and including that date. With 3
				// reports and two on one date, that date keeps 3.
				reportCounts = new AtomicInteger(reportCount.get());
				ftReportCountByDate.put(uploadedDateString, reportCounts);
			} else {
				reportCounts.set(Math.max(reportCounts.get(), reportCount.get()));
			}
		} catch (Exception e) {
			s_logger.error(
					"Failed to count ft reports by date for fastThread dashboard -  " + ExceptionUtil.getDetails(e));
		}
	}

	private void countOrigins(FTReport ftReport) {
		try {
			String origin = ftReport.getOrigin();
			// Invalid origins are pooled under "n/a", the same label computeOrigin shows in the
			// table.
			if (!StringUtil.isValid(origin)) {
				origin = "n/a";
			}

			AtomicInteger count = originCount.get(origin);
			if (count == null) {
				count = new AtomicInteger(0);
				originCount.put(origin, count);
			}
			count.incrementAndGet();
		} catch (Exception e) {
			s_logger.error("Failed to count Origns for fastThread dashboard - " + ExceptionUtil.getDetails(e));
		}
	}

	// Returns "" when there are no data points and null if building fails.
	public String originCountChartistLegends() {
		try {
			computeOriginCountGraphDataPoints();
			// Building legends for Chartist JS graph for Origin Count
			return buildChartListLegends(originGraphDataPoints, GCReportHTMLBuilder.ORIGIN_LEGENDS);
		} catch (Exception e) {
			s_logger.error("Failed to build origin count graph JSON for fastThread dashboard - "
					+ ExceptionUtil.getDetails(e));
		}
		return null;
	}

	// Rebuilds the list on every call, so the legends and the JSON stay consistent as long as
	// originCount is unchanged.
	public List<Pair<String, Integer>> computeOriginCountGraphDataPoints() {
		try {
			originGraphDataPoints = new ArrayList<Pair<String, Integer>>();
			if (originCount == null || originCount.size() == 0) {
				return originGraphDataPoints;
			}

			if (originGraphDataPoints != null && originGraphDataPoints.size() > 0) {
				return originGraphDataPoints;
			}

			Set<String> keySet = originCount.keySet();
			for (String origin : keySet) {
				// Percentage of active reports per origin, rounded. For example, 3 of 8 reports
				// gives 37.5, which rounds to 38. After rounding and the top-six cut, the values
				// need not add up to 100.
				int percentage = (Math.round(((float) (originCount.get(origin).get() / (float) totalReportCount)
						* 100)));
				originGraphDataPoints.add(Pair.of(origin, percentage));
			}

			// Sorts by percentage, highest first. Ties fall in no defined order.
			Collections.sort(originGraphDataPoints, new Comparator<Pair<String, Integer>>() {
				@Override
				public int compare(Pair<String, Integer> pair1, Pair<String, Integer> pair2) {
					return pair1.getValue() > pair2.getValue() ? -1 : 1;
				}
			});

			// Selecting top 6 data points.
			if (originGraphDataPoints.size() > 6) {
				originGraphDataPoints = originGraphDataPoints.subList(0, 6);
			}

			return originGraphDataPoints;

		} catch (Exception e) {
			s_logger.error(
					"Failed to compute orgin data points for fastThread dashboard - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	// Both labels and series hold the percentages; origin names appear only in the legends. For
	// points (a,50) and (b,25) the result is "labels: ['50%','25%',],series: [50, 25, ]", with
	// trailing commas left in place.
	public String originCountChartistJson() {
		try {
			// Computing Origin counts
			computeOriginCountGraphDataPoints();

			// Building Chartist JS JSON for OriginCount
			StringBuilder builder = new StringBuilder();
			StringBuilder labelsBuilder = new StringBuilder("labels: [");
			StringBuilder seriesBuilder = new StringBuilder("series: [");
			try {
				if (originGraphDataPoints != null && originGraphDataPoints.size() > 0) {
					for (Pair<String,Integer> originGraphDataPoint : originGraphDataPoints) {
						labelsBuilder.append("'" + originGraphDataPoint.getValue() + "%',");
						seriesBuilder.append(originGraphDataPoint.getValue() + ", ");
					}
				}

			} catch (Exception e) {
				s_logger.error("Failed to build origin count JSON for fastThread dashboard - "
						+ ExceptionUtil.getDetails(e));
			}
			// The brackets are closed even when the list is null or empty, giving "labels:
			// [],series: []".
			labelsBuilder.append("],");
			seriesBuilder.append("]");
			return builder.append(labelsBuilder).append(seriesBuilder).toString();
		} catch (Exception e) {
			s_logger.error("Failed to generate originCountChartistJson() for fastThread dashboard - "
					+ ExceptionUtil.getDetails(e));
		}
		return "";
	}

	// Pairs each point, in list order, with the legends entry at the same position and escapes the
	// key for HTML.
	public static String buildChartListLegends(List<Pair<String, Integer>> graphDataPoints, String[] legends) {
		if(graphDataPoints == null || graphDataPoints.size() == 0) {
			return "";
		}
		
		int counter = 0;
		StringBuilder builder = new StringBuilder();
		for (Pair<String, Integer> graphDataPoint : graphDataPoints) {
			builder.append(legends[counter] + StringEscapeUtils.escapeHtml4(graphDataPoint.getKey()) + " ");
			// The index grows by one per point until it passes DATA_POINTS_COUNT, and then it is
			// held near that bound.
			if (counter > GCReportHTMLBuilder.DATA_POINTS_COUNT) {
				counter = GCReportHTMLBuilder.DATA_POINTS_COUNT;
			} else {
				counter += 1;
			}
		}
		return builder.toString();
	}

	// Emits one "{y:..., markerColor: 'white', x: new Date(...)}," object per chosen date. y is
	// the running count from countByDate, and x reuses the "year,month,day" key as the JS Date
	// arguments.
	public String buildThreadDumpUploadCountGraphJSON() {

		Set<String> dataPoints = ftReportCountByDate.keySet();
		// JSON Format
		// JS Date string for x-axis data points
		// Example: {y:1000000, markerColor: 'white', x: new Date(2017,9,25)},
		StringBuilder builder = new StringBuilder();
		try {
			// With fewer dates than DATA_POINTS_COUNT, every date is emitted.
			if(dataPoints.size() < GCReportHTMLBuilder.DATA_POINTS_COUNT) {
				for (String dataPoint : dataPoints) {
					builder.append("{y:" + ftReportCountByDate.get(dataPoint) + ", markerColor: 'white', x: new Date("
							+ dataPoint + ")},");
				}
			} else {
				// The else branch needs at least DATA_POINTS_COUNT dates, so the ratio is at least
				// 1 and midPoint is never 0. With 25 dates and a count of 10, midPoint is
				// round(2.5) = 3.
				int midPoint = Math.round((float)dataPoints.size() / (float)GCReportHTMLBuilder.DATA_POINTS_COUNT);
				int counter = 0;
				for (String pair : dataPoints) {
					// Keeps every midPoint-th date plus the first and last. With 25 dates and
					// midPoint 3 that is indices 0, 3, …, 24.
					if(counter%midPoint == 0 || counter == (dataPoints.size() - 1) || counter == 0) {
						builder.append("{y:" + ftReportCountByDate.get(pair) + ", markerColor: 'white', x: new Date("
								+ pair + ")},");
					}
					counter += 1;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to build Thread Dump Upload Count graph JSON for fastThread dashboard - "
					+ ExceptionUtil.getDetails(e));
		}
		return builder.toString();
	}

	// Uses the default time zone of Calendar.getInstance(), so the day boundary follows the
	// server's zone.
	private String buildDateString(Date uploadedDate) {
		if (uploadedDate == null)
			return "";
		Calendar cal = Calendar.getInstance();

		cal.setTime(uploadedDate);
		// Calendar internally maintains month 0 - 11

		int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		String dayOfMonthString = String.valueOf(dayOfMonth);
		if (dayOfMonth < 10) {
			dayOfMonthString = "0" + String.valueOf(dayOfMonth);
		}
		// The month stays 0-based, matching the month argument of a JavaScript Date constructor.
		// The day is zero-padded, so day 5 becomes "05".
		return cal.get(Calendar.YEAR) + "," + cal.get(Calendar.MONTH) + "," + dayOfMonthString;
	}

	// Gives the y-axis ceiling for the upload graph: 10 when no maximum is recorded, otherwise the
	// maximum plus 2 for headroom.
	public int computeThreadDumpUploadCountChartistMax() {
		try {
			if (ftUploadCountChartistMax == 0) {
				return 10;
			}
			return ftUploadCountChartistMax + 2;

		} catch (Exception e) {
			return 10;
		}
	}

	public boolean isFTReportsEmpty() {
		return isFTReportsEmpty;
	}

	public int getTotalReportCount() {
		return totalReportCount;
	}

	public void setTotalReportCount(int totalReportCount) {
		this.totalReportCount = totalReportCount;
	}

	public void setReportCountByDate(Map<String, AtomicInteger> reportCountByDate) {
		this.ftReportCountByDate = reportCountByDate;
	}

	public Map<String, AtomicInteger> getReportCountByDate() {
		return ftReportCountByDate;
	}

	public int getProblemCount() {
		return problemCount;
	}

	public void setProblemCount(int problemCount) {
		this.problemCount = problemCount;
	}

	public int getMaxThreadGroup() {
		return maxThreadGroup;
	}

	public void setMaxThreadGroup(int maxThreadGroup) {
		this.maxThreadGroup = maxThreadGroup;
	}

	public int getMaxThreadCount() {
		return maxThreadCount;
	}

	public void setMaxThreadCount(int maxThreadCount) {
		this.maxThreadCount = maxThreadCount;
	}

	public void setOriginCount(Map<String, AtomicInteger> originCount) {
		this.originCount = originCount;
	}

	public String getReportTable() {
		return reportTable;
	}

	public static String computeDate(FTReport report, SimpleDateFormat formatter) {
		try {
			// A null upload date makes the formatter throw. The failure is logged and the cell is
			// left empty.
			return formatter.format(report.getUploadedDate());
		} catch (Exception e) {
			s_logger.error("Failed to compute date for fastThread dashboard - " + ExceptionUtil.getDetails(e));
		}
		return "";
	}

	// Builds a link to the report's share URL whose text is the original file name, trimmed to 50
	// characters and HTML-escaped.
	public static String computeReportName(FTReport report, HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		String filePath = null;
		boolean isSecure = false;
		try {
			// Reports without a valid original file name get "n/a" and no link.
			if (!StringUtil.isValid(report.getoFileName())) {
				return "n/a";
			}

			filePath = report.getFilePath();
			// The suffix marks a secured report. It is stripped before generating the URL and
			// shows up again as "&s=t".
			if(filePath.endsWith("-ALL_PRIVILEAGES")) {
				isSecure = true;
				filePath = filePath.replace("-ALL_PRIVILEAGES", "");
			}
			
			String shareURL = ShareURLUtil.urlPrefix(request) + MyThreadURLGeneratorServlet.generateURL(filePath);
			
			// Only API reports get the API share-URL suffix; computeSatus builds its URL without
			// this step.
			if(report.getReportType() == ReportType.API)	{
				shareURL = GCAPIServlet.shareURLSuffix(null, shareURL);
			}
			if(isSecure) {
				shareURL = shareURL + "&s=t";
			}
			
			builder.append("<a href=\"")
					.append(shareURL)
					.append("\" " + "class= \"upload-history-table-link\" " + "target=\"_blank\"><u>")
					.append(StringEscapeUtils.escapeHtml4(StringUtil.trim(report.getoFileName(), 50))).append("</u></a>");
			return builder.toString();
		} catch (Exception e) {
			s_logger.error(
					"Failed to compute report name for fastThread dashboard - " + ExceptionUtil.getDetails(e));
		}
		// On failure, returns the escaped full file name without a link.
		return StringEscapeUtils.escapeHtml4(report.getoFileName());
	}

	public static String computeThreadDumps(FTReport report) {
		try {
			// A zero count shows as "n/a" rather than 0. The next two helpers follow the same
			// rule.
			return report.getThreadDumps() != 0 ? String.valueOf(report.getThreadDumps()) : "n/a";
		} catch (Exception e) {
			s_logger.error("Failed to compute thread dumps for fastThread dashboard - " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	public static String computeThreadCount(FTReport report) {
		try {
			return report.getThreadCount() != 0 ? String.valueOf(report.getThreadCount()) : "n/a";
		} catch (Exception e) {
			s_logger.error(
					"Failed to compute total thread count for fastThread dashboard - " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	public static String computeThreadGroups(FTReport report) {
		try {
			return report.getThreadGroups() != 0 ? String.valueOf(report.getThreadGroups()) : "n/a";
		} catch (Exception e) {
			s_logger
					.error("Failed to compute thread groups for fastThread dashboard - " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	// Renders an icon link to the same share URL as the name column, with the tooltip chosen by
	// status. DETECTED_PROBLEMS includes the report's problem count in its tooltip.
	public static String computeSatus(FTReport report, HttpServletRequest request) {
		try {
			ReportStatus status = report.getStatus();
			String statusHtml = null;
			int count;
			String filePath;
			boolean isSecure = false;
			
			// A null file path throws here and is caught, giving "n/a".
			filePath = report.getFilePath();
			if(filePath.endsWith("-ALL_PRIVILEAGES")) {
				isSecure = true;
				filePath = filePath.replace("-ALL_PRIVILEAGES", "");
			} else {
				filePath = report.getFilePath();
			}
			
			String shareURL = ShareURLUtil.urlPrefix(request) + MyThreadURLGeneratorServlet.generateURL(filePath);
			if(isSecure) {
				shareURL = shareURL + "&s=t";
			}

			// Switching on a null status throws NullPointerException, which the catch turns into
			// "n/a".
			switch (status) {
			case GOOD:
				statusHtml = "<a href=\"" + shareURL + "\" target=\"_blank\"><span "
						+ "class=\"btn btn-simple upload-history-table-link btn-icon like\" "
						+ " data-toggle=\"tooltip\" title=\"No Problems detected\"" + "><i class=\"material-icons\">"
						+ "favorite" + "</i></span></a>";
				break;
			case DETECTED_PROBLEMS:
				count = report.getProblems();
				statusHtml = "<a href=\"" + shareURL + "\" " + "target=\"_blank\"><span class=\"btn btn-simple"
						+ " btn-danger btn-icon remove\"  data-toggle=\"tooltip\"" + " title=\"" + count
						+ " thread dump problems detected\"" + ">" + "<i class=\"material-icons\">" + "error" + "</i>"
						+ "</span></a>";
				break;
			case SHORT_DURATION:
				statusHtml = "<a href=\"" + shareURL + "\" "
						+ "target=\"_blank\"><span class=\"btn btn-simple btn-danger btn-icon remove\"  "
						+ "data-toggle=\"tooltip\" title=\"Too Short Duration, unable to certify\""
						+ "><i class=\"material-icons\">"
						+ "remove"
						+ "</i></span></a>";
				break;
			case FAILED_TO_PARSE:
				statusHtml = "<a href=\"" + shareURL + "\" " + "target=\"_blank\"><span class=\"btn btn-simple"
						+ " btn-danger btn-icon remove\"  data-toggle=\"tooltip\"" + " title=\"" + "Failed to parse"
						+ "\"" + "><i class=\"material-icons\">" + "close" + "</i>" + "</span></a>";
				break;
			// Any status without its own case shows as "n/a".
			default:
				return "n/a";
			}

			return statusHtml;
		} catch (Exception e) {
			s_logger.error("Failed to compute status for fastThread dashboard - " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	// Returns 1 when the list of circular deadlocks is non-empty and 0 otherwise, however many
	// cycles it holds.
	public static int getCircularDeadLockProblemCount(AnalysisResult analysisResult) {
		int count = 0;
		try {
			List<List<FThread>> circularDeadLocks = analysisResult.getCircularDeadLocks();
			if (circularDeadLocks != null) {
				int size = circularDeadLocks.size();
				if (size == 0) {
					return count;
				}
				count++;
			}
		} catch (Exception e) {
			s_logger.error(
					"Failed to get circular deadlock problem count to save fastThread report in ft_report table - "
							+ ExceptionUtil.getDetails(e));
			return count;
		}
		return count;
	}

	// Like the circular check, any number of deadlock pairs counts as a single problem.
	public static int getDeadLockProblemCount(AnalysisResult analysisResult) {
		int count = 0;
		try {
			List<BlockerBlocked> deadLocks = analysisResult.getDeadLocks();

			if (deadLocks != null) {
				if (deadLocks.size() == 0) {
					return count;
				}
				count++;
			}
		} catch (Exception e) {
			s_logger.error("Failed to get deadlock problem count to save fastThread report in ft_report table - "
					+ ExceptionUtil.getDetails(e));
			return count;
		}
		return count;
	}

	// Counts one problem per blocked-finalizer root node, so the result equals the list size.
	public static int getLeprechaunTrapProblemCount(AnalysisResult analysisResult) {
		int count = 0;
		try {
			List<Node<FThread>> finalizerBlockingNodes = analysisResult.getBlockedFinalizerRootNodes();
			if (finalizerBlockingNodes != null) {
				int size = finalizerBlockingNodes.size();
				if (size > 0) {
					for (Node<FThread> node : finalizerBlockingNodes) {
						count++;
					}
				}
			}

		} catch (Exception e) {
			s_logger.error(
					"Failed to get leprechaun trap problem count to save fastThread report in ft_report table - "
							+ ExceptionUtil.getDetails(e));
		}
		return count;
	}

	// More than 50 GC threads count as one problem, as the report flags them.
	public static int getGCThreadProblemCount(AnalysisResult analysisResult) {
		// Exactly 50 GC threads gives 0 and 51 gives 1. A null list also gives 0.
		int count = 0;
		try {
			List<FThread> gcThreads = analysisResult.getGCThreads();

			if (gcThreads != null) {
				int size = gcThreads.size();
				if (size == 0) {
					return count;
				} else if (size <= 50) {
					return count;
				}
				count++;
			}
		} catch (Exception e) {
			s_logger.error("Failed to get gc thread problem count to save fastThread report in ft_report_table - "
					+ ExceptionUtil.getDetails(e));
			return count;
		}
		return count;
	}

	// Sums the threads in groups whose type string equals StackSize.MORE_THAN_TWO_HUNDRED. Groups
	// of 3 and 2 such threads give 5, and a group with null threads adds 0.
	public static int getLengthyThreadsProblemCount(AnalysisResult analysisResult) {
		int count = 0;
		try {
			int largeStacktraceSize = 0;
			List<SameTypeThreads> lengthyThreads = analysisResult.getLengthyThreads();
			if (lengthyThreads != null) {
				if (lengthyThreads.size() == 0) {
					return count;
				}

				for (SameTypeThreads sameTypeThreads : lengthyThreads) {
					if (StackSize.MORE_THAN_TWO_HUNDRED.toString().equals(sameTypeThreads.getType())) {
						largeStacktraceSize += sameTypeThreads.getThreads() != null
								? sameTypeThreads.getThreads().size()
								: 0;
					}
				}

				if (largeStacktraceSize <= 0) {
					return count;
				}
				count = largeStacktraceSize;
			}

		} catch (Exception e) {
			s_logger.error(
					"Failed to get lengthy thread problem count to save fastThread report in ft_report table - "
							+ ExceptionUtil.getDetails(e));
			return count;
		}
		return count;
	}

	// Counts one problem per transitive-lock root node. Both branches below add 1, so the number
	// of blocked threads affects only which severity comment applies.
	public static int getTransitiveNodeProblemCount(AnalysisResult analysisResult) {
		int count = 0;
		try {
			List<Node<FThread>> transitiveLocks = analysisResult.getTransitiveLocks();
			if (transitiveLocks == null || transitiveLocks.size() == 0) {
				return count;
			}
			for (Node<FThread> node : transitiveLocks) {
				// el0 is the first element of the pair that nodeCount returns. It is used only as
				// the blocked-thread count compared with 10.
				int blockedThreadCount = ThreadUtil.nodeCount(node).el0;
				if (blockedThreadCount > 10) {
					// severity is High
					count++;
				} else {
					// severity is Medium
					count++;
				}
			}
		} catch (Exception e) {
			s_logger.error(
					"Failed to get thransitive node problem count to save fastThread report in ft_report table - "
							+ ExceptionUtil.getBriefDetails(e));
		}
		return count;
	}

	// Walks the first displayCount repeating-stack-trace groups and adds at most one problem per
	// group, judged by the state and size of the group's first thread. A null thread dump, a null
	// list or an empty group throws and returns the count so far.
	public static int getRepeatingStackTraceProblemCount(AnalysisResult analysisResult) {
		int count = 0;
		try {
			ThreadDump threadDump = analysisResult.getThreadDump();
			int totalThreadCount = threadDump.getThreads().size();
			List<RepeatingStackTraceThreads> sameStackTraceObjects = analysisResult.getSameStackTraceObjects();
			// Only as many groups as the HTML report would show are checked, so groups beyond that
			// never add to the count.
			float displayCount = FastThreadHTMLReporter.getDisplayCount(sameStackTraceObjects.size());
			for (int counter = 0; counter < displayCount; counter++) {
				// All three thresholds depend only on totalThreadCount, so they are the same on
				// every pass.
				float minthresholdCount = totalThreadCount
						* FastThreadHTMLReporter.MIN_THREADS_THRESHOLD_PERCENTAGE / 100;

				float maxthresholdCount = totalThreadCount
						* FastThreadHTMLReporter.MAX_THREADS_THRESHOLD_PERCENTAGE / 100;

				float percent70Count = totalThreadCount * FastThreadHTMLReporter.PERCENTAGE_70_THRESHOLD / 100;

				// Lowest most, increasing the severity if more than 5 for
				// same in. one go.
				// Blocked
				RepeatingStackTraceThreads sameStackTraceThreadsObj = sameStackTraceObjects.get(counter);
				List<FThread> threads = sameStackTraceThreadsObj.getThreads();
				FThread aThread = threads.get(0);
				// A null first thread returns 0 for the whole result, dropping problems already
				// counted in earlier groups.
				if (aThread == null) {
					return 0;
				}
				// One problem at most per group, by the same checks as
				// FastThreadHTMLReporter.computeSeverity.
				if (aThread.getState() == ThreadState.BLOCKED && (threads.size() > 5) && (!threadDump.isForcedThreadDump())) {
					count++;
				} else if (aThread.getState() == ThreadState.BLOCKED && threads.size() >= minthresholdCount
						&& threadDump.isForcedThreadDump()) {
					count++;
				} else if (aThread.getState() == ThreadState.RUNNABLE && threads.size() > 5
						&& ThreadUtil.isSocketReadThread(aThread)) {
					count++;
				} else if (totalThreadCount < FastThreadHTMLReporter.TOTAL_THREADS_THRESHOLD) {
					// In dumps below TOTAL_THREADS_THRESHOLD threads, the threshold-based checks below
					// are skipped.
					continue;
				} else if (aThread.getState() == ThreadState.RUNNABLE && threads.size() >= 6
						&& !ThreadUtil.isMisleadingRunnableThread(aThread) && !ThreadUtil.isJVMThread(aThread)) {
					count++;
				} else if (aThread.getState() == ThreadState.RUNNABLE && threads.size() >= percent70Count
						&& !ThreadUtil.isJVMThread(aThread)) {
					// severity is High
					count++;
				} else if ((aThread.getState() == ThreadState.WAITING || aThread.getState() == ThreadState.TIMED_WAITING)
						&& threads.size() >= maxthresholdCount) {
					// Have to see, Is it accurate? Should we consider
					// severity for waiting?
					count++;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to get problems count to save fastThread report in ft_report table - "
					+ ExceptionUtil.getDetails(e));
			return count;
		}
		return count;
	}

	// Base64-encodes a valid report id and returns null otherwise.
	private String getEncodedId(String reportId) {
		if (StringUtil.isValid(reportId)) {
			return CodecUtil.base64Encode(reportId);
		}
		return null;
	}
}
