/*
 * Feeds GC log lines to DiamondGCParserOrchestrator, which picks a parser for the format and
 * returns a GCLog holding the collector kind, the parser used and the list of GCEvents. For each
 * format (G1 unified logging, CMS, Parallel, Android ART, HP and a compact format) the tests check
 * event types, times in seconds, heap sizes and the gap between event timestamps. Further tests
 * cover the overload with a time filter, the refusal of input without line breaks, and a
 * command-line flag lookup.
 */
package com.renvalor.diamondgc.parser;

import static org.junit.jupiter.api.Assertions.*;

import com.renvalor.diamondgc.GCTestLogs;
import com.renvalor.diamondgc.entity.CommandLineFlags;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventDateFormat;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimeUnitType;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DiamondGCParserOrchestratorTest {

	private static GCLog parse(List<String> lines) {
		return new DiamondGCParserOrchestrator().parse(lines);
	}

	@Test
	void parsesG1UnifiedLogging() {
		GCLog gcLog = parse(GCTestLogs.g1Unified());
		assertTrue(gcLog.isG1GCLog());
		assertTrue(gcLog.isUnifiedGCLog());
		List<GCEvent> events = gcLog.getGcEvents();
		assertEquals(3, events.size());
		assertEquals(Arrays.asList(GCEventType.YOUNG, GCEventType.YOUNG, GCEventType.FULL),
				Arrays.asList(events.get(0).getGcEventType(), events.get(1).getGcEventType(), events.get(2).getGcEventType()));
		assertEquals(0.03f, events.get(1).getGcTime().getRealTime(), 0.0001f);
		// Heap sizes are held in kilobytes: a 25M heap is expected as 25 * 1024 = 25600.
		assertEquals(25 * 1024L, events.get(1).getOverallSize().getStartHeapSize());
		assertEquals(7 * 1024L, events.get(1).getOverallSize().getEndHeapSize());
		assertEquals(GCEventDateFormat.ABSOLUTE, events.get(0).getWhenFormat());
		// The timestamps are absolute, so the gap is taken from the calendar times of the first
		// two events: 4000 ms.
		assertEquals(4000L, events.get(1).getWhen().getTimeInMillis() - events.get(0).getWhen().getTimeInMillis());
	}

	@Test
	void parsesCMSCycleIntoOneFullEvent() {
		GCLog gcLog = parse(GCTestLogs.cms());
		assertTrue(gcLog.isCMSGCLog());
		List<GCEvent> events = gcLog.getGcEvents();
		assertEquals(3, events.size());
		GCEvent cycle = events.get(1);
		assertEquals(GCEventType.FULL, cycle.getGcEventType());
		assertNotNull(cycle.getCMSDetail().getPauseFinalReMark());
		// pause = initial mark + remark, concurrent = mark + sweep + reset
		assertEquals(cycle.getGcTime().getSTWTime() + cycle.getGcTime().getConcurrentTime(), cycle.getGcTime().getRealTime(), 0.0001f);
		// 0.02 s is the concurrent part alone, which the line above adds to the pause time to get
		// the real time.
		assertEquals(0.02f, cycle.getGcTime().getConcurrentTime(), 0.0001f);
		assertEquals(19296L, cycle.getOverallSize().getEndHeapSize());
	}

	@Test
	void parsesParallelPreJava9() {
		// Only the third flag of the array is true, and only event 2 is checked for FULL.
		GCLog gcLog = parse(GCTestLogs.parallel(new boolean[] { false, false, true }, 2, 20));
		List<GCEvent> events = gcLog.getGcEvents();
		assertEquals(3, events.size());
		assertEquals(GCEventType.FULL, events.get(2).getGcEventType());
		assertEquals(0.02f, events.get(0).getGcTime().getRealTime(), 0.0001f);
		assertEquals(65536L, events.get(0).getOverallSize().getStartHeapSize());
		assertEquals(10800L, events.get(0).getOverallSize().getEndHeapSize());
	}

	@Test
	void parsesAndroidART() {
		GCLog gcLog = parse(GCTestLogs.art());
		assertTrue(gcLog.isAndroidGCLog());
		List<GCEvent> events = gcLog.getGcEvents();
		assertEquals(3, events.size());
		assertEquals("Explicit concurrent mark sweep", events.get(2).getAndroidGCType());
		assertEquals(GCEventType.FULL, events.get(2).getGcEventType());
		// The ART times keep six decimals, so the tolerance here is 0.000001 instead of the usual
		// 0.0001.
		assertEquals(0.045678f, events.get(0).getGcTime().getRealTime(), 0.000001f);
		assertEquals(0.001234f, events.get(0).getGcTime().getSTWTime(), 0.000001f);
		// 10MB used after GC and 1MB freed
		assertEquals(11 * 1024L, events.get(0).getOverallSize().getStartHeapSize());
	}

	@Test
	void parsesHPAndCompactFormats() {
		GCLog hp = parse(Arrays.asList(
				"<GC: 1 2  2.457822 1 0 31 33554432 33554432 0 33554432 0 3997696 196608 3997696 0 178978816 0 178978816 1179648 16777216 1179648 16777216 0.012345 0.012345 >",
				"<GC: 2 4  5.000000 2 0 31 20000000 33554432 0 33554432 196608 3997696 0 3997696 1000000 178978816 500000 178978816 1179648 16777216 1179648 16777216 0.100000 0.100000 >"));
		// Only the parser chosen, the two event types and the second event's 0.1 s are checked;
		// 0.1 s equals the last figure of the second line.
		assertEquals(GCParserType.HPGCParser, hp.getParserType());
		assertEquals(Arrays.asList(GCEventType.YOUNG, GCEventType.FULL),
				Arrays.asList(hp.getGcEvents().get(0).getGcEventType(), hp.getGcEvents().get(1).getGcEventType()));
		assertEquals(0.1f, hp.getGcEvents().get(1).getGcTime().getRealTime(), 0.0001f);

		GCLog compact = parse(Arrays.asList(
				"[INFO ][memory ] [YC#1] 0.781-0.786: YC 65536KB->47528KB (65536KB), 0.005 s, sum of pauses 4.846 ms, longest pause 4.846 ms.",
				"[INFO ][memory ] [OC#1] 1.234-1.456: OC 100000KB->50000KB (200000KB), 0.222 s, sum of pauses 100.100 ms, longest pause 100.100 ms."));
		assertEquals(GCParserType.CompactFormatParser, compact.getParserType());
		// STW time is the sum of pauses turned from milliseconds into seconds: 100.100 ms gives
		// 0.1001 s.
		assertEquals(0.1001f, compact.getGcEvents().get(1).getGcTime().getSTWTime(), 0.0001f);
		// Event times come from the start of each range: 1.234 s minus 0.781 s gives 453 ms.
		assertEquals(453L, compact.getGcEvents().get(1).getWhen().getTimeInMillis() - compact.getGcEvents().get(0).getWhen().getTimeInMillis());
	}

	@Test
	void timeFilterKeepsTheLastEvents() {
		// Ten events go in and four come out, so the six older than the three-minute window are
		// dropped.
		GCLog gcLog = new DiamondGCParserOrchestrator().parse(GCTestLogs.parallel(GCTestLogs.pattern(10, false), 60, 20),
				new TimeFilterInput(3, TimeUnitType.MINUTE));
		// events every minute: the last one and the three minutes before it
		assertEquals(4, gcLog.getGcEvents().size());
	}

	@Test
	void rejectsInputWithoutLineBreaks() {
		// Joining with spaces leaves one line that holds all 200 events; the orchestrator is
		// expected to throw IllegalStateException on it rather than return an empty log.
		String oneLine = String.join(" ", GCTestLogs.parallel(GCTestLogs.pattern(200, false), 1, 5));
		assertThrows(IllegalStateException.class, () -> parse(Arrays.asList(oneLine)));
	}

	@Test
	void extractsValueOfCommandLineFlag() {
		CommandLineFlags flags = new CommandLineFlags("-XX:+UseG1GC");
		flags.addRawString("-Xmx2G");
		// The key is lower case while the flag is -Xmx2G, so the lookup ignores case and returns
		// the text after the flag name.
		assertEquals("2G", CommandLineFlags.extractValue(flags, "-xmx"));
	}

	@Test
	void parsesG1YoungPauseWithInitialMarkTag() {
		// The second line adds an (initial-mark) tag after (young); that event must still count as
		// YOUNG and keep its 30M start size, 30 * 1024 KB.
		GCLog gcLog = parse(Arrays.asList("0.500: [GC pause (G1 Evacuation Pause) (young) 20M->10M(256M), 0.0100000 secs]",
				"1.000: [GC pause (G1 Evacuation Pause) (young) (initial-mark) 30M->12M(256M), 0.0200000 secs]"));
		List<GCEvent> events = gcLog.getGcEvents();
		assertEquals(2, events.size());
		assertEquals(GCEventType.YOUNG, events.get(1).getGcEventType());
		assertEquals(30 * 1024L, events.get(1).getOverallSize().getStartHeapSize());
	}
}
