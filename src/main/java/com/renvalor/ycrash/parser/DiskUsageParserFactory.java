/*
 * Picks a disk-usage parser from a header keyword found in the first five lines: 'FreeSpace'
 * selects the Windows parser and 'Available' the Unix one, and FreeSpace is tested first on each
 * line. Returns null when neither keyword appears, or on any exception.
 */
package com.renvalor.ycrash.parser;

import java.util.List;

public class DiskUsageParserFactory {

	public static final int LINES_TO_PARSE = 5;
	public static final String AVAILABLE = "Available";
	public static final String FREESPACE = "FreeSpace";

	public static DiskUsageParser chooseDiskUsageParser(List<String> content) {
		try {
			int linesToParse = Math.min(LINES_TO_PARSE, content.size());
			int counter = 0;
			for (String line : content) {
				if (++counter > linesToParse) // parsing the first few lines is enough to detect the type
					break;

				if (line.contains(FREESPACE)) {
					return new DiskUsageWindowsParser();
				}
				if (line.contains(AVAILABLE)) {
					return new DiskUsageUnixParser();
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}
}
