/*
 * Static helpers that turn text values into display strings. They compute a size percentage from
 * two byte-size strings with their commas removed, shorten strings to 80 characters, and render a
 * number of bytes in human-readable form. They also HTML-escape a description, cut at a keyword
 * marker when one is found. Every method logs its own exceptions and returns a fallback value
 * instead of throwing.
 */
package com.renvalor.heaphero.matpower.scraper;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MScraperUtil
{
	public static final Logger s_logger = LogManager.getLogger(MScraperUtil.class);

	public static final String NONE = "";
	public static final String COMMA = ",";
	public static final String EQUALS = "=";
	public static final int EQUALS_LEN = EQUALS.length();

	public static final int FIELD_LENGTH = 80;
	public static final String KEYWORDS = " Keywords ";

	/**
	 * Both strings have their commas removed and are converted to bytes by BytesFormatter; for
	 * example, sizes of 50 and 200 bytes give 25.0. Any exception is logged and 0 is returned,
	 * while a zero heap size gives a floating-point Infinity or NaN rather than an exception.
	 */
	public static double computePercentage(String objectSizeString, String heapSizeString)
	{
		try
		{
			double objectSize = BytesFormatter.convertToBytes(objectSizeString.replaceAll(COMMA, NONE));
			double heapSize = BytesFormatter.convertToBytes(heapSizeString.replaceAll(COMMA, NONE));

			return (objectSize * 100.0) / heapSize;
		}
		catch (Exception e)
		{
			s_logger.error("Failed to computePercentage: " + ExceptionUtil.getDetails(e));
		}
		return 0;
	}

	public static String prettyPercent(String objectSizeString, String heapSizeString)
	{
		try
		{
			double objectSize = BytesFormatter.convertToBytes(objectSizeString.replaceAll(COMMA, NONE));
			double totalSize = BytesFormatter.convertToBytes(heapSizeString.replaceAll(COMMA, NONE));

			double percent = (objectSize * 100.0) / totalSize;

			// Percentages from 0.1 upward are shown with one decimal. For example, 5 bytes of
			// 10,000 gives 0.05, so a nonzero object falls through to the HTML-escaped "<0.1%",
			// and only a zero object size shows "0.0%".
			if (percent >= 0.1)
			{
				return String.format("%.1f%%", percent);
			}
			else if (objectSize != 0)
			{
				return "&#60;0.1%";
			}
			else
			{
				return "0.0%";
			}
		}
		catch (Exception e)
		{
			s_logger.error("Failed to compute prettyPercentage: " + objectSizeString + ", " + heapSizeString + ", " + ExceptionUtil.getDetails(e));
		}
		// The empty string is the fallback when either size cannot be converted.
		return NONE;
	}

	/**
	 * Input that StringUtil.isValid rejects becomes the empty string, and anything longer than
	 * FIELD_LENGTH keeps only its first 80 characters.
	 */
	public static String trim(String input)
	{
		try
		{
			if (!StringUtil.isValid(input))
			{
				return NONE;
			}
			else if (input.length() <= FIELD_LENGTH)
			{
				return input;
			}
			return input.substring(0, FIELD_LENGTH);
		}
		catch (Exception e)
		{
			s_logger.error("Failed to trim: " + input + ", because: " + ExceptionUtil.getDetails(e));
		}
		return input;
	}

	public static String smartBytes(String input)
	{
		try
		{
			// If ParserUtil.ploughFromLast finds nothing for "=" it returns null, and the whole
			// input is parsed instead.
			String sizeText = ParserUtil.ploughFromLast(input, EQUALS, EQUALS_LEN);
			if (sizeText == null)
			{
				sizeText = input;
			}

			// Commas are removed before Long.valueOf, so "1,024" parses as 1024; a non-numeric
			// value throws and yields "n/a".
			sizeText = sizeText.trim().replace(COMMA, NONE);
			long value = Long.valueOf(sizeText);

			return BytesFormatter.toStringInputInBytes(value);
		}
		catch (Exception e)
		{
			s_logger.error("Failed to convert: " + ExceptionUtil.getDetails(e));
		}

		return "n/a";
	}

	/**
	 * Both the shortened text and the fallback full text are HTML-escaped, so callers always
	 * receive markup-safe output. The full text is used when ploughFromStart returns null or
	 * throws.
	 */
	public static String trimMemLeakDescription(String text)
	{
		String result = null;

		try
		{
			result = ParserUtil.ploughFromStart(text, KEYWORDS);
			if (result != null)
			{
				return StringEscapeUtils.escapeHtml4(result);
			}
		}
		catch (Exception e)
		{
			s_logger.error("Failed to trimDescription: " + ExceptionUtil.getDetails(e));
		}

		return StringEscapeUtils.escapeHtml4(text);
	}
}
