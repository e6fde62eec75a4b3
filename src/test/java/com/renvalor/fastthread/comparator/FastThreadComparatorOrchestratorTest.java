/*
 * Analyses several dumps taken from one text and passes the results to
 * FastThreadComparatorOrchestrator, which groups threads by state across the dumps and keeps a
 * per-thread timeline. The first test compares the earlier and later support dumps. The other two
 * shift dump timestamps to check which dumps are kept for comparison when they are far apart or
 * close together.
 */
package com.renvalor.fastthread.comparator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.FTTestSupport;
import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.TVAttributes;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FastThreadComparatorOrchestratorTest {

	@Test
	void comparesTwoDumpsOfOneProcess() {
		List<AnalysisResult> results = new ArrayList<>();
		// Both dumps are joined into one text, and the parser returns one ThreadDump per dump, in
		// order.
		for (ThreadDump dump : new ThreadDumpParserOrchestrator().parse(
				FTTestSupport.lines(FTTestSupport.hotSpotDump(false) + FTTestSupport.hotSpotDump(true)), "td.txt")) {
			results.add(new ThreadDumpAnalysisOrchestrator().orchestrate(dump, null));
		}

		MultiDumpAnalysisResult result = new FastThreadComparatorOrchestrator().compare(results);

		assertEquals(2, result.getFilteredAnalysisResults().size());
		// RUNNABLE with the same stack in both dumps; the JVM's stackless threads are left out
		assertEquals(1, result.getLoopingThreads().size());
		assertEquals("lock-holder", result.getLoopingThreads().get("com.example.Cache.rebuild(Cache.java:42)").get(0).getName());
		// BLOCKED in both: all blocked threads but worker-2, which is gone from the second dump
		assertEquals(7, result.getBlockedThreads().size());
		// Waiting threads are keyed by their top frame, and the three parked pool threads share
		// this key.
		assertEquals(3, result.getWaitingThreads().get("jdk.internal.misc.Unsafe.park(java.base@17.0.9/Native Method)").size());
		// main is TIMED_WAITING only in the first dump and RUNNABLE in the second, so no thread is
		// timed-waiting in both and the map is null.
		assertNull(result.getTimedWaitingThreads());

		// The timeline has one entry per tid: the 17 threads of the first dump, which include
		// every thread of the second.
		assertEquals(17, result.getTv().getData().size());
		// This is the tid blocked builds for id 15. Slot 0 holds the first dump and slot 1 the
		// second, where worker-2 is gone.
		TVAttributes[] worker2 = result.getTv().getData().get("0x00007f0000000015");
		assertEquals("worker-2", worker2[0].getThreadName());
		assertNull(worker2[1]);
		assertTrue(result.getCallTreeBottomUp().getEntity().getCount() > 0);
	}

	@Test
	void dumpsTakenFarApartAreFilteredToTheLargestGroup() {
		List<AnalysisResult> results = new ArrayList<>();
		// Moves the third dump to an hour after the first, far from the other two.
		String far = FTTestSupport.hotSpotDump(true).replace("2026-12-12 10:00:10", "2026-12-12 11:00:00");
		for (ThreadDump dump : new ThreadDumpParserOrchestrator().parse(
				FTTestSupport.lines(FTTestSupport.hotSpotDump(false) + FTTestSupport.hotSpotDump(true) + far), "td.txt")) {
			results.add(new ThreadDumpAnalysisOrchestrator().orchestrate(dump, null));
		}
		MultiDumpAnalysisResult result = new FastThreadComparatorOrchestrator().compare(results);
		assertEquals(3, result.getAnalysisResults().size());
		// All three results are kept, but only the two close dumps are compared.
		assertEquals(2, result.getFilteredAnalysisResults().size());
		// Whatever the key, every looping thread found in the kept dumps must be lock-holder.
		for (FThread thread : result.getLoopingThreads().values().iterator().next()) {
			assertEquals("lock-holder", thread.getName());
		}
	}

	@Test
	void dumpsTakenCloseAfterEachOtherStayInOneGroup() {
		List<AnalysisResult> results = new ArrayList<>();
		// The second and third dumps follow the first by 50 and 100 seconds.
		String second = FTTestSupport.hotSpotDump(true).replace("2026-12-12 10:00:10", "2026-12-12 10:00:50");
		String third = FTTestSupport.hotSpotDump(true).replace("2026-12-12 10:00:10", "2026-12-12 10:01:40");
		for (ThreadDump dump : new ThreadDumpParserOrchestrator().parse(
				FTTestSupport.lines(FTTestSupport.hotSpotDump(false) + second + third), "td.txt")) {
			results.add(new ThreadDumpAnalysisOrchestrator().orchestrate(dump, null));
		}
		assertEquals(3, new FastThreadComparatorOrchestrator().compare(results).getFilteredAnalysisResults().size());
	}
}
