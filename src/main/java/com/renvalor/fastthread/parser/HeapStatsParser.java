package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the "Heap" block HotSpot prints after the threads (kill -3 / jcmd Thread.print):
 *  PSYoungGen      total 76288K, used 3932K [...]
 *  ParOldGen       total 175104K, used 0K [...]
 *  garbage-first heap   total 262144K, used 2048K [...]
 *  Metaspace       used 2769K, capacity 4486K, committed 4864K, reserved 1056768K
 * Sizes are kept in KB: the total as the size, the used part as the peak.
 */
public class HeapStatsParser {
	public static final String HEAP = "Heap";
	private static final Pattern TOTAL = Pattern.compile("total (\\d+)K, used (\\d+)K");
	private static final Pattern USED = Pattern.compile("used (\\d+)K");
	private static final Pattern COMMITTED = Pattern.compile("committed (\\d+)K");

	public static boolean isHeapStatsStart(String line) {
		return line != null && line.trim().equals(HEAP);
	}

	/**
	 * Reads the lines after the "Heap" line up to the first blank one or the first unindented one
	 * that is no heap line (jcmd GC.heap_info output may come unindented).
	 */
	public static JVMHeapStats parseHeapStats(PeekingIterator<String> iterator) {
		JVMHeapStats heapStats = new JVMHeapStats();
		while (iterator.hasNext()) {
			String line = iterator.peek();
			if (!StringUtil.isValid(line) || (!Character.isWhitespace(line.charAt(0)) && !TOTAL.matcher(line).find() && !line.startsWith("Metaspace"))) {
				break;
			}
			iterator.next();
			String trimmed = line.trim();
			Matcher total = TOTAL.matcher(trimmed);
			if (total.find()) {
				long size = Long.parseLong(total.group(1));
				long used = Long.parseLong(total.group(2));
				if (trimmed.contains("YoungGen") || trimmed.startsWith("def new generation") || trimmed.startsWith("par new generation")) {
					heapStats.setYoungGenSize(size);
					heapStats.setPeakYoungGenSize(used);
				} else if (trimmed.contains("OldGen") || trimmed.startsWith("tenured generation") || trimmed.startsWith("concurrent mark-sweep generation")) {
					heapStats.setOldGenSize(size);
					heapStats.setPeakOldGenSize(used);
				} else if (trimmed.contains("PermGen") || trimmed.contains("perm gen")) {
					heapStats.setPermGenSize(size);
					heapStats.setPeakPermGenSize(used);
				} else if (trimmed.contains("heap")) {
					heapStats.setOverallSize(size);
					heapStats.setPeakOverallSize(used);
				}
			} else if (trimmed.startsWith("Metaspace")) {
				Matcher used = USED.matcher(trimmed);
				Matcher committed = COMMITTED.matcher(trimmed);
				if (used.find() && committed.find()) {
					heapStats.setMetaSpaceSize(Long.parseLong(committed.group(1)));
					heapStats.setPeakMetaSpaceSize(Long.parseLong(used.group(1)));
				}
			}
		}
		return heapStats;
	}
}
