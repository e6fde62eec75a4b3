package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.ps.PSData;
import com.renvalor.ycrash.entity.ps.PSTable;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads ps output (ps -ef, ps aux, ps -eo pid,...,args) into pid -> full command line. The header names
 * the PID column; the last column (CMD, COMMAND, ARGS) takes the rest of the line.
 */
public class PSParser {
	private static final Logger s_logger = LogManager.getLogger(PSParser.class);

	public static final String PID = "PID";

	public static PSTable parse(List<String> content) {
		PSTable table = new PSTable();
		int pidIndex = -1;
		int columns = 0;
		for (String line : content) {
			try {
				String trimmed = line.trim();
				if (trimmed.isEmpty()) {
					continue;
				}
				String[] tokens = trimmed.split("\\s+");
				if (Arrays.asList(tokens).contains(PID)) {
					pidIndex = Arrays.asList(tokens).indexOf(PID);
					columns = tokens.length;
					continue;
				}
				if (pidIndex < 0) {
					continue;
				}
				String[] values = trimmed.split("\\s+", columns);
				if (values.length < columns) {
					continue;
				}
				long pid = Long.parseLong(values[pidIndex]);
				table.getPSDatas().put(pid, new PSData(pid, values[columns - 1]));
			} catch (Exception e) {
				s_logger.error("Failed to parse ps line: " + line + ", " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return table;
	}
}
