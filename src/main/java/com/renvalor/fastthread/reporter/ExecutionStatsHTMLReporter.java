/*
 * Renders an HTML table of the first ten entries of a dump's most-used lines-of-code list, each
 * with its thread count. The list comes from the AnalysisResult when it holds one; otherwise
 * ExecutionStatisticsAnalyzer computes it on the spot. Errors are logged, and the builder is
 * returned as far as it got.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.analyzer.ExecutionStatisticsAnalyzer;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The lines of code most threads are executing in one dump.
 */
public class ExecutionStatsHTMLReporter {
	private static final Logger s_logger = LogManager.getLogger(ExecutionStatsHTMLReporter.class);
	public static final int MAX_ROWS = 10;
	private HttpSession session;

	public ExecutionStatsHTMLReporter(HttpSession session) {
		this.session = session;
	}

	public StringBuilder buildLOCContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		// The result is looked up in the session by dump id through
		// FastThreadHTMLReporter.getResult.
		return buildLOCContent(FastThreadHTMLReporter.getResult(session, threadDumpId), threadDumpId, pc, request);
	}

	public StringBuilder buildLOCContent(AnalysisResult result, int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		try {
			List<SameTypeThreads> mostUsedLOC = result.getMostUsedLOC();
			// The computed list is not stored back on the result, so every call on a result
			// without a stored list runs the analyzer again.
			if (mostUsedLOC == null) {
				ExecutionStatisticsAnalyzer analyzer = new ExecutionStatisticsAnalyzer();
				analyzer.analyze(result.getThreadDump());
				mostUsedLOC = analyzer.getMostUsedLOC();
			}
			// A missing or empty list yields an empty builder, not an empty table.
			if (mostUsedLOC == null || mostUsedLOC.isEmpty()) {
				return builder;
			}
			builder.append("<table class='table'><tr><th width='15%'>Thread Count</th><th width='85%'>Line of code</th></tr>");
			for (int i = 0; i < Math.min(MAX_ROWS, mostUsedLOC.size()); i++) {
				SameTypeThreads loc = mostUsedLOC.get(i);
				// The count is the size of the group's thread list. The line text comes from the
				// dump, so it is HTML-escaped.
				builder.append("<tr><td>").append(loc.getThreads().size()).append("</td><td>")
						.append(StringEscapeUtils.escapeHtml4(loc.getType())).append("</td></tr>");
			}
			builder.append("</table>");
		} catch (Exception e) {
			// A null result or a failing analyzer ends up here.
			s_logger.error("Failed to build LOC content: " + ExceptionUtil.getDetails(e));
		}
		return builder;
	}
}
