/*
 * Extracts substrings around markers found with indexOf or lastIndexOf. Methods that look for a
 * start marker return null when it is absent. Every method catches exceptions, such as a null line
 * or an index past the string's end, logs them and returns null. In the plough and ploughFromLast
 * methods, startTextLength is the number of characters skipped from the match's start, independent
 * of startText's length.
 */
package com.renvalor.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StringParserUtil {
	private static final Logger s_logger = LogManager.getLogger(StringParserUtil.class);
	
	public static String plough(String currentLine, String startText, int startTextLength, String endText) {
		try {
			int startIndex = currentLine.indexOf(startText);
			if(startIndex == -1)
				return null;
			
			// The end marker is searched only after the skipped text, and if absent the value runs
			// to the line's end: plough("a=1;b=2", "b=", 2, ";") finds the start at 4, skips to 6,
			// finds no ";" and returns "2".
			int endIndex = currentLine.indexOf(endText, startIndex + startTextLength);
			if(endIndex == -1)
				endIndex = currentLine.length();
				
			return currentLine.substring(startIndex + startTextLength, endIndex);
		} catch(Exception e) {
			s_logger.error("Failed to plough the value: " + currentLine + ", " + startText + ", " + startTextLength + ", " + endText + " - because: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public static String plough(String currentLine, int fromIndex, String startText, int startTextLength, String endText) {
		try {
			// Same as the previous overload, but the start marker is searched from fromIndex
			// onward, which lets a caller step past earlier matches.
			int startIndex = currentLine.indexOf(startText, fromIndex);
			if(startIndex == -1)
				return null;
			
			int endIndex = currentLine.indexOf(endText, startIndex + startTextLength);
			if(endIndex == -1)
				endIndex = currentLine.length();
				
			return currentLine.substring(startIndex + startTextLength, endIndex);
		} catch(Exception e) {
			s_logger.error("Failed to plough the value: " + currentLine + ", " + startText + ", " + startTextLength + ", " + endText + " - because: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	public static String plough(String currentLine, String startText, int startTextLength) {
		try {
			int startIndex = currentLine.indexOf(startText);
			if(startIndex == -1)
				return null;
			
			// Returns everything after the skipped text, e.g. ("k=v;x", "k=", 2) gives "v;x".
			return currentLine.substring(startIndex + startTextLength);
		} catch(Exception e) {
			s_logger.error("Failed to plough the value: " + currentLine + ", " + startText + ", " + startTextLength + ", - because: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	public static String plough(String currentLine, String startText) {
		try {
			int startIndex = currentLine.indexOf(startText);
			if(startIndex == -1)
				return null;
			
			// The result keeps the start marker itself.
			return currentLine.substring(startIndex);
		} catch(Exception e) {
			s_logger.error("Failed to plough the value: " + currentLine + ", " + startText + ", - because: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	public static String ploughFromStart(String currentLine, String endText) {
		try {			
			int endIndex = currentLine.indexOf(endText);
			if(endIndex == -1)
				return currentLine;
				
			return currentLine.substring(0, endIndex);
		} catch(Exception e) {
			s_logger.error("Failed to plough the value: " + currentLine + ", " + endText + ", - because: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	public static String ploughFromLast(String currentLine, String startText, int startTextLength, String endText) {
		try {
			// Uses the last start match: ("a/b/--c.txt", "/", 1, ".") takes the "/" at 3 and
			// returns "--c".
			int startIndex = currentLine.lastIndexOf(startText);
			if(startIndex == -1)
				return null;
			
			int endIndex = currentLine.indexOf(endText, startIndex + startTextLength);
			if(endIndex == -1)
				endIndex = currentLine.length();
				
			return currentLine.substring(startIndex + startTextLength, endIndex);
		} catch(Exception e) {
			s_logger.error("Failed to plough the value: " + currentLine + ", " + startText + ", " + startTextLength + ", " + endText + " - because: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	public static String ploughFromLast(String currentLine, String startText, int startTextLength) {
		try {
			int startIndex = currentLine.lastIndexOf(startText);
			if(startIndex == -1)
				return null;
			
			// ("a/b/--c.txt", "/", 1) gives "--c.txt"; S3Writer uses this to take an object's file
			// name.
			return currentLine.substring(startIndex + startTextLength);
		} catch(Exception e) {
			s_logger.error("Failed to plough the value: " + currentLine + ", " + startText + ", " + startTextLength + " - because: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public static String ploughBeforeLastIndex(String currentLine, String startText, int startTextLength) {
		try {
			int lastIndex = currentLine.lastIndexOf(startText);
			if(lastIndex == -1)
				return null;
			
			// Stops before the last match: ("a/b/c", "/", 1) gives "a/b".
			return currentLine.substring(0, lastIndex);
		} catch(Exception e) {
			s_logger.error("Failed to plough the value: " + currentLine + ", " + startText + ", " + startTextLength + " - because: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public static String ploughTillLastIndex(String currentLine, String startText, int startTextLength) {
		try {
			int lastIndex = currentLine.lastIndexOf(startText);
			if(lastIndex == -1)
				return null;
			
			// Keeps one character from the last match's start, so ("a/b/c", "/", 1) gives "a/b/";
			// for a longer marker only its first character is included.
			return currentLine.substring(0, lastIndex + 1);
		} catch(Exception e) {
			s_logger.error("Failed to plough the value: " + currentLine + ", " + startText + ", " + startTextLength + " - because: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

}
