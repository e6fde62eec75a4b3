/*
 * Detects the GC log format by running format checks in a fixed order, pre-parses the lines for
 * the first matching format under the time filter, and returns that parser's result if it has at
 * least one event. If no format parser yields events, each line is fed to a fresh GCLineParser
 * along with a shared peeking iterator. Every run that gets past the null and line-break checks
 * then goes through the finally block, which marks parsing complete, logs a low event-to-line
 * percentage, sorts the events and post-processes them. A separate static helper runs garbagecat
 * on a file, reads its ".pp" output and deletes the gcdb working files.
 */
package com.renvalor.diamondgc.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.framework.TechnicalOppurtunity;
import com.renvalor.framework.api.NoLineBreaksValidator;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipselabs.garbagecat.Main;

public class DiamondGCParserOrchestrator
{
	private static final Logger	s_logger					= LogManager.getLogger(DiamondGCParserOrchestrator.class);
	public static final int		TOTAL_LINES_TO_INVESTIGATE	= 300;

	// THRESHOLD_PERCENTAGE is an indicator of good parsing.
	// A parse percentage at or below this value is logged as an error.
	public static final int		THRESHOLD_PERCENTAGE		= 1;
	/**
	 * Applied in place of THRESHOLD_PERCENTAGE when the resulting GCLog reports itself as G1.
	 */
	public static final int		G1_THRESHOLD_PERCENTAGE		= 1;

	public DiamondGCParserOrchestrator()
	{

	}

	/**
	 * Same as the full overload with no time filter and no extra parameters.
	 */
	public GCLog parse(final List<String> lines)
	{
		return this.parse(lines, null, null);
	}

	public GCLog parse(final List<String> lines, final TimeFilterInput tf)
	{
		return this.parse(lines, tf, null);
	}

	/**
	 * Each format check sees the lines as left by the previous branch: once a branch runs
	 * PreParser, later checks and the fallback work on its output.
	 */
	public GCLog parse(List<String> lines, final TimeFilterInput tf, final OtherParameters oParams)
	{
		final long startTime = System.currentTimeMillis();

		// A null list returns this empty log at once, before the try. It is then not marked
		// complete, sorted or post-processed.
		GCLog gcLog = new GCLog();
		gcLog.setOParams(oParams);
		if (lines == null) {
			return gcLog;
		}

		// If Line breaks are not present, lots of things will be messed up like Post processing. Hence do not continue.
		if (NoLineBreaksValidator.isNoLineBreaks(lines)) {
			// Logged and thrown before any parser runs, so no partial log is returned.
			s_logger.info("Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing");
			throw new IllegalStateException(
					"Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing");
		}

		try {
			if (G1GCParser.isG1GCLog(lines)) {
				s_logger.info("G1GCParser will be used");
				// The reassignment is kept even when G1GCParser finds no events, so the UniqueCMS
				// check below tests the G1-pre-parsed lines.
				lines = PreParser.parse(lines, GCParserType.G1GCParser, tf);

				final G1GCParser parser = new G1GCParser();
				gcLog = parser.parse(lines, oParams);
				if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
					// When no events were found, the remaining parsers are tried.
					return gcLog;
				}
			}

			if (UniqueCMSParser.isUniqueCMSGCLog(lines)) {
				s_logger.info("UniqueCMSParser will be used");
				lines = PreParser.parse(lines, GCParserType.UniqueCMSParser, tf);

				final UniqueCMSParser parser = new UniqueCMSParser();
				gcLog = parser.parse(lines, oParams);
				if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
					return gcLog;
				}
			}

