/*
 * Runs sample GC logs from GCTestLogs through DiamondGCParserOrchestrator and
 * DiamondGCAnalysisOrchestrator, then checks the counts, pause times and problems the analysis and
 * HTMLBuilders produce. Each expected number follows from how the sample log is built: how many
 * events there are, their gap in seconds and their pause in milliseconds.
 */
package com.renvalor.diamondgc.analyzer;

import static org.junit.jupiter.api.Assertions.*;

import com.renvalor.diamondgc.GCTestLogs;
import com.renvalor.diamondgc.entity.ConsecutiveGCEvent;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.parser.DiamondGCParserOrchestrator;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.GCStatsHTMLBuilder;
import com.renvalor.diamondgc.reporter.HTMLBuilders;
import com.renvalor.diamondgc.reporter.KPIHTMLBuilder;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class DiamondGCAnalysisOrchestratorTest {

	/**
	 * Analyses the log under the name gc.log, with an empty mock request.
	 */
	private static GCAnalysisResult analyse(List<String> lines) {
		return new DiamondGCAnalysisOrchestrator().orchestrate(new DiamondGCParserOrchestrator().parse(lines), "gc.log", null, null,
				new MockHttpServletRequest());
	}

	@Test
	void computesPauseStatisticsOfG1Log() {
		GCAnalysisResult result = analyse(GCTestLogs.g1Unified());
		GCStats stats = result.getJVMHeapStats().getGCStats();
		assertEquals(3, stats.getGcCount());
		assertEquals(2, stats.getYoungGCCount());
		assertEquals(1, stats.getFullGCCount());
		assertEquals(0.05f, stats.getGCMaxTime(), 0.0001f);
		assertEquals(0.01f, stats.getGCMinTime(), 0.0001f);
		assertEquals(0.03f, stats.getGcAvgTime(), 0.0001f);
		assertEquals(0.09f, stats.getPauseGCTimeStats().getTotalTime(), 0.0001f);
		// The KPI latencies are in milliseconds: the 0.03 s average and 0.05 s maximum pause
		// become 30 and 50.
		assertEquals(30f, KPIHTMLBuilder.computeAvgLatency(result), 0.01f);
		assertEquals(50f, KPIHTMLBuilder.computeMaxLatency(result), 0.01f);
	}

	@Test
	void flagsPoorThroughputAndLongPauses() {
		// 20 young GCs of 6 s each, one every 30 s: GC takes far more than 5% of the time, and pauses exceed 5 s
		GCAnalysisResult result = analyse(GCTestLogs.parallel(GCTestLogs.pattern(20, false), 30, 6000));
		HTMLBuilders builders = new HTMLBuilders();
		// gcProblems and throughputHTMLBuilder are filled only by build, so it must run before
		// they are read.
		builders.build(result, null, new MockHttpServletRequest());
		assertTrue(builders.gcProblems.contains(GCProblemType.THROUGHPUT_SUFFERING));
		assertTrue(builders.gcProblems.contains(GCProblemType.LONG_PAUSE));
		// 19 intervals of 30 s, 6 s of GC in each after the first
		assertEquals(100 * 20 * 6f / (19 * 30), builders.throughputHTMLBuilder.getGCTimePercentage(), 0.1f);
		// Each of the 20 pauses lasts 6 s, above the 5 s limit, so every GC counts as a long
		// pause.
		assertEquals(20, result.getJVMHeapStats().getGCStats().getLongPauses().size());
	}

	@Test
	void recordsEachRunOfConsecutiveFullGCs() {
		boolean[] pattern = new boolean[14];
		for (int i = 0; i < pattern.length; i++) {
			// True marks a full GC: indices 0 to 5 and 8 to 13 are full and 6 and 7 are young,
			// which gives two runs of six.
			pattern[i] = i != 6 && i != 7;
		}
		GCAnalysisResult result = analyse(GCTestLogs.parallel(pattern, 30, 200));
		List<ConsecutiveGCEvent> runs = result.getConsecutiveFullGCStats().getConsecutiveGCEvents();
		assertEquals(2, runs.size());
		assertEquals(6, runs.get(0).getConsecutiveFullGCEvents().size());
		assertEquals(6, runs.get(1).getConsecutiveFullGCEvents().size());
		// The second run lasts through index 13, the last event, so the problem is still going on
		// when the log ends.
		assertTrue(result.getConsecutiveFullGCStats().isProblemAtEnd());
		HTMLBuilders builders = new HTMLBuilders();
		builders.build(result, null, new MockHttpServletRequest());
		assertTrue(builders.gcProblems.contains(GCProblemType.CONS_FULL_GC));
	}

	@Test
	void flagsMoreThanOneFullGCPerHour() {
		// 11 full GCs over 6 hours: 1.8 per hour
		GCAnalysisResult result = analyse(GCTestLogs.parallel(GCTestLogs.pattern(11, true), 2160, 200));
		assertTrue(result.getIsFrequentFullGC());
		assertFalse(result.getFrequentFullGCSolution().isEmpty());
	}

	@Test
	void averagesJstatLogOverJstatTotals() {
		// jstat samples: 4 young GCs taking 0.4 s in all, 2 full GCs taking 1.0 s in all
		GCStats stats = analyse(Arrays.asList("Timestamp S0C S1C S0U S1U EC EU OC OU YGC YGCT FGC FGCT GCT",
				"1.0 100.0 100.0 0.0 50.0 800.0 400.0 2000.0 500.0 0 0.000 0 0.000 0.000",
				"11.0 100.0 100.0 0.0 50.0 800.0 400.0 2000.0 600.0 4 0.400 2 1.000 1.400")).getJVMHeapStats().getGCStats();
		assertEquals(0.1f, stats.getYoungGCAvgTime(), 0.0001f);
		assertEquals(0.5f, stats.getFullGCAvgTime(), 0.0001f);
		assertEquals(1.4f / 6, stats.getGcAvgTime(), 0.0001f);
	}

	/**
	 * Only young GCs, so the reclaimed total comes entirely from young collections.
	 */
	@Test
	void showsTotalReclaimedBytesOfYoungOnlyLog() {
		GCAnalysisResult result = analyse(GCTestLogs.parallel(GCTestLogs.pattern(3, false), 30, 100));
		long reclaimed = result.getJVMHeapStats().getGCStats().getTotalReclaimedSize();
		assertTrue(reclaimed > 0);
		// The HTML total must show the same value, formatted by BytesFormatter.
		assertTrue(GCStatsHTMLBuilder.totalGCStats(result.getGcLog(), result.getJVMHeapStats()).contains(BytesFormatter.toString(reclaimed)));
	}
}
