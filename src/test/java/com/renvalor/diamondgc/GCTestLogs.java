/*
 * Builds in-memory GC logs for tests. Three methods give fixed samples in three collector log
 * formats, and parallel generates Parallel GC logs with a chosen sequence of young and full
 * collections, a fixed interval and a fixed pause. pattern gives the uniform all-young or all-full
 * array that parallel takes. text joins any of these line lists into one newline-terminated
 * string, as a log file would hold it.
 */
package com.renvalor.diamondgc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Small GC logs for the tests, in the formats the parsers read. */
public class GCTestLogs {

	/** G1, unified logging (Java 9+): two young pauses (10 ms, 30 ms) and a full GC (50 ms). */
	public static List<String> g1Unified() {
		// Each collection is a gc,start line, optional gc,heap lines, a summary line with heap
		// before->after(total) and the pause, and a gc,cpu line, all tied together by GC(n). The
		// heap goes 24M->5M, 25M->7M and 30M->4M.
		return Arrays.asList(
				"[2024-03-01T10:00:00.011+0000][0.011s][info][gc] Using G1",
				"[2024-03-01T10:00:01.000+0000][1.000s][info][gc,start    ] GC(0) Pause Young (Normal) (G1 Evacuation Pause)",
				"[2024-03-01T10:00:01.000+0000][1.000s][info][gc,heap     ] GC(0) Eden regions: 24->0(20)",
				"[2024-03-01T10:00:01.000+0000][1.000s][info][gc,heap     ] GC(0) Old regions: 0->2",
				"[2024-03-01T10:00:01.010+0000][1.010s][info][gc          ] GC(0) Pause Young (Normal) (G1 Evacuation Pause) 24M->5M(256M) 10.000ms",
				"[2024-03-01T10:00:01.010+0000][1.010s][info][gc,cpu      ] GC(0) User=0.02s Sys=0.00s Real=0.01s",
				"[2024-03-01T10:00:05.000+0000][5.000s][info][gc,start    ] GC(1) Pause Young (Normal) (G1 Evacuation Pause)",
				"[2024-03-01T10:00:05.030+0000][5.030s][info][gc          ] GC(1) Pause Young (Normal) (G1 Evacuation Pause) 25M->7M(256M) 30.000ms",
				"[2024-03-01T10:00:05.030+0000][5.030s][info][gc,cpu      ] GC(1) User=0.05s Sys=0.00s Real=0.03s",
				"[2024-03-01T10:00:09.000+0000][9.000s][info][gc,start    ] GC(2) Pause Full (System.gc())",
				"[2024-03-01T10:00:09.050+0000][9.050s][info][gc          ] GC(2) Pause Full (System.gc()) 30M->4M(256M) 50.000ms",
				"[2024-03-01T10:00:09.050+0000][9.050s][info][gc,cpu      ] GC(2) User=0.08s Sys=0.01s Real=0.05s");
	}

	/** CMS (Java 8): a young GC, one CMS cycle (initial mark 2 ms, remark 6 ms), another young GC. */
	public static List<String> cms() {
		// The young collections take 10.1 ms and 20.1 ms overall, with ParNew itself 10 ms and 20
		// ms. The concurrent phases appear as start/finish line pairs between the initial mark and
		// remark pauses.
		return Arrays.asList(
				"2019-07-11T15:44:47.888+0100: 1.992: [GC (Allocation Failure) 1.992: [ParNew: 69952K->8704K(78656K), 0.0100000 secs] 69952K->10000K(253440K), 0.0101000 secs] [Times: user=0.03 sys=0.00, real=0.01 secs]",
				"2019-07-11T15:44:49.000+0100: 3.104: [GC (CMS Initial Mark) [1 CMS-initial-mark: 1296K(174784K)] 20000K(253440K), 0.0020000 secs] [Times: user=0.00 sys=0.00, real=0.00 secs]",
				"2019-07-11T15:44:49.002+0100: 3.106: [CMS-concurrent-mark-start]",
				"2019-07-11T15:44:49.010+0100: 3.114: [CMS-concurrent-mark: 0.008/0.008 secs] [Times: user=0.01 sys=0.00, real=0.01 secs]",
				"2019-07-11T15:44:49.012+0100: 3.116: [GC (CMS Final Remark) [YG occupancy: 18000 K (78656 K)]3.116: [Rescan (parallel) , 0.0030000 secs]3.119: [weak refs processing, 0.0000100 secs][1 CMS-remark: 1296K(174784K)] 19296K(253440K), 0.0060000 secs] [Times: user=0.01 sys=0.00, real=0.01 secs]",
				"2019-07-11T15:44:49.018+0100: 3.122: [CMS-concurrent-sweep-start]",
				"2019-07-11T15:44:49.020+0100: 3.124: [CMS-concurrent-sweep: 0.002/0.002 secs] [Times: user=0.00 sys=0.00, real=0.00 secs]",
				"2019-07-11T15:44:49.020+0100: 3.124: [CMS-concurrent-reset-start]",
				"2019-07-11T15:44:49.030+0100: 3.134: [CMS-concurrent-reset: 0.010/0.010 secs] [Times: user=0.01 sys=0.00, real=0.01 secs]",
				"2019-07-11T15:44:51.888+0100: 5.992: [GC (Allocation Failure) 5.992: [ParNew: 78656K->8704K(78656K), 0.0200000 secs] 80000K->12000K(253440K), 0.0201000 secs] [Times: user=0.05 sys=0.00, real=0.02 secs]");
	}