			if (CompactFormatParser.isCompactGCLog(lines)) {
				s_logger.info("CompactFormatParser will be used");
				lines = PreParser.parse(lines, GCParserType.CompactFormatParser, tf);

				final CompactFormatParser parser = new CompactFormatParser();
				gcLog = parser.parse(lines, oParams);
				if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
					return gcLog;
				}
			}

			if (IBMGCParser.isIBMGCLog(lines)) {
				s_logger.info("IBMGCParser will be used");
				lines = PreParser.parse(lines, GCParserType.IBMGCParser, tf);

				final IBMGCParser parser = new IBMGCParser();
				gcLog = parser.parse(lines, oParams);
				if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
					return gcLog;
				}
			}

			if (IBMOldGCParser.isIBMOldGCLog(lines)) {
				s_logger.info("IBM Old GC Parser will be used");
				lines = PreParser.parse(lines, GCParserType.IBMOldGCParser, tf);

				final IBMOldGCParser parser = new IBMOldGCParser();
				gcLog = parser.parse(lines, oParams);
				if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
					return gcLog;
				}
			}

			// The PreParser type is looked up from the chosen parser's class name. The unified
			// flag is set before the event check, so it stays on a log that is passed on to later
			// branches.
			final Java9GCLogType java9GCLogType = Java9GCLogType.isJava9GCLog(lines);
			if (java9GCLogType != Java9GCLogType.NONE) {
				s_logger.info(java9GCLogType + " will be used");
				final Java9GCParser parser = Java9GCLogType.getParser(java9GCLogType);

				lines = PreParser.parse(lines, GCParserType.getParserType(parser.getClass().getName()), tf);

				parser.getClass().getName();
				gcLog = parser.parse(lines, oParams);

				gcLog.setUnifiedGCLog(Boolean.TRUE);

				if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
					return gcLog;
				}
			}

			if (HPGCParser.isHPGCLog(lines)) {
				s_logger.info("HP GC Parser will be used");
				lines = PreParser.parse(lines, GCParserType.HPGCParser, tf);

				final HPGCParser parser = new HPGCParser();
				gcLog = parser.parse(lines, oParams);
				if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
					return gcLog;
				}
			}

			final AndroidGCLogType androidGCLogType = AndroidGCLogType.isAndroidGCLog(lines);
			if (androidGCLogType != AndroidGCLogType.NONE) {
				s_logger.info("Android Parser will be used");
				lines = PreParser.parse(lines, GCParserType.AndroidGCLogParser, tf);

				final AndroidGCLogParser androidParser = AndroidGCLogType.getParser(androidGCLogType);
				gcLog = androidParser.parse(lines, oParams);

				if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
					return gcLog;
				}
			}

			// Zing and jstat branches skip PreParser, and ZingGCParser is not given oParams.
			if (ZingGCParser.isZingGCLog(lines)) {
				s_logger.info("Using ZingGCParser");
				final ZingGCParser parser = new ZingGCParser();
				gcLog = parser.parse(lines);

				if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
					return gcLog;
				}
			}

			if (JStatParser.isJStatData(lines)) {
				s_logger.info("Using JStatParser");
				final JStatParser parser = new JStatParser();
				gcLog = parser.parse(lines, oParams);

				if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
					return gcLog;
				}
			}

			s_logger.info("Global Line Parser will be used");
			lines = PreParser.parse(lines, GCParserType.GCLineParser, tf);

			// Global Line Parser
			final PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());
			// The fallback writes into whatever GCLog the last attempted format parser returned,
			// or the initial empty one. GCLineParser gets this iterator, so any lines it advances
			// past are not visited again by this loop.
			String currentLine = null;
			boolean isAtleaseOneLineParsed = Boolean.FALSE;
			while (iterator.hasNext()) {
				currentLine = iterator.next();
				try {
					// A new GCLineParser per line keeps no state between lines. Exceptions and
					// StackOverflowError from one line are logged, and the loop goes on with the
					// next line.
					if (new GCLineParser().parse(currentLine, iterator, gcLog)) {
						isAtleaseOneLineParsed = Boolean.TRUE;
					}
				}
				catch (final Exception | StackOverflowError e) {
					// Exception is getting handled to continue parsing the remaining lines in the file
					s_logger.error("Failed to parse the line: " + currentLine + ","
							+ ExceptionUtil.getBriefDetails(e));
				}
			}

			// Reached only when no call returned true; the log is still returned and
			// post-processed.
			if (!isAtleaseOneLineParsed) {
				s_logger.info("Unable to parse any line in the log file. Please check format of the GC log file. file location");
			}
		}
		finally {
			// Also runs when a format parser throws; the exception then propagates after sorting
			// and post-processing of the current gcLog.
			gcLog.setParsingComplete(Boolean.TRUE);

			final int numberOfEvents = gcLog.getGcEvents() != null ? gcLog.getGcEvents().size() : 0;
			// lines here is the last reassigned list, so the ratio uses the pre-parsed line count,
			// not the caller's.
			final int percentage = GCUtil.percentage(numberOfEvents, lines.size());

			// && binds tighter than ||, so this reads as (not G1 and at or below THRESHOLD) or (G1
			// and at or below the G1 threshold). For example, a non-G1 log at 1% is logged.
			if (!gcLog.isG1GCLog() && percentage <= THRESHOLD_PERCENTAGE
					|| (gcLog.isG1GCLog() && percentage <= G1_THRESHOLD_PERCENTAGE)) {
				s_logger.error(TechnicalOppurtunity.LESS_EVENTS
						.logMessage() + ", parse percentage: " + percentage + "%");
			}

			// Events are sorted before PostParser sees them.
			GCEventsSorter.sort(gcLog);
			PostParser.parse(lines, gcLog, tf);
		}

		s_logger.info("Parsing time: " + (System.currentTimeMillis() - startTime));
		return gcLog;
	}

	/**
	 * Static and synchronized because garbagecat's output and gcdb files sit in the working
	 * directory shared by all callers. It passes "-p" and the path to garbagecat's Main, then
	 * reads the result from the path plus ".pp".
	 */
	private static synchronized List<String> preProcess(final String filePath)
	{
		try {
			final String[] args = new String[]
			{ "-p", filePath };
			Main.main(args);

			final String preProcessedfilePath = filePath + ".pp";

			return FileUtil.readFileContents(preProcessedfilePath);
		}
		catch (final Exception e) {
			// Failures are only logged; control falls through to the final error log and a null
			// return.
			s_logger.error("Cat failed to parse: " + filePath + "because of: " + ExceptionUtil.getDetails(e));
		}
		finally {
			// Runs on success as well as failure. Each file is made writable before deletion, and
			// a failed delete is only logged.
			File aFile = new File("gcdb.lck");
			if (aFile.exists()) {
				aFile.setWritable(Boolean.TRUE);
				if (!aFile.delete()) {
					s_logger.info("Failed to delete Lock File");
				}
			}
			aFile = new File("gcdb.properties");
			if (aFile.exists()) {
				aFile.setWritable(Boolean.TRUE);
				if (!aFile.delete()) {
					s_logger.info("Failed to delete gcdb.properties File.");
				}
			}

			aFile = new File("gcdb");
			if (aFile.exists()) {
				aFile.setWritable(Boolean.TRUE);
				if (!aFile.delete()) {
					s_logger.info("Failed to delete gcdb File.");
				}
			}

			aFile = new File("gcdb.script");
			if (aFile.exists()) {
				aFile.setWritable(Boolean.TRUE);
				if (!aFile.delete()) {
					s_logger.info("Failed to delete gcdb.script File.");
				}
			}
		}

		// Reached only after the catch block, since a successful read returns from the try.
		s_logger.error("Pre-processing failed!");
		return null;
	}

	private boolean isPreProcessingRequired(final List<String> lines)
	{
		// True when GCLineParser reports it cannot parse the given lines.
		return !new GCLineParser().canParse(lines);
	}
}
