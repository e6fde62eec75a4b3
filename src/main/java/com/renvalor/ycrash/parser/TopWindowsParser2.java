/*
 * Turns the lines of a Windows process listing into TopData samples. Each header line opens a new
 * sample and fixes the column positions that the following data lines are read by. The column
 * indexes and the current sample are loop state carried from line to line, so data lines before
 * the first header are dropped. A line that throws is logged and skipped without stopping the
 * loop. After all lines are read, each sample's total task count is set to its number of tasks.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.common.entity.OSType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.TaskType;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Windows process listing, one table per sample, each starting with its header, e.g.
 * Name            ID   CPU   Memory   User     Time
 * java          4120  12.5      8.1   svc      00:10:12
 * Columns are found by header words: Name, ID, and those containing CPU, Mem, User, Time.
 */
public class TopWindowsParser2 implements TopFormatParser {
	private static final Logger s_logger = LogManager.getLogger(TopWindowsParser2.class);

	@Override
	public List<TopData> parse(List<String> content) {
		List<TopData> topDatas = new ArrayList<TopData>();
		TopData topData = null;
		int name = -1, id = -1, cpu = -1, mem = -1, user = -1, time = -1;
		for (String line : content) {
			try {
				// Blank lines and lines starting with "--", such as separators under a header, are
				// dropped before tokenizing.
				if (line.trim().isEmpty() || line.trim().startsWith("--")) {
					continue;
				}
				String[] tokens = line.trim().split("\\s+");
				// A header is recognised by the raw line containing both TopParserFactory.NAME and
				// TopParserFactory.ID anywhere, even inside other words.
				if (line.contains(TopParserFactory.NAME) && line.contains(TopParserFactory.ID)) {
					List<String> header = Arrays.asList(tokens);
					// Here, unlike the substring test above, Name and ID must equal a whole token;
					// indexOf gives -1 when they don't.
					name = header.indexOf(TopParserFactory.NAME);
					id = header.indexOf(TopParserFactory.ID);
					// The reset stops a column that this header lacks from keeping the index found
					// in the previous table.
					cpu = mem = user = time = -1;
					for (int index = 0; index < tokens.length; index++) {
						String token = tokens[index].toLowerCase();
						// Matching is by lower-cased substring, and a later match overwrites an
						// earlier one. With headers "CPU" and "CPUTime", cpu ends on the later
						// column, and time picks "CPUTime" too.
						cpu = token.contains("cpu") ? index : cpu;
						mem = token.contains("mem") ? index : mem;
						user = token.contains("user") ? index : user;
						time = token.contains("time") ? index : time;
					}
					topData = new TopData(OSType.WINDOWS);
					topDatas.add(topData);
					continue;
				}
				// Rows too short to reach both the Name and ID columns are skipped. If one index
				// is -1, the max is the other, and reading tokens[-1] throws, which the catch
				// logs.
				if (topData == null || tokens.length <= Math.max(name, id)) {
					continue;
				}
				// The unused fields are passed as null and zeros and every task as RUNNING. User
				// and Time are null when their column is absent or lies past the row's end.
				topData.addTopTask(new TopTask(Long.parseLong(tokens[id]), value(tokens, user), null, 0, 0, 0, 0, TaskType.RUNNING,
					number(tokens, cpu), number(tokens, mem), value(tokens, time), tokens[name]));
			} catch (Exception e) {
				s_logger.error("Failed to parse Windows top line: " + line + ", " + ExceptionUtil.getBriefDetails(e));
			}
		}
		for (TopData data : topDatas) {
			// A sample whose task list is null gets 0.
			data.setTotalTasks(data.getTopTasks() == null ? 0 : data.getTopTasks().size());
		}
		return topDatas;
	}

	private static String value(String[] tokens, int index) {
		return index >= 0 && index < tokens.length ? tokens[index] : null;
	}

	/**
	 * Accepts values like "12,5%": the percent sign is stripped and the decimal comma becomes a
	 * point, giving 12.5. An absent column gives 0, and a non-numeric value throws and drops the
	 * row.
	 */
	private static float number(String[] tokens, int index) {
		String value = value(tokens, index);
		return value == null ? 0f : Float.parseFloat(value.replace("%", "").replace(",", "."));
	}
}