	/** Android ART logcat: two young (sticky, partial) collections and an explicit full one. */
	public static List<String> art() {
		// Each ART line gives both a short pause and a longer total, e.g. paused 1.234ms out of
		// 45.678ms. The last pause is in microseconds (557us), so parsers must handle both units.
		return Arrays.asList(
				"03-29 14:40:40.570: I/art(1234): Background sticky concurrent mark sweep GC freed 12345(1MB) AllocSpace objects, 3(60KB) LOS objects, 20% free, 10MB/12MB, paused 1.234ms total 45.678ms",
				"03-29 14:40:41.570: I/art(1234): Background partial concurrent mark sweep GC freed 22345(2MB) AllocSpace objects, 3(60KB) LOS objects, 25% free, 9MB/12MB, paused 2.000ms total 50.000ms",
				"03-29 14:40:42.570: I/art(1234): Explicit concurrent mark sweep GC freed 9(1KB) AllocSpace objects, 0(0B) LOS objects, 40% free, 7MB/12MB, paused 557us total 36.114ms");
	}

	/**
	 * Parallel GC (Java 8) lines made to order: one GC every intervalSeconds from 2024-01-01T00:00:00Z, the i-th a full
	 * GC when full[i], each taking pauseMs; young GCs free the heap, full GCs free almost nothing.
	 */
	public static List<String> parallel(boolean[] full, int intervalSeconds, int pauseMs) {
		// Formats in UTC with no zone in the pattern; the literal +0000 appended below matches it.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		List<String> lines = new ArrayList<>();
		// The flags line comes first, as a JVM writes it at startup, before any GC line.
		lines.add("CommandLine flags: -XX:MaxHeapSize=268435456 -XX:+PrintGCDetails -XX:+UseParallelGC");
		for (int i = 0; i < full.length; i++) {
			// GC i comes at 1 s plus i intervals of uptime; intervalSeconds 30 gives 1000, 31000
			// and 61000 ms. Casting i to long first keeps the product from overflowing int for
			// large counts.
			long uptimeMs = 1000L + (long) i * intervalSeconds * 1000L;
			// The wall-clock stamp is the fixed base plus the same uptime, so date and uptime stay
			// consistent. Locale.ROOT forces a decimal point, e.g. 61000 ms prints as 61.000.
			String stamp = format.format(new Date(1704067200000L + uptimeMs)) + "+0000: " + String.format(Locale.ROOT, "%.3f", uptimeMs / 1000d) + ": ";
			// pauseMs 50 gives secs 0.0500000 and real 0.05. Since real keeps two decimals, a
			// pause under 5 ms prints as real=0.00.
			String secs = String.format(Locale.ROOT, "%.7f", pauseMs / 1000d);
			String real = String.format(Locale.ROOT, "%.2f", pauseMs / 1000d);
			// Full GCs leave the old generation nearly full (170000K->169000K), while young GCs
			// drop the heap from 65536K to 10800K. Both kinds use the same secs and real values.
			lines.add(full[i]
					? stamp + "[Full GC (Ergonomics) [PSYoungGen: 10000K->0K(76288K)] [ParOldGen: 170000K->169000K(175104K)] 180000K->169000K(251392K), [Metaspace: 3000K->3000K(1056768K)], " + secs + " secs] [Times: user=0.10 sys=0.00, real=" + real + " secs]"
					: stamp + "[GC (Allocation Failure) [PSYoungGen: 65536K->10720K(76288K)] 65536K->10800K(251392K), " + secs + " secs] [Times: user=0.03 sys=0.01, real=" + real + " secs]");
		}
		return lines;
	}

	/**
	 * Every entry young (false) or every entry full (true). A count of 0 gives an empty array, and
	 * so a log holding only the flags line.
	 */
	public static boolean[] pattern(int count, boolean fullGC) {
		boolean[] full = new boolean[count];
		Arrays.fill(full, fullGC);
		return full;
	}

	public static String text(List<String> lines) {
		// The appended newline ends the last line too; an empty list gives just "\n".
		return String.join("\n", lines) + "\n";
	}
}
