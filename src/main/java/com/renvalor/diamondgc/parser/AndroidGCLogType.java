/*
 * Decides whether a log is Android GC output and, if so, which parser reads it. At most
 * TOTAL_LINES_TO_INVESTIGATE lines are scanned. A line matches when it contains both " freed " and
 * " paused ", and any scanned line containing "I/art" selects ART over Dalvik. getParser turns the
 * chosen type into a new parser instance.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum AndroidGCLogType
{
	/**
	 * NONE means no Android format was found, and getParser rejects it.
	 */
	DALVIK_LOG_PARSER, ART_LOG_PARSER, NONE;

	public static final String			FREED              	= " freed ";
	public static final int				FREED_LEN          	= FREED.length();

	public static final String			PAUSED             	= " paused ";
	public static final int				PAUSED_LEN         	= PAUSED.length();

	public static final String			COMMA_SPACE        	= ", ";
	public static final String			I_ART              	= "I/art";

	private static final Logger			s_logger			= LogManager.getLogger(AndroidGCLogParser.class);
	/**
	 * Number of matching lines that ends the scan early with a decision.
	 */
	public static final int				MATCHING_LINE_COUNT	= 5;

	public static AndroidGCLogParser getParser(final AndroidGCLogType type)
	{
		switch (type) {
			case DALVIK_LOG_PARSER:
				return new DalvikGCLogParser();
			case ART_LOG_PARSER:
				return new ARTGCLogParser();
			case NONE:
				throw new IllegalArgumentException("Unable to find Android Parser");
			default:
				throw new IllegalArgumentException("Unable to find Android Parser");
		}
	}

	public static AndroidGCLogType isAndroidGCLog(final List<String> lines)
	{
		try {
			if (lines == null || lines.size() == 0) {
				return NONE;
			}

			// Example: a 1000-line log is scanned only up to its first 300 lines.
			final int investigationLineCount = Math.min(lines.size(), DiamondGCParserOrchestrator.TOTAL_LINES_TO_INVESTIGATE);
			boolean isArt = Boolean.FALSE;
			int matchingLines = 0;

			for (int counter = 0; counter < investigationLineCount; counter++) {
				final String line = lines.get(counter);
				if (AndroidGCLogType.isAndroidGCLogLine(line)) {
					matchingLines++;
				}
				// Checked on every scanned line, matching or not, but only lines read before a
				// decision count.
				if (line.contains(I_ART)) {
					isArt = Boolean.TRUE;
				}

				// Several matching lines are required before deciding on the log type.
				if (matchingLines >= MATCHING_LINE_COUNT) {
					if (isArt) {
						return ART_LOG_PARSER;
					}
					else {
						return DALVIK_LOG_PARSER;
					}
				}
			}
			// Example: a 4-line input with 2 matching lines is accepted, but a 10-line input with
			// 4 matching lines gives NONE.
			if (matchingLines > 0 && investigationLineCount <= MATCHING_LINE_COUNT) {
				// Small inputs are accepted with fewer matching lines.
				if (isArt) {
					return ART_LOG_PARSER;
				}
				else {
					return DALVIK_LOG_PARSER;
				}
			}

			return NONE;
		}
		catch (final Exception e) {
			// A null line makes contains throw, so it ends here as NONE.
			s_logger.error("Failed in isAndroidGCLog() method: " + ExceptionUtil.getBriefDetails(e));
			return NONE;
		}
	}

	public static boolean isAndroidGCLogLine(final String logLine)
	{
		// The markers carry their surrounding spaces, so a bare "freed" inside another word does
		// not match.
		return StringUtil.isValid(logLine) && logLine.contains(AndroidGCLogType.FREED)
				&& logLine.contains(AndroidGCLogType.PAUSED);
	}
}
