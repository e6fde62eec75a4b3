/*
 * Splits BusyBox top output into one TopData per sample, each started by a Mem: line. The CPU:,
 * Load average:, header and task lines that follow fill that sample. Lines before the first Mem:
 * line are ignored. Task rows are read only after a header containing %VSZ, and that header stays
 * in force for later samples until another replaces it. After all lines are read, each sample's
 * total task count is set to the number of task rows it collected. A line that fails to parse is
 * logged and skipped.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.TaskType;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.TotalUsedFree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * BusyBox (Alpine) top; each sample begins with its "Mem:" line:
 * Mem: 1803640K used, 238440K free, 2096K shrd, 93320K buff, 1120896K cached
 * CPU:   2% usr   1% sys   0% nic  96% idle   0% io   0% irq   0% sirq
 * Load average: 0.21 0.16 0.10 2/310 2154
 *   PID  PPID USER     STAT   VSZ %VSZ CPU %CPU COMMAND
 *     1     0 root     S     1612   0%   0   0% /sbin/init
 */
public class TopAlpineUnixParser implements TopFormatParser {
	private static final Logger s_logger = LogManager.getLogger(TopAlpineUnixParser.class);

	/**
	 * Maps BusyBox CPU labels to CPUType. Any label not in this map is skipped.
	 */
	private static final Map<String, CPUType> CPU_TYPES = Map.of("usr", CPUType.us, "sys", CPUType.sy, "nic", CPUType.ni,
		"idle", CPUType.id, "io", CPUType.wa, "irq", CPUType.hi, "sirq", CPUType.si);

	@Override
	public List<TopData> parse(List<String> content) {
		List<TopData> topDatas = new ArrayList<TopData>();
		TopData topData = null;
		List<String> header = null;
		for (String line : content) {
			try {
				String trimmed = line.trim();
				if (trimmed.isEmpty()) {
					continue;
				}
				String[] tokens = trimmed.split("\\s+");
				if (trimmed.startsWith("Mem:")) {
					topData = new TopData(OSType.LINUX);
					topDatas.add(topData);
					// "Mem: 1803640K used, 238440K free, ..." splits into "Mem:", "1803640K",
					// "used,", "238440K", "free,", so used is token 1 and free is token 3. Total
					// is their sum, because the line gives none.
					double used = BytesFormatter.convertToBytes(tokens[1]);
					double free = BytesFormatter.convertToBytes(tokens[3]);
					topData.setMemStats(new TotalUsedFree(used + free, used, free));
				} else if (topData == null) {
					continue;
				} else if (trimmed.startsWith("CPU:")) {
					List<CPUTypeUsage> usages = new ArrayList<CPUTypeUsage>();
					// Each value comes before its label. In "CPU: 2% usr 1% sys" the labels sit at
					// even indexes 2, 4, and so on, with their values at index - 1: tokens[2] =
					// "usr", tokens[1] = "2%".
					for (int index = 2; index < tokens.length; index += 2) {
						CPUType cpuType = CPU_TYPES.get(tokens[index]);
						if (cpuType != null) {
							usages.add(new CPUTypeUsage(cpuType, Float.parseFloat(tokens[index - 1].replace("%", ""))));
						}
					}
					topData.addCpuTypesUsage(usages);
				} else if (trimmed.startsWith("Load average:")) {
					// "Load average: 0.21 0.16 0.10 2/310 2154" gives the three averages at tokens
					// 2 to 4; the later tokens are not read.
					for (int index = 2; index < 5 && index < tokens.length; index++) {
						topData.addLoadAverage(Float.valueOf(tokens[index]));
					}
				} else if (trimmed.contains("%VSZ")) {
					header = Arrays.asList(tokens);
				} else if (header != null && Character.isDigit(trimmed.charAt(0))) {
					// Splitting into at most header.size() pieces leaves the last piece as the
					// whole command, spaces included.
					String[] values = trimmed.split("\\s+", header.size());
					// Only the first STAT character chooses the TaskType, so "S<" reads as
					// sleeping. An unknown code gives null.
					String stat = values[header.indexOf("STAT")];
					// Priority and time are null, and nice, res and shr are 0. mem holds the %VSZ
					// percentage, because the header has no %MEM column.
					topData.addTopTask(new TopTask(Long.parseLong(values[header.indexOf("PID")]), values[header.indexOf("USER")], null, 0,
						kiloBytes(values[header.indexOf("VSZ")]), 0, 0, TaskType.fromCode(stat.substring(0, 1)),
						Float.parseFloat(values[header.indexOf("%CPU")].replace("%", "")),
						Float.parseFloat(values[header.indexOf("%VSZ")].replace("%", "")), null, values[header.size() - 1]));
				}
			} catch (Exception e) {
				s_logger.error("Failed to parse Alpine top line: " + line + ", " + ExceptionUtil.getBriefDetails(e));
			}
		}
		for (TopData data : topDatas) {
			// A sample with no task rows gets 0, since its task list may be null.
			data.setTotalTasks(data.getTopTasks() == null ? 0 : data.getTopTasks().size());
		}
		return topDatas;
	}

	/**
	 * A plain number is in KB; "12.3m" and the like carry their unit.
	 */
	private static double kiloBytes(String value) {
		// A plain number such as 1612 counts as KB, giving 1612 * 1024 = 1650688 bytes. Anything
		// else, such as "12.3m", goes to BytesFormatter with its unit.
		return value.matches("\\d+") ? Double.parseDouble(value) * 1024 : BytesFormatter.convertToBytes(value);
	}
}
