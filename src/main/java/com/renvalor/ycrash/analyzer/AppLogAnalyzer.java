/*
 * Marks each raw app log line with a severity by case-insensitive substring match and feeds
 * findings to the RCA report. An OutOfMemoryError line becomes DANGER and adds its own report item
 * at once. A line naming an error, exception or throwable becomes WARNING and is counted, and one
 * summary item for that count follows the scan. The lines come back wrapped in an AppLog, or null
 * if the scan as a whole throws.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.applog.AppLog;
import com.renvalor.ycrash.entity.applog.LogLine;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppLogAnalyzer
{
	private final static Logger s_logger = LogManager.getLogger(AppLogAnalyzer.class);

	public static final String ERROR = "error";
	public static final String EXCEPTION = "exception";
	public static final String THROWABLE = "throwable";
	public static final String OUT_OF_MEMORY = "outofmemoryerror";
	public static final String OUT_OF_MEMORY_MSG = "We found an OutOfMemoryError in the app logs";
	public static final String ERROR_MSG = " errors detected in the app logs";

	public static AppLog analyze(List<String> rawApplog, ProblemPrinter rcaReport, HttpServletRequest request)
	{
		try
		{
			List<LogLine> lines = new ArrayList<LogLine>();
			int errorCount = 0;

			for (String line : rawApplog)
			{
				// Only a line that is exactly one space is skipped; an empty string is kept with
				// severity NONE.
				if (line.equals(" "))
					continue;

				try
				{
					String str = line.toLowerCase();

					// This test comes before the general terms, so an OutOfMemoryError line is
					// only DANGER and never adds to errorCount, even though its text also contains
					// "error".
					if (str.contains(OUT_OF_MEMORY))
					{
						lines.add(new LogLine(line, Severity.DANGER));
						RCAReportItemFactoryYC.buildAppLogItem(rcaReport, ReportURL.applog.get(request), OUT_OF_MEMORY_MSG, Severity.DANGER);
					}
					else if (str.contains(ERROR) || str.contains(EXCEPTION) || str.contains(THROWABLE))
					{
						lines.add(new LogLine(line, Severity.WARNING));
						++errorCount;
					}
					else
						lines.add(new LogLine(line, Severity.NONE));
				}
				catch (Exception ex)
				{
					// do nothing
				}
			}

			if (errorCount > 0)
			{
				// For example, three warning lines give "3 errors detected in the app logs".
				String detailedText = errorCount + ERROR_MSG;
				RCAReportItemFactoryYC.buildAppLogItem(rcaReport, ReportURL.applog.get(request), detailedText, Severity.WARNING);
			}

			return new AppLog(lines);
		}
		catch (Exception e)
		{
			s_logger.error("Failed to analyze app logs: " + ExceptionUtil.getDetails(e));
		}

		return null;
	}
}
