/*
 * Unit-tests the parsers directly, without servlets. The cases are top -H with two snapshots
 * merged per thread, MiB memory scaling, the Alpine, macOS and Windows top layouts picked by
 * TopParserFactory.chooseParser, the full ps command line, and vmstat with a timestamp column.
 * Each test builds its input with lines() and checks values that follow from that input by simple
 * arithmetic.
 */
package com.renvalor.ycrash.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.ycrash.analyzer.TopHAnalyzer;
import com.renvalor.ycrash.analyzer.VMStatAnalyzer;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.TaskType;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The top formats TopParserFactory names, top -H, ps and vmstat -t.
 */
class TopFormatParsersTest {

	/**
	 * Returns a fixed-size list view over the arguments, in order.
	 */
	private static List<String> lines(String... lines) {
		return Arrays.asList(lines);
	}

	@Test
	void topThreadsAreKeyedByThreadId() {
		// Two snapshots in the Threads layout: worker-1 at 80.0 and then 60.0 %CPU, and main only
		// in the first snapshot.
		List<String> topH = lines(
			"top - 10:15:30 up 1 day,  1 user,  load average: 0.50, 0.40, 0.30",
			"Threads:  40 total,   2 running,  38 sleeping,   0 stopped,   0 zombie",
			"  PID USER      PR  NI    VIRT    RES    SHR S  %CPU %MEM     TIME+ COMMAND",
			" 4121 app       20   0 4000000 2000000  20000 R  80.0 25.0   5:00.00 worker-1",
			" 4122 app       20   0 4000000 2000000  20000 S   1.0 25.0   0:01.00 main",
			"top - 10:15:40 up 1 day,  1 user,  load average: 0.60, 0.40, 0.30",
			"Threads:  40 total,   1 running,  39 sleeping,   0 stopped,   0 zombie",
			"  PID USER      PR  NI    VIRT    RES    SHR S  %CPU %MEM     TIME+ COMMAND",
			" 4121 app       20   0 4000000 2000000  20000 R  60.0 25.0   5:08.00 worker-1");
		// One row per thread id comes out of both snapshots. worker-1 is first at (80+60)/2 = 70,
		// stays R (RUNNING), and both of its samples exceed 50. The time joins the first and last
		// header times.
		TopAnalysisResult result = TopHAnalyzer.analyze(TopParser.parse(topH));
		assertTrue(result.isThreads());
		assertEquals(2, result.getTable().size());
		TaskTableRow worker = result.getTable().get(0);
		assertEquals(4121, worker.getProcessId());
		assertEquals(70.0f, worker.getCpu(), 0.001);
		assertEquals(TaskType.RUNNING, worker.getProcessStatus());
		assertTrue(worker.isCPUConsistentlyGreater(50f));
		assertEquals("10:15:30 - 10:15:40", result.getTime());
		// A null input yields null rather than an empty result.
		assertNull(TopHAnalyzer.analyze(null));
	}

	@Test
	void topMemoryInMiBIsScaledToBytes() {
		List<TopData> datas = TopParser.parse(lines(
			"top - 10:15:30 up 1 day,  1 user,  load average: 0.50, 0.40, 0.30",
			"MiB Mem :  16206.0 total,    100.4 free,  10843.1 used,   5262.5 buff/cache",
			"  PID USER      PR  NI    VIRT    RES    SHR S  %CPU %MEM     TIME+ COMMAND",
			" 4121 app       20   0 4000000 2000000  20000 R  80.0 25.0   5:00.00 worker-1"));
		// The MiB total is scaled by 1024 twice: 16206.0 MiB becomes about 1.7e10 bytes.
		assertEquals(16206.0 * 1024 * 1024, datas.get(0).getMemStats().getTotal(), 1);
	}

	@Test
	void alpineTop() {
		// Alpine layout: memory values carry a K suffix, the CPU line puts each percentage before
		// its label, and the process table has PPID and %VSZ columns.
		List<String> content = lines(
			"Mem: 1803640K used, 238440K free, 2096K shrd, 93320K buff, 1120896K cached",
			"CPU:  20% usr   5% sys   0% nic  74% idle   1% io   0% irq   0% sirq",
			"Load average: 0.21 0.16 0.10 2/310 2154",
			"  PID  PPID USER     STAT   VSZ %VSZ CPU %CPU COMMAND",
			"   42     1 app      S     2048m  12%   0  18% java -jar app.jar",
			"    1     0 root     S     1612   0%   0   0% /sbin/init");
		List<TopData> datas = TopParserFactory.chooseParser(content).parse(content);
		assertEquals(1, datas.size());
		TopData data = datas.get(0);
		// 1803640K times 1024 gives the used bytes. The first CPU entry is usr at 20%, mapped to
		// CPUType.us. The load average line yields three values, ignoring the "2/310" field after
		// them.
		assertEquals(1803640 * 1024.0, data.getMemStats().getUsed(), 1);
		assertEquals(20f, data.getCpuTypesUsages().get(0).get(0).getUsage(), 0.001);
		assertEquals(CPUType.us, data.getCpuTypesUsages().get(0).get(0).getCpuType());
		assertEquals(3, data.getLoadAverages().size());
		TopTask java = data.getTopTasks().get(0);
		// For pid 42, %VSZ 12% becomes mem and %CPU 18% becomes cpu. The command keeps its spaces,
		// and /sbin/init's S maps to SLEEPING.
		assertEquals(42, java.getPid());
		assertEquals(18f, java.getCpu(), 0.001);
		assertEquals(12f, java.getMem(), 0.001);
		assertEquals("java -jar app.jar", java.getCommand());
		assertEquals(TaskType.SLEEPING, data.getTopTasks().get(1).getTaskType());
	}

