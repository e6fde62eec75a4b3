/*
 * Turns vmstat output into one VMStatData: the first column-heading line fixes the column names,
 * and data lines are kept only when their whitespace-separated token count equals the number of
 * headings. It returns null when neither headings nor rows were recorded.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.vmstat.VMStatData;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMStatParser {
	private static final Logger s_logger = LogManager.getLogger(VMStatParser.class);

	public static enum LineType {
		HEADER, ROW, OTHER
	};
	
	public static final String DASH_DASH = "---";
	public static final String MEMORY = "memory";
	public static final String US = "us";
	
	public static VMStatData parse(List<String> content) {
		VMStatData data = new VMStatData();
		
		for(String line : content) {
			LineType lineType = computeLineType(line);
			
			switch (lineType) {
				case HEADER : 
					buildHeader(data, line);
					break;
				case ROW : 
					buildRow(data, line);
					break;
				default :
					break;
			}
		}
		
		// This is null when the input held no vmstat table, as long as VMStatData leaves both
		// getters null until they are set.
		if (data.getHeaderElements() == null && data.getRows() == null) {
			return null;
		}
		
		return data;
	}
	
	private static List<String> parseRowElements(String line) {
		StringTokenizer tokenizer = new StringTokenizer(line, " ");
		List<String> rowElements = new ArrayList<String>();
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			rowElements.add(token);
		}
		
		return rowElements;
	}
	
	protected static void buildRow(VMStatData data, String line) {
		List<String> row = parseRowElements(line);
		
		// A row whose field count differs from the heading count is dropped, so truncated or
		// malformed lines do not shift columns.
		if (data.headerElementsSize() == row.size()) {
			data.addRow(row);
		}
	}

	protected static void buildHeader(VMStatData data, String line) {
		// vmstat repeats its headings periodically, and only the first heading line is kept.
		if (data.getHeaderElements() != null) {
			return;
		}
		
		List<String> row = parseRowElements(line);
		
		data.setHeaderElements(row);
	}

	protected static LineType computeLineType(String line) {
		try {
			line = line.trim();
			
			if (!StringUtil.isValid(line)) {
				return LineType.OTHER;
			}
			
			// The group line, such as "procs ---memory---", contains dashes and is skipped. The
			// column line is recognised by its "us" column, and purely numeric lines count as
			// rows.
			if (line.contains(DASH_DASH)) {
				return LineType.OTHER;
			}
			if (line.contains(US)) {
				return LineType.HEADER;
			}
			
			return LineType.ROW;
		} catch (Exception e) {
			return LineType.OTHER;
		}
	}
}
