/*
 * Builds the GC dashboard table for one user and one report type. All work happens in the
 * constructor: it loads the user's active reports of that type through GCReportDAO and renders one
 * HTML row per report, while the getters only expose the results. Rows follow the order the DAO
 * returns, and user-supplied text is HTML-escaped before it goes into the markup.
 */
package com.renvalor.diamondgc.reporter.dashboard;

import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.ui.MyGCReportURLGeneratorServlet;
import com.renvalor.entity.User;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The GC dashboard: the user's active GC reports of one type as table rows (date, origin for API reports, report
 * link, throughput, average and max pause, problems found), newest first.
 */
public class GCReportHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(GCReportHTMLBuilder.class);

	/** Points drawn at most on the dashboard graphs. */
	public static final int DATA_POINTS_COUNT = 10;

	/** Chartist legend markers by series position; one more than DATA_POINTS_COUNT + 1 series can use. */
	public static final String[] ORIGIN_LEGENDS = { "<i class='fa fa-circle text-info'></i> ",
			"<i class='fa fa-circle text-danger'></i> ", "<i class='fa fa-circle text-warning'></i> ",
			"<i class='fa fa-circle text-success'></i> ", "<i class='fa fa-circle text-primary'></i> ",
			"<i class='fa fa-circle text-muted'></i> ", "<i class='fa fa-circle'></i> ", "<i class='fa fa-circle'></i> ",
			"<i class='fa fa-circle'></i> ", "<i class='fa fa-circle'></i> ", "<i class='fa fa-circle'></i> ",
			"<i class='fa fa-circle'></i> " };

	private final ReportType reportType;
	private String reportTable = "";
	private int totalReportCount;
	private boolean isGCReportsEmpty;

	public GCReportHTMLBuilder(User user, ReportType reportType, HttpServletRequest request) {
		this.reportType = reportType;
		// A missing user or a non-positive id marks the dashboard empty without querying the
		// database.
		if (user == null || user.getUserId() <= 0) {
			isGCReportsEmpty = Boolean.TRUE;
			return;
		}
		try {
			List<GCReport> reports = new GCReportDAO().selectAllReportsByTypeActive(user.getUserId(), reportType);
			// A null or empty list ends the work here, with the table left as "".
			isGCReportsEmpty = reports == null || reports.isEmpty();
			if (isGCReportsEmpty) {
				return;
			}
			totalReportCount = reports.size();
			// Upload dates are formatted in the JVM's default time zone.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			StringBuilder builder = new StringBuilder();
			for (GCReport report : reports) {
				builder.append("<tr><td>").append(report.getUploadedDate() != null ? formatter.format(report.getUploadedDate()) : "")
						.append("</td>");
				// API reports get an extra origin column, so rows of this type have one more cell
				// than the others.
				if (reportType == ReportType.API) {
					builder.append("<td>").append(escape(report.getOrigin())).append("</td>");
				}
				// The link starts with "." so the generated URL resolves against the current
				// page's path.
				builder.append("<td><a target='_blank' href='.")
						.append(MyGCReportURLGeneratorServlet.generateURL(report.getFilePath())).append("'>")
						.append(escape(report.getFileName())).append("</a></td>")
						.append("<td>").append(report.getThroughput()).append("%</td>")
						.append("<td>").append(report.getAvgPauseTime()).append(" ms</td>")
						.append("<td>").append(report.getMaxPauseTime()).append(" ms</td>")
						.append("<td>").append(report.getProblems() == null ? "No problem" : report.getProblems().size() + " problem(s)")
						.append("</td></tr>");
			}
			reportTable = builder.toString();
		} catch (Exception e) {
			// After a failure the table stays "", but the count and the empty flag keep whatever
			// values were already set.
			s_logger.error("Failed to build the GC dashboard - " + ExceptionUtil.getDetails(e));
		}
	}

	private static String escape(String text) {
		// Text that StringUtil.isValid rejects is shown as "n/a"; any other text is HTML-escaped.
		return StringUtil.isValid(text) ? StringEscapeUtils.escapeHtml4(text) : "n/a";
	}

	public ReportType getReportType() {
		return reportType;
	}

	public String getReportTable() {
		return reportTable;
	}

	public int getTotalReportCount() {
		return totalReportCount;
	}

	public boolean isGCReportsEmpty() {
		return isGCReportsEmpty;
	}
}
