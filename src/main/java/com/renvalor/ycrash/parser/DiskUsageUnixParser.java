/*
 * Unix implementation of DiskUsageParser that turns df output into DFData records, one per
 * filesystem. parse classifies every line with computeLineType: a line starting with a filesystem
 * name opens and appends a new record, a line starting with a digit supplies the numbers for the
 * record opened last, and header or blank lines are dropped. Both line readers rely on the same
 * column order, total, used, available, Use%, mount point, and read only the total, the percentage
 * and the mount point. Failures inside a line are logged, and the record keeps whatever was set
 * before the failure.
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

public class DiskUsageUnixParser extends DiskUsageParser {

	private static final Logger s_logger = LogManager.getLogger(DiskUsageParser.class);

	public final static String PERCENTAGE = "%";
	public final static String USE_PERCENTAGE = "Use%";

	public enum LineType {
		HEAD_LINE, ACTUAL_LINE, CONTINUATION_LINE, OTHER;
	}

	/**
	 * Sample output for the df
	 * command. Filesystem 1K-blocks Used Available Use% Mounted on
	 * /dev/mapper/vg_centos-lv_root 15351696 14553344 797352 95% /
	 * devtmpfs 1867220 0 1867220 0% /dev tmpfs 1877168 148 1877020 1% /dev/shm
	 * tmpfs 1877168 8948 1868220 1% /run tmpfs 1877168 0 1877168 0% /sys/fs/cgroup
	 * /dev/xvda1 487652 182672 269284 41% /boot
	 */
	@Override
	public List<DFData> parse(List<String> content) {
		List<DFData> dfDatas = new ArrayList<>();

		// Only filled if a continuation line precedes every filesystem line, and it is never
		// returned.
		DFData dfData = new DFData();
		try {
			for (String line : content) {
				LineType lineType = computeLineType(line);

				switch (lineType) {
				// A new record is appended before parsing, so it stays in the list even if its
				// line fails partway.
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
				case HEAD_LINE:
				case OTHER:
				default:
				}
			}
		} catch (Exception e) {
			// Records built before the exception are still returned.
			s_logger.error("Failed to DFParser: " + ExceptionUtil.getDetails(e));
		}
		return dfDatas;
	}

	/**
	 * Handles the second half of a wrapped entry: the line begins at the total column because the
	 * filesystem name was on the previous line.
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

			// A lone token means df put only the name on this line, and the numbers follow on the
			// next one.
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
			// An unparsable percentage throws into the catch below, so the mount point after it is
			// not set.
			parseUseAvailPercentage(dfData, usePercentage);

			// Mounted on
			String mountedOn = (String) tokenizer.nextElement();
			parseMountedOn(dfData, mountedOn);

		} catch (Exception e) {
			s_logger.error("Failed to parseActualLine: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Treats the 1K-blocks value as kilobytes, converts it to BytesFormatter's preferred unit,
	 * rounds it and stores it as text with the unit name appended. The original kilobyte figure
	 * goes into the raw total, and a non-numeric token is logged with neither field set.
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
	 * Takes the number before '%', rounds it and sets available to 100 minus it; '41%' gives used
	 * 41 and available 100 minus that.
	 */
	private static void parseUseAvailPercentage(DFData dfData, String usePercentangeString) {
		String usedPercentageString = ParserUtil.ploughFromStart(usePercentangeString, PERCENTAGE);
		float used = Float.valueOf(usedPercentageString);
		used = TopAnalyzer.round(used);
		dfData.setUsed(used);
		dfData.setAvailable(100F - used);
	}

	/**
	 * Checks run in this order: a blank line is OTHER, any line containing 'Use%' is the header, a
	 * digit first means a wrapped entry's numbers, and anything else starts a filesystem entry.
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
