/*
 * Parses a generated dump, runs ThreadDumpAnalysisOrchestrator on the first ThreadDump and reads
 * the groupings and findings of the AnalysisResult. One test checks every finding on the support
 * dump, one checks that threads waiting on their own monitor raise nothing, and one checks that
 * top -H data given with the dump supplies per-thread CPU.
 */
package com.renvalor.fastthread.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.FTTestSupport;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ReportSaver;
import com.renvalor.ycrash.analyzer.TopHAnalyzer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ThreadDumpAnalysisOrchestratorTest {

	/**
	 * The null second argument to orchestrate means no top data comes with the dump.
	 */
	private static AnalysisResult analyze(String text) {
		return new ThreadDumpAnalysisOrchestrator().orchestrate(new ThreadDumpParserOrchestrator().parse(FTTestSupport.lines(text), "td.txt").get(0), null);
	}

	/**
	 * Maps each group's type to its thread count; if a type occurred twice, the later group's
	 * count would win.
	 */
	private static Map<String, Integer> counts(List<SameTypeThreads> groups) {
		Map<String, Integer> counts = new HashMap<>();
		groups.forEach(g -> counts.put(g.getType(), g.getThreads().size()));
		return counts;
	}

	@Test
	void findsStatesDeadlocksAndTheBlockedChain() {
		AnalysisResult result = analyze(FTTestSupport.hotSpotDump(false));

		Map<String, Integer> states = counts(result.getThreadStates());
		// The four RUNNABLE threads are lock-holder and the three stackless JVM threads. The eight
		// BLOCKED are Thread-A, Thread-B, the three workers and the three cycle threads. WAITING
		// is Finalizer plus the three pool threads, and main alone is TIMED_WAITING, 17 threads in
		// all.
		assertEquals(4, states.get("RUNNABLE"));
		assertEquals(8, states.get("BLOCKED"));
		assertEquals(4, states.get("WAITING"));
		assertEquals(1, states.get("TIMED_WAITING"));
		// BLOCKED, the largest state group, is expected first.
		assertEquals("BLOCKED", result.getThreadStates().get(0).getType());

		assertEquals(1, result.getDeadLocks().size());
		assertEquals("Thread-A", result.getDeadLocks().get(0).getBlocker().getName());
		assertEquals("Thread-B", result.getDeadLocks().get(0).getBlockeds().get(0).getName());

		assertEquals(1, result.getCircularDeadLocks().size());
		assertEquals(List.of("cycle-1", "cycle-2", "cycle-3"),
				result.getCircularDeadLocks().get(0).stream().map(FThread::getName).sorted().collect(Collectors.toList()));

		// lock-holder blocks worker-1 and worker-2; worker-1 blocks worker-3
		assertEquals(1, result.getTransitiveLocks().size());
		Node<FThread> root = result.getTransitiveLocks().get(0);
		assertEquals("lock-holder", root.getEntity().getName());
		assertEquals(3, (int) ThreadUtil.nodeCount(root).el0);
		assertEquals(2, root.getChildNodes().size());

		assertEquals(1, result.getSameStackTraceObjects().size());
		// The one group of equal stacks is expected to be the three pool threads.
		assertEquals(3, result.getSameStackTraceObjects().get(0).getThreads().size());
		assertEquals(3, counts(result.getThreadGroups()).get("pool-1-thread"));
		assertEquals(2, result.getGCThreads().size());
		// Finalizer is the one thread whose header says daemon.
		assertEquals(1, counts(result.getThreadsDaemonStatus()).get("true"));
		// main sleeps in this dump, so lock-holder is the one RUNNABLE thread with application
		// frames.
		assertEquals(List.of("lock-holder"), result.getRealRunnableAppThreads().stream().map(FThread::getName).collect(Collectors.toList()));
		// a deadlock, a circular deadlock and one blocking tree; 2 GC threads are no problem
		assertEquals(3, ReportSaver.getProblemCount(result, null));
	}

	@Test
	void threadsInObjectWaitOnTheirOwnMonitorBlockNobody() {
		StringBuilder dump = new StringBuilder("Full thread dump OpenJDK 64-Bit Server VM (17.0.9+9 mixed mode, sharing):\n\n");
		for (int i = 0; i < 2; i++) {
			// Each waiter has locked the object it waits on, as a stack inside Object.wait shows,
			// so neither blocks the other even though both name 0x00000000f0007777.
			dump.append(FTTestSupport.thread("\"monitor-wait-" + i + "\" #3" + i + " prio=5 os_prio=0 cpu=0.10ms elapsed=60.00s tid=0x00007f000000003" + i + " nid=0x13" + i
					+ " in Object.wait()  [0x00007f100000003" + i + "]", "WAITING (on object monitor)",
					"at java.lang.Object.wait(java.base@17.0.9/Native Method)", "- waiting on <0x00000000f0007777> (a java.lang.Object)",
					"at java.lang.Object.wait(java.base@17.0.9/Object.java:338)", "at com.example.Waiter.run(Waiter.java:12)",
					"- locked <0x00000000f0007777> (a java.lang.Object)", "at java.lang.Thread.run(java.base@17.0.9/Thread.java:833)"));
		}
		AnalysisResult result = analyze(dump.toString());

		assertEquals(2, counts(result.getThreadStates()).get("WAITING"));
		assertTrue(result.getTransitiveLocks().isEmpty());
		assertTrue(result.getDeadLocks().isEmpty());
		assertEquals(0, ReportSaver.getProblemCount(result, null));
	}

	@Test
	void topHDataAfterTheDumpGivesThreadsTheirCpu() {
		String topH = String.join("\n",
				"top - 10:00:00 up 3 days,  2:01,  2 users,  load average: 1.50, 1.20, 0.90",
				"Threads: 120 total,   2 running, 118 sleeping,   0 stopped,   0 zombie",
				"%Cpu(s): 55.0 us,  5.0 sy,  0.0 ni, 38.0 id,  2.0 wa,  0.0 hi,  0.0 si,  0.0 st",
				"",
				"  PID USER      PR  NI    VIRT    RES    SHR S  %CPU %MEM     TIME+ COMMAND",
				"  275 app       20   0 4000000 2000000  20000 R  95.0 25.0  10:12.34 java", "");
		// The top -H text follows the dump in the same input; the parser keeps it apart from the
		// dumps and returns it through getTopDatas.
		ThreadDumps dumps = new ThreadDumpParserOrchestrator().parse(FTTestSupport.lines(FTTestSupport.hotSpotDump(false) + topH), "td.txt");
		AnalysisResult result = new ThreadDumpAnalysisOrchestrator().orchestrate(dumps.get(0), TopHAnalyzer.analyze(dumps.getTopDatas()));

		// nid 0x113 is thread 275 of top -H
		FThread holder = result.getThreadDump().getThreads().stream().filter(t -> "lock-holder".equals(t.getName())).findFirst().get();
		// The row's 95.0 %CPU becomes the thread's average CPU.
		assertEquals(95.0f, holder.getAvgCPU());
		assertTrue(result.getThreadDump().isTopStatsPresent());
		// the CPU figures replace the guess from RUNNABLE stacks
		assertNull(result.getRealRunnableAppThreads());
	}
}
