/*
 * Turns the lines of Unix df output into one DFData per filesystem, holding its total size, its
 * used and available percentages and its mount point. parse classifies each line with
 * computeLineType. A line that starts with a filesystem name opens and appends a new record, and a
 * line that starts with a digit goes to parseContinuationLine, which fills the record opened last.
 * The line parsers catch and log their own failures, so a bad line leaves a partly filled record
 * and the rest of the input is still read.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.entity.df.DFData;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DFParser {

	private static final Logger s_logger = LogManager.getLogger(DFParser.class);

	public final static String PERCENTAGE = "%";
	public final static String USE_PERCENTAGE = "Use%";

	public enum LineType {
		HEAD_LINE, ACTUAL_LINE, CONTINUATION_LINE, OTHER;
	}

	public static List<DFData> parse(List<String> content) {
		List<DFData> dfDatas = new ArrayList<>();

		// Receives values only if a continuation line comes before any filesystem line, and it is
		// never added to the result.
		DFData dfData = new DFData();
		try {
			for (String line : content) {
				LineType lineType = computeLineType(line);

				switch (lineType) {
				case ACTUAL_LINE: {
					dfData = new DFData();
					dfDatas.add(dfData);
					parseActualLine(dfData, line);
					break;
				}
				case CONTINUATION_LINE: {
					parseContinuationLine(dfData, line);
					break;
				}
				// Header, blank and unclassified lines carry no values and are skipped.
				case HEAD_LINE:
				case OTHER:
				default:
				}
			}
		} catch (Exception e) {
			// Records added before the failure are still returned.
			s_logger.error("Failed to DFParser: " + ExceptionUtil.getDetails(e));
		}
		return dfDatas;
	}

	/**
	 * Used when df wraps a long filesystem name onto a line of its own. The numbers then follow on
	 * the next line, starting at the total column, and are written into the record opened by that
	 * name.
	 */
	protected static void parseContinuationLine(DFData dfData, String line) {
		try {
			StringTokenizer tokenizer = new StringTokenizer(line);
			tokenizer.countTokens();

			// Totals
			String total = (String) tokenizer.nextElement();
			parseTotal(dfData, total);

			// nextElement so as to skip the used available

			tokenizer.nextElement();

			// nextElement so as to skip the used available
			tokenizer.nextElement();

			// Used Percentage
			String usePercentage = (String) tokenizer.nextElement();
			parseUseAvailPercentage(dfData, usePercentage);

			// Mounted on
			String mountedOn = (String) tokenizer.nextElement();
			parseMountedOn(dfData, mountedOn);
		} catch (Exception e) {
			s_logger.error("Failed to parseActualLine: " + ExceptionUtil.getDetails(e));
		}
	}

	protected static void parseActualLine(DFData dfData, String line) {
		try {
			StringTokenizer tokenizer = new StringTokenizer(line);
			// Token length
			int tokensLength = tokenizer.countTokens();

			String fileSystem = (String) tokenizer.nextElement();
			dfData.setFileSystem(fileSystem);

			// df printed only the name here; its numbers arrive on the following continuation
			// line.
			if (tokensLength <= 1) // filesystem taking a whole line
				return;

			// Totals
			String total = (String) tokenizer.nextElement();
			parseTotal(dfData, total);

			// nextElement so as to skip the used available
			tokenizer.nextElement();
			// nextElement so as to skip the used available
			tokenizer.nextElement();

			// Used Percentage
			String usePercentage = (String) tokenizer.nextElement();
			// The percentage parser does not catch its own errors, so a bad Use% token lands in
			// the catch below and the mount point is left unset.
			parseUseAvailPercentage(dfData, usePercentage);

			// Mounted on
			String mountedOn = (String) tokenizer.nextElement();
			parseMountedOn(dfData, mountedOn);

		} catch (Exception e) {
			s_logger.error("Failed to parseActualLine: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Reads the 1K-blocks column as kilobytes, converts it to the unit BytesFormatter prefers for
	 * that size, rounds it and stores the number with the unit name appended. The unconverted
	 * kilobyte value is kept as the raw total, and a non-numeric token leaves both fields unset.
	 */
	protected static void parseTotal(DFData dfData, String totalString) {
		try {
			float totalInKB = Float.parseFloat(totalString);
			BytesFormatter.Format preferredFormat = BytesFormatter.preferedFormat(totalInKB);
			float totalInpreferredFormat = BytesFormatter.convertTo(totalInKB, BytesFormatter.Format.kb,
					preferredFormat);

			totalInpreferredFormat = TopAnalyzer.round(totalInpreferredFormat);
			String grandTotal = totalInpreferredFormat + String.valueOf(preferredFormat);
			dfData.setTotal(grandTotal);
			dfData.setRawTotal(totalInKB);
		} catch (Exception e) {
			s_logger.error(
					"Failed to parseTotal: " + ExceptionUtil.getBriefDetails(e) + ", " + totalString);
		}
	}

	private static void parseMountedOn(DFData dfData, String mountedOn) {
		dfData.setMountedOn(mountedOn);
	}

	/**
	 * Keeps the part before '%' and stores the rounded value as used and its complement as
	 * available: '95%' gives used 95 and available 100 minus that.
	 */
	private static void parseUseAvailPercentage(DFData dfData, String usePercentangeString) {
		String usedPercentageString = ParserUtil.ploughFromStart(usePercentangeString, PERCENTAGE);
		float used = Float.valueOf(usedPercentageString);
		used = TopAnalyzer.round(used);
		dfData.setUsed(used);
		dfData.setAvailable(100F - used);
	}

	/**
	 * The header test runs before the first-character test. A line such as '15351696 14553344
	 * 797352 95% /' is a continuation, while '/dev/xvda1 487652 ...' opens a new record.
	 */
	public static LineType computeLineType(String line) {
		line = line.trim();
		if (line.isEmpty())
			return LineType.OTHER;

		if (line.contains(USE_PERCENTAGE))
			return LineType.HEAD_LINE;

		char firstCharacter = line.charAt(0);
		if (Character.isDigit(firstCharacter))
			return LineType.CONTINUATION_LINE;

		return LineType.ACTUAL_LINE;
	}
}
