/*
 * Produces the strings and numbers that a report page shows for one YCrashResult. These are HTML
 * summaries of application and device problems and warnings taken from its ProblemPrinter, the
 * process's CPU and memory share from the top table, the host and app names, and the time and date
 * of the capture. Both summary builders first run their matching is...Present check and return a
 * fixed "no issues" message when there is nothing to show. Every method catches its own exceptions
 * and returns a fallback (an empty string, n/a, 0.0, false or the storage-path time) instead of
 * throwing.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.storage.StoreMan;

import java.text.DateFormatSymbols;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RCAHTMLBuilder {
	
	private static final Logger s_logger = LogManager.getLogger(RCAHTMLBuilder.class);
	/**
	 * Returned when building a summary fails, as distinct from the "no issues" messages returned
	 * when there is nothing to report.
	 */
	public static final String NO_CONTENT = "";
	public static final String NO_APP_ISSUES = "No major application issues are found!";
	public static final String NO_DEVICE_ISSUES = "No major device issues are found!";
	public static final String TIME_PREFIX = "0";
	public static final String COLON = ":";
	public static final String EMPTY_STRING = "";
	public static final String N_A = "n/a";
	
	/** Validate application information is present to show in the UI or not */
	public static boolean isAppSummaryPresent(YCrashResult ycResult) {
		
		try {
			if (ycResult == null || ycResult.getRcaReport() == null) {
				return Boolean.FALSE;
			}
			
			/** Application report is present if there is any problems and warnings reported by the ProblemPrinter */
			if ((ycResult.getRcaReport().getProblemCountMap().size() == 0) && (ycResult.getRcaReport().getWarningCountMap().size() == 0)) {
				return Boolean.FALSE;
			}
			
			return Boolean.TRUE;
			
		} catch (Exception e) {
			s_logger.error("Failed to build isAppSummaryPresent(): " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
	
	public static String buildAppSummary(YCrashResult ycResult) {

		try {
			
			// This check also covers a null result or report, so the code below can dereference
			// both.
			if (!isAppSummaryPresent(ycResult)) {
				return NO_APP_ISSUES;
			}
			
			ProblemPrinter rcaReport = ycResult.getRcaReport();
			StringBuilder builder = new StringBuilder();
			// Only the application summary is wrapped in a div; buildDeviceSummary returns its
			// sections unwrapped.
			builder.append("<div>");
			
			StringBuilder problemContent = rcaReport.buildAppProblemSummary();
			if(problemContent != null) {
				builder.append(problemContent);	
			}
			
			StringBuilder warningContent = rcaReport.buildAppWarningSummary();
			if(warningContent != null) {
				builder.append(warningContent);
			}
			builder.append("</div>");
			String content = builder.toString();
			// The joined content is passed to TextUtil.replaceLastStringOccurance with <hr/> and
			// an empty replacement, aimed at the separator after the last section.
			return TextUtil.replaceLastStringOccurance(content, "<hr/>", "");

		} catch(Exception e) {
			s_logger.error("Build RCA Summary: " + ExceptionUtil.getDetails(e));
		}
		return NO_CONTENT;
	}

    public static boolean isDeviceSummaryPresent(YCrashResult ycResult) {

		try {
			if (ycResult == null || ycResult.getRcaReport() == null) {
				return Boolean.FALSE;
			}

			/** In device information there is either problem or warning it should display in UI */
			if ((ycResult.getRcaReport().getDeviceProblemCountMap().size() == 0) && (ycResult.getRcaReport().getDeviceWarningCountMap().size() == 0)) {
				return Boolean.FALSE;
			}

			return Boolean.TRUE;

		} catch (Exception e) {
			s_logger.error("Failed to build isAppSummaryPresent(): " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	public static String buildDeviceSummary(YCrashResult ycResult) {

		try {

			if (!isDeviceSummaryPresent(ycResult)) {
				return NO_DEVICE_ISSUES;
			}

			ProblemPrinter rcaReport = ycResult.getRcaReport();
			StringBuilder builder = new StringBuilder();

			StringBuilder problemContent = rcaReport.buildDeviceProblemSummary();
			if(problemContent != null) {
				builder.append(problemContent);
			}

			StringBuilder warningContent = rcaReport.buildDeviceWarningSummary();
			if(warningContent != null) {
				builder.append(warningContent);
			}

			String content = builder.toString();
			return TextUtil.replaceLastStringOccurance(content, "<hr/>", "");

		} catch(Exception e) {
			s_logger.error("Build RCA Summary: " + ExceptionUtil.getDetails(e));
		}
		return NO_CONTENT;
	}

	/** Returns the float value of the CPU percentage */
	public static float getCPUPercentage(YCrashResult ycResult) {
		try {
			// Without metadata or a top result there is no process to match, so 0.0 is returned.
			if (ycResult.getMetaData() != null && ycResult.getTopResult() != null) {
				for (TaskTableRow top: ycResult.getTopResult().getTable()) {
					// The row's numeric process id is compared as a string with the metadata id,
					// so 4321 matches "4321". The first matching row wins, and no match gives 0.0.
					if (String.valueOf(top.getProcessId()).equals(ycResult.getMetaData().getProcessId())) {
						return top.getCpu();
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to build CPU percentage: " + ExceptionUtil.getDetails(e));
		}
		return 0.0f;
	}

	/** Returns the float value of the Memory percentage */
	public static float getMemoryPercentage(YCrashResult ycResult) {
		try {
			if (ycResult.getMetaData() != null && ycResult.getTopResult() != null) {
				for (TaskTableRow top: ycResult.getTopResult().getTable()) {
					if (String.valueOf(top.getProcessId()).equals(ycResult.getMetaData().getProcessId())) {
						// Same lookup as getCPUPercentage, but it returns the memory column.
						return top.getMemory();
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to build memory percentage: " + ExceptionUtil.getDetails(e));
		}
		return 0.0f;
	}

	// Builds the 'devicename' to return to report page.
	public static String deviceName(YCrashResult result, HttpServletRequest request){
		try {
			// The 'de' request parameter is only a fallback: when metadata exists, its host name
			// replaces it. If neither supplies a value, null is returned.
			String deviceName = request.getParameter("de");

			if(result.getMetaData() != null){
				deviceName = result.getMetaData().getHostName();
			}

			return deviceName;
		} catch (Exception e){
			// Ignore the exception
		}
		// Reached only after an exception, such as a null result or request.
		return new String(N_A);
	}

	// Builds the 'app' to return to report page.
	public static String appName(YCrashResult result, HttpServletRequest request){
		try{

			String appName = request.getParameter("app");

			if(result.getMetaData() != null){
				// When metadata exists, a blank app name becomes '-' rather than falling back to
				// the request parameter.
				appName = StringUtil.isValid(result.getMetaData().getAppName()) ? result.getMetaData().getAppName() : "-";
			}

			return appName;
		} catch (Exception e){
			// Ignore the exception
		}
		return new String(N_A);
	}

	// Builds the 'analysisTime' to return to report page.
	public static String time(YCrashResult result){
		try {
			// Any exception here, including one from a null top result, falls back to the time
			// encoded in the storage path.
			return result.getTopResult().getTime();
		} catch (Exception e){
			return timeFromStoragePath(result);
		}
	}

	/**
	 * Returns the time from the storage path
	 * @param result
	 * @return
	 */
	private static String timeFromStoragePath(YCrashResult result){
		try {
			String storagePath = result.getStoragePath();
			WhereWhenWho www = StoreMan.generateWWW(storagePath);
			StringBuilder timeBuilder = new StringBuilder();
			// The ts field is split on '-' and each of the first three parts is padded to two
			// digits, so "9-5-30" becomes 09:05:30. Fewer than three parts throws, which gives
			// n/a.
			String[] ts = www.ts.split("-");
			timeBuilder.append(ts[0].length() > 1 ? ts[0] : TIME_PREFIX + ts[0]).append(COLON)
					.append(ts[1].length() > 1 ? ts[1] : TIME_PREFIX + ts[1]).append(COLON)
					.append(ts[2].length() > 1 ? ts[2] : TIME_PREFIX + ts[2]);
			return timeBuilder.toString();
		} catch (Exception e){
			return N_A;
		}
	}

	public static String date(YCrashResult result){
		try {
			String storagePath = result.getStoragePath();
			WhereWhenWho www = StoreMan.generateWWW(storagePath);
			return new DateFormatSymbols().getShortMonths()[Integer.valueOf(www.mm) - 1] + "' " + www.dd;
		} catch (Exception e){
			return EMPTY_STRING;
		}
	}
}
