/*
 * Splits macOS top log output into one TopData per sample, each started by a Processes: line. The
 * timestamp, Load Avg, CPU usage, PhysMem, header and task lines that follow fill that sample.
 * Lines before the first Processes: line are ignored. The task header records each column's name
 * and character position, and later task rows are cut at those positions, because a command may
 * contain spaces. A task's memory percent depends on PhysMem having been read earlier in the same
 * sample. A line that fails is logged and skipped.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.TaskType;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.TotalUsedFree;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * macOS "top -l" output; each sample begins with its "Processes:" line:
 * Processes: 512 total, 2 running, 510 sleeping, 2680 threads
 * 2021/03/07 10:15:30
 * Load Avg: 1.74, 1.90, 2.01
 * CPU usage: 5.12% user, 8.97% sys, 85.90% idle
 * MemRegions: ...
 * PhysMem: 15G used (2877M wired), 1090M unused.
 * PID    COMMAND          %CPU TIME     #TH  MEM    STATE    USER
 * 4120   java             12.5 00:10.12 40   512M   running  svc
 * Task columns are cut at the header words' positions, since the command may hold spaces.
 */
public class TopMacParser implements TopFormatParser {
	private static final Logger s_logger = LogManager.getLogger(TopMacParser.class);

	public static final String TIMESTAMP_FORMAT = "yyyy/MM/dd HH:mm:ss";

