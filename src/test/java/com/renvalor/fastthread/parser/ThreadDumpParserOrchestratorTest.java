/*
 * Checks the parser on the shared dump texts. For HotSpot it reads the header, the thread header
 * fields, held and awaited locks, daemon flags and heap figures. It also splits one file holding
 * two dumps into named parts and reads an IBM javacore. Text on a single line throws, and unknown
 * text yields no dump.
 */
package com.renvalor.fastthread.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.FTTestSupport;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ThreadDumpParserOrchestratorTest {

	/**
	 * Returns null when no thread has the name, so a later getter call on the result fails with a
	 * NullPointerException.
	 */
	private static FThread thread(ThreadDump dump, String name) {
		return dump.getThreads().stream().filter(t -> name.equals(t.getName())).findFirst().orElse(null);
	}

	@Test
	void parsesHotSpotHeaderStackAndLocks() {
		ThreadDumps dumps = new ThreadDumpParserOrchestrator().parse(FTTestSupport.lines(FTTestSupport.hotSpotDump(false)), "td.txt");

		assertEquals(1, dumps.size());
		ThreadDump dump = dumps.get(0);
		assertEquals("td.txt", dump.getFileName());
		assertEquals("2026-12-12 10:00:00", dump.getTimestampPrettyString());
		assertEquals("OpenJDK 64-Bit Server VM (17.0.9+9 mixed mode, sharing)", dump.getJVMType());
		assertEquals(17, dump.getThreads().size());

		FThread holder = thread(dump, "lock-holder");
		assertEquals("0x00007f0000000013", holder.getTId());
		assertEquals("0x113", holder.getNativeId());
		// The decimal form of nid 0x113: 1×256 + 1×16 + 3 = 275, the PID that top -H shows in the
		// analyzer test.
		assertEquals("275", holder.getNativeIdDecimal());
		assertEquals("5", holder.getPriority());
		assertEquals("0x00007f1000000013", holder.getAddressSpace());
		assertEquals(ThreadState.RUNNABLE, holder.getState());
		// Compared with List.equals, which checks the single element with Lock.equals against a
		// lock that has only an id.
		assertEquals(Collections.singletonList(new Lock("0x00000000f0003333", null)), holder.getHeldLocks());
		// The current method is the top stack frame, with its source file and line.
		assertEquals("com.example.Cache.rebuild(Cache.java:42)", ThreadUtil.getCurrentMethodName(holder));

		FThread worker = thread(dump, "worker-1");
		assertEquals(ThreadState.BLOCKED, worker.getState());
		assertEquals("0x00000000f0003333", worker.getWaitingLocks().get(0).getLockId());
		assertTrue(thread(dump, "Finalizer").getDaemon());
		assertFalse(worker.getDaemon());
		assertEquals(ThreadState.TIMED_WAITING, thread(dump, "main").getState());
		// the JVM's own threads have no Java stack: their state comes from the header
		assertEquals(ThreadState.RUNNABLE, thread(dump, "GC Thread#1").getState());

		assertEquals(262144L, dump.getHeapStats().getOverallSize());
		assertEquals(20480L, dump.getHeapStats().getPeakOverallSize());
		assertEquals(4864L, dump.getHeapStats().getMetaSpaceSize());
	}

	@Test
	void splitsAFileHoldingTwoDumps() {
		ThreadDumps dumps = new ThreadDumpParserOrchestrator().parse(
				FTTestSupport.lines(FTTestSupport.hotSpotDump(false) + FTTestSupport.hotSpotDump(true)), "td.txt");

		assertEquals(2, dumps.size());
		// When a file holds several dumps, each one gets the file name with a suffix counting from
		// 1; a single dump keeps the plain name.
		assertEquals("td.txt-1", dumps.get(0).getFileName());
		assertEquals("td.txt-2", dumps.get(1).getFileName());
		assertEquals(17, dumps.get(0).getThreads().size());
		assertEquals(16, dumps.get(1).getThreads().size());
		// The second dump keeps its own timestamp, ten seconds after the first.
		assertEquals("2026-12-12 10:00:10", dumps.get(1).getTimestampPrettyString());
	}

	@Test
	void parsesIbmJavacoreAndSkipsLockOwnersItCannotMatch() {
		ThreadDumps dumps = new ThreadDumpParserOrchestrator().parse(FTTestSupport.lines(FTTestSupport.JAVACORE), "javacore.txt");

		ThreadDump dump = dumps.get(0);
		assertEquals(3, dump.getThreads().size());
		assertEquals("2026-12-12 10:00:00", dump.getTimestampPrettyString());
		FThread holder = thread(dump, "lock-holder");
		// Javacore ids keep their upper-case hex digits as written, unlike the lower-case HotSpot
		// ids.
		assertEquals("0x00007F51EB9F0100", holder.getTId());
		assertEquals(ThreadState.RUNNABLE, holder.getState());
		assertEquals("0x00000000E0001000", holder.getHeldLocks().get(0).getLockId());
		FThread worker = thread(dump, "worker-1");
		assertEquals(ThreadState.BLOCKED, worker.getState());
		// In the javacore, worker-1 is a daemon, unlike the HotSpot worker-1 above.
		assertTrue(worker.getDaemon());
		assertEquals("0x00000000E0001000", worker.getWaitingLocks().get(0).getLockId());
		assertEquals(ThreadState.WAITING, thread(dump, "idle").getState());
	}

	@Test
	void rejectsSingleLineTextThatIsNotJson() {
		// The message about line breaks is the one the API servlet passes on to its client.
		IllegalStateException e = assertThrows(IllegalStateException.class,
				() -> new ThreadDumpParserOrchestrator().parse(Collections.singletonList("\"main\" #1 prio=5 tid=0x1 nid=0x1 runnable at x.y(Z.java:1)"), "td.txt"));
		assertTrue(e.getMessage().contains("Line Breaks should be preserved"));
	}

	@Test
	void unknownFormatGivesNoDump() {
		// Text in no known format yields an empty result rather than an exception.
		assertEquals(0, new ThreadDumpParserOrchestrator().parse(Arrays.asList("hello", "world"), "notes.txt").size());
	}
}
