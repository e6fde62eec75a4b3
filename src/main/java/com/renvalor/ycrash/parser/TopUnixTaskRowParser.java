/*
 * Static helpers, each consuming exactly one whitespace-separated token from a shared
 * StringTokenizer and converting it to a column value. The tokenizer's position is the only state
 * they share, so the calls must follow the column order of the row. parseCommand drains every
 * remaining token, so it has to come last.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.ycrash.entity.top.TaskType;

import java.util.StringTokenizer;

/**
 * Reads one column of a top task row from the tokenizer; the caller calls them in the header's order.
 */
public class TopUnixTaskRowParser {

	/**
	 * Throws NumberFormatException on a non-numeric token and NoSuchElementException when the row
	 * has run out of tokens, as the other single-token parsers here do.
	 */
	public static long parsePid(StringTokenizer tokenizer) {
		return Long.parseLong(tokenizer.nextToken());
	}

	public static String parseUser(StringTokenizer tokenizer) {
		return tokenizer.nextToken();
	}

	public static String parsePriority(StringTokenizer tokenizer) {
		return tokenizer.nextToken();
	}

	public static int parseNice(StringTokenizer tokenizer) {
		return Integer.parseInt(tokenizer.nextToken());
	}

	/**
	 * The three memory columns pass the raw token to BytesFormatter.convertToBytes, and its double
	 * is the column value.
	 */
	public static double parseVirtual(StringTokenizer tokenizer) {
		return BytesFormatter.convertToBytes(tokenizer.nextToken());
	}

	public static double parseRes(StringTokenizer tokenizer) {
		return BytesFormatter.convertToBytes(tokenizer.nextToken());
	}

	public static double parseShare(StringTokenizer tokenizer) {
		return BytesFormatter.convertToBytes(tokenizer.nextToken());
	}

	public static TaskType parseTaskType(StringTokenizer tokenizer) {
		return TaskType.fromCode(tokenizer.nextToken());
	}

	public static float parseCPU(StringTokenizer tokenizer) {
		return Float.parseFloat(tokenizer.nextToken());
	}

	public static float parseMem(StringTokenizer tokenizer) {
		return Float.parseFloat(tokenizer.nextToken());
	}

	public static String parseTime(StringTokenizer tokenizer) {
		return tokenizer.nextToken();
	}

	/**
	 * The rest of the row, tokens joined by one space.
	 */
	public static StringBuilder parseCommand(StringTokenizer tokenizer) {
		StringBuilder command = new StringBuilder();
		while (tokenizer.hasMoreTokens()) {
			// The separator goes in only before the second and later tokens, so runs of spaces
			// collapse to one: "java  -jar app.jar" becomes "java -jar app.jar". With no tokens
			// left, the builder stays empty.
			if (command.length() > 0) {
				command.append(" ");
			}
			command.append(tokenizer.nextToken());
		}
		return command;
	}
}