	@Test
	void macTop() {
		// macOS layout: the timestamp sits on its own line, memory is given as PhysMem used plus
		// unused, and a command in the process table may contain a space.
		List<String> content = lines(
			"Processes: 512 total, 2 running, 510 sleeping, 2680 threads",
			"2026/12/12 10:15:30",
			"Load Avg: 1.74, 1.90, 2.01",
			"CPU usage: 5.12% user, 8.97% sys, 85.90% idle",
			"MemRegions: 230000 total, 5000M resident, 200M private, 3000M shared.",
			"PhysMem: 15G used (2877M wired), 1G unused.",
			"PID    COMMAND          %CPU TIME     MEM    STATE    USER",
			"4120   Google Chrome    12.5 00:10.12 4096M  running  alice",
			"88     launchd          0.0  00:01.00 16M    sleeping root");
		List<TopData> datas = TopParserFactory.chooseParser(content).parse(content);
		TopData data = datas.get(0);
		// 512 comes from the Processes line and hour 10 from the timestamp line. Total memory is
		// 15G used plus 1G unused = 16 GiB, in bytes.
		assertEquals(512, data.getTotalTasks());
		assertEquals(10, data.getTimestamp().get(Calendar.HOUR_OF_DAY));
		assertEquals(16.0 * 1024 * 1024 * 1024, data.getMemStats().getTotal(), 1);
		TopTask chrome = data.getTopTasks().get(0);
		assertEquals("Google Chrome", chrome.getCommand());
		assertEquals(12.5f, chrome.getCpu(), 0.001);
		// 4096M of the 16G total is 25%, so mem is a share computed from the MEM column rather
		// than the raw size. The second row's state, sleeping, maps to SLEEPING.
		assertEquals(25f, chrome.getMem(), 0.001);
		assertEquals("alice", chrome.getUser());
		assertEquals(TaskType.SLEEPING, data.getTopTasks().get(1).getTaskType());
	}

	@Test
	void windowsTop() {
		// Windows layout with the header Name, ID, CPU, Memory, User, Time and no summary lines,
		// so totalTasks is the number of process rows, 2.
		List<String> content = lines(
			"Name            ID   CPU   Memory   User     Time",
			"java          4120  12.5      8.1   svc      00:10:12",
			"svchost        812   0.5      0.2   SYSTEM   00:00:01");
		List<TopData> datas = TopParserFactory.chooseParser(content).parse(content);
		assertEquals(2, datas.get(0).getTotalTasks());
		TopTask java = datas.get(0).getTopTasks().get(0);
		assertEquals(4120, java.getPid());
		assertEquals("java", java.getCommand());
		// The Memory column is taken as it stands, 8.1.
		assertEquals(8.1f, java.getMem(), 0.001);
	}

	@Test
	void psKeepsTheFullCommandLine() {
		// The CMD column runs to the end of the line, so the parsed command keeps all its
		// arguments; getPSDatas() is keyed by the pid as a Long.
		assertEquals("java -Xmx2g -jar /opt/app/app.jar", PSParser.parse(lines(
			"UID        PID  PPID  C STIME TTY          TIME CMD",
			"app       4120     1 95 10:00 ?        00:10:12 java -Xmx2g -jar /opt/app/app.jar")).getPSDatas().get(4120L).getCommand());
	}

	@Test
	void vmstatTimestamps() {
		// vmstat -t adds a timestamp column whose second header row holds only the time zone; each
		// sample ends with a date and a time.
		VMStatAnalysisResult result = VMStatAnalyzer.analyze(VMStatParser.parse(lines(
			"procs -----------memory---------- ---swap-- -----io---- -system-- ------cpu----- -----timestamp-----",
			" r  b   swpd   free   buff  cache   si   so    bi    bo   in   cs us sy id wa st                 UTC",
			" 1  0      0 22678820  50000 900000    0    0     5    10  100  200 40  5 50  5  0 2026-12-12 10:15:30",
			" 3  0      0 22678820  50000 900000    0    0     7    20  120  300 60  7 30  3  0 2026-12-12 10:15:31")));
		// Two timestamps are parsed, the second at second 31. r averages (1+3)/2 = 2, and free
		// stays 22678820 because both samples agree.
		assertEquals(2, result.getTimestamps().size());
		assertEquals(31, result.getTimestamps().get(1).get(Calendar.SECOND));
		assertEquals(2.0f, result.getAverages().get("r"), 0.001);
		assertEquals(22678820f, result.getAverages().get("free"), 0.001);
	}
}