	@Override
	public List<TopData> parse(List<String> content) {
		List<TopData> topDatas = new ArrayList<TopData>();
		TopData topData = null;
		// columns and starts are parallel lists indexed alike. They persist across samples until
		// the next header.
		List<String> columns = null;
		List<Integer> starts = null;
		for (String line : content) {
			try {
				String trimmed = line.trim();
				if (trimmed.isEmpty()) {
					continue;
				}
				if (trimmed.startsWith("Processes:")) {
					topData = new TopData(OSType.MAC);
					topDatas.add(topData);
					parseProcesses(topData, trimmed);
				} else if (topData == null) {
					continue;
				} else if (trimmed.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(new SimpleDateFormat(TIMESTAMP_FORMAT).parse(trimmed));
					topData.setTimestamp(cal);
				} else if (trimmed.startsWith("Load Avg:")) {
					// "Load Avg: 1.74, 1.90, 2.01" splits on commas into three values, and each is
					// trimmed before parsing.
					for (String average : trimmed.substring("Load Avg:".length()).split(",")) {
						topData.addLoadAverage(Float.valueOf(average.trim()));
					}
				} else if (trimmed.startsWith("CPU usage:")) {
					List<CPUTypeUsage> usages = new ArrayList<CPUTypeUsage>();
					for (String part : trimmed.substring("CPU usage:".length()).split(",")) {
						String[] tokens = part.trim().split("\\s+");
						// Each comma part is "value label", as in "8.97% sys". Labels starting
						// with user or sys map to us and sy, and any other label is taken as idle.
						CPUType cpuType = tokens[1].startsWith("user") ? CPUType.us : tokens[1].startsWith("sys") ? CPUType.sy : CPUType.id;
						usages.add(new CPUTypeUsage(cpuType, Float.parseFloat(tokens[0].replace("%", ""))));
					}
					topData.addCpuTypesUsage(usages);
				} else if (trimmed.startsWith("PhysMem:")) {
					// "PhysMem: 15G used (2877M wired), 1090M unused." gives tokens "15G", "used",
					// "(2877M", "wired),", "1090M", "unused.". Token 0 is used and the
					// second-to-last token is free, and total is their sum.
					String[] tokens = trimmed.substring("PhysMem:".length()).trim().split("\\s+");
					double used = BytesFormatter.convertToBytes(tokens[0]);
					double free = BytesFormatter.convertToBytes(tokens[tokens.length - 2]);
					topData.setMemStats(new TotalUsedFree(used + free, used, free));
				} else if (trimmed.startsWith("PID") && trimmed.contains("COMMAND")) {
					columns = new ArrayList<String>();
					starts = new ArrayList<Integer>();
					for (String column : trimmed.split("\\s+")) {
						// Each header word is searched from one past the previous start, so a
						// repeated substring is found at its own place. Positions are taken from
						// the untrimmed line, the same form task rows are cut from.
						starts.add(line.indexOf(column, starts.isEmpty() ? 0 : starts.get(starts.size() - 1) + 1));
						columns.add(column);
					}
				} else if (columns != null && Character.isDigit(trimmed.charAt(0))) {
					// The raw line is passed, not the trimmed one, so that cut positions line up
					// with the header's.
					topData.addTopTask(parseTask(topData, line, columns, starts));
				}
			} catch (Exception e) {
				s_logger.error("Failed to parse Mac top line: " + line + ", " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return topDatas;
	}

	private static void parseProcesses(TopData topData, String line) {
		List<TaskTypeCount> counts = new ArrayList<TaskTypeCount>();
		for (String part : line.substring("Processes:".length()).split(",")) {
			String[] tokens = part.trim().split("\\s+");
			// "Processes: 512 total, 2 running, 510 sleeping, 2680 threads" sets the total to 512
			// and records running 2 and sleeping 510; "threads" and any other word is skipped.
			if (tokens[1].equals("total")) {
				topData.setTotalTasks(Integer.parseInt(tokens[0]));
			} else if (tokens[1].equals(TaskType.RUNNING.text()) || tokens[1].equals(TaskType.SLEEPING.text()) || tokens[1].equals(TaskType.STOPPED.text())) {
				counts.add(new TaskTypeCount(tokens[1].equals(TaskType.RUNNING.text()) ? TaskType.RUNNING
					: tokens[1].equals(TaskType.SLEEPING.text()) ? TaskType.SLEEPING : TaskType.STOPPED, Integer.parseInt(tokens[0])));
			}
		}
		// This list replaces any earlier counts on the sample.
		topData.setTaskTypesCount(counts);
	}

	private static TopTask parseTask(TopData topData, String line, List<String> columns, List<Integer> starts) {
		String pid = column(line, columns, starts, "PID");
		String mem = column(line, columns, starts, "MEM");
		float memPercent = 0f;
		// The percentage is computed only once PhysMem has given a positive total; otherwise it
		// stays 0.
		if (mem != null && topData.getMemStats() != null && topData.getMemStats().getTotal() > 0) {
			// Any + or - signs are removed before conversion. 512M against a total of 16384M gives
			// 100 * 512 / 16384 = 3.125.
			memPercent = (float) (100.0 * BytesFormatter.convertToBytes(mem.replace("+", "").replace("-", "")) / topData.getMemStats().getTotal());
		}
		String state = column(line, columns, starts, "STATE");
		String cpu = column(line, columns, starts, "%CPU");
		// State words starting with "run" or "stop" map to RUNNING and STOPPED. Anything else,
		// including a missing STATE column, is SLEEPING. A missing PID makes parseLong throw, so
		// the row is logged and skipped.
		return new TopTask(Long.parseLong(pid), column(line, columns, starts, "USER"), null, 0, 0, 0, 0,
			state != null && state.startsWith("run") ? TaskType.RUNNING : state != null && state.startsWith("stop") ? TaskType.STOPPED : TaskType.SLEEPING,
			cpu == null ? 0f : Float.parseFloat(cpu), memPercent, column(line, columns, starts, "TIME"), column(line, columns, starts, "COMMAND"));
	}

	/**
	 * The text from the column's header position to the next column's, trimmed; null when the column is absent.
	 */
	private static String column(String line, List<String> columns, List<Integer> starts, String name) {
		int index = columns.indexOf(name);
		// A row that ends before the column's start gives null instead of an exception.
		if (index < 0 || starts.get(index) >= line.length()) {
			return null;
		}
		// The last column runs to the end of the line. Every other column stops at the next
		// column's start, clipped to the line's length; with the sample header, TIME ends where
		// #TH begins.
		int end = index + 1 < starts.size() ? Math.min(starts.get(index + 1), line.length()) : line.length();
		return line.substring(starts.get(index), end).trim();
	}
}
