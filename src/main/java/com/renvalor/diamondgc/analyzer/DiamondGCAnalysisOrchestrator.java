/*
 * Runs one GC log through a fixed chain of analyzers and gathers their outputs into one
 * GCAnalysisResult. The log is first narrowed to the requested time window. Heap stats are
 * computed next, and their GCStats object is then shared and filled in by the long-pause,
 * collector-specific, cause and duration steps. Consecutive full GC stats feed both the
 * frequent-full-GC decision and the memory leak analyzer, and cause stats are stored before the
 * JVM settings analyzer reads them, so the step order matters.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.ConsecutiveFullGCStats;
import com.renvalor.diamondgc.entity.ConsecutiveGCEvent;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCSubTypeStats;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.filter.TimeFilter;
import com.renvalor.diamondgc.solution.DiamondSolutionProvider;
import com.renvalor.diamondgc.solution.FrequentFullGCSolutionProvider;
import com.renvalor.entity.GCThreshold;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class DiamondGCAnalysisOrchestrator {
	/**
	 * Returns null when the log or its event list is null or empty, and otherwise a populated
	 * result. The threshold goes only to the long-pause analyzer, and the request goes to the
	 * long-pause and JVM settings analyzers.
	 */
	public GCAnalysisResult orchestrate(GCLog gcLog, String originalFileName, GCThreshold threshold, TimeFilterInput tfInput, HttpServletRequest request) {
		if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
			return null;
		}
		
		//filter GC log by time window
		gcLog = TimeFilter.filter(gcLog, tfInput);

		//initialization
		GCAnalysisResult result = new GCAnalysisResult();
		result.setGcLog(gcLog);
		result.setOriginalFileName(originalFileName);
		
		//analysis process 1, _JVMHeapStats
		HeapStatsComputer computer = new HeapStatsComputer();
		// Heap stats come first because later steps read result.getJVMHeapStats() and its GCStats
		// and write into them.
		result.setJVMHeapStats((JVMHeapStats) computer.analyze(gcLog));

		//analysis process 2, repeated full GCs
		ConsecutiveFullGCAnalyzer repeatedFullGCAnalyzer = new ConsecutiveFullGCAnalyzer();
		ConsecutiveFullGCStats consecutiveFullGCStats = (ConsecutiveFullGCStats) repeatedFullGCAnalyzer.analyze(gcLog);
		result.setConsecutiveFullGCStats(consecutiveFullGCStats);
		
		FrequentFullGCAnalyzer frequentFullGCAnalyzer = new FrequentFullGCAnalyzer();
		Boolean isFrequentFullGC = (Boolean) frequentFullGCAnalyzer.analyze(gcLog);
		result.setIsFrequentFullGC(isFrequentFullGC);
		// A frequent-full-GC solution is attached only when full GCs are frequent and no
		// consecutive full GC runs were found. A log flagged as frequent that also has one
		// consecutive run gets no solution here.
		if (Boolean.TRUE.booleanValue() == isFrequentFullGC && !isRepeatedFullGCHappening(consecutiveFullGCStats.getConsecutiveGCEvents())) {
			FrequentFullGCSolutionProvider sp = new FrequentFullGCSolutionProvider();
			List<DiamondSolutionProvider.Solution> frequentFullGCSolution = sp.solution(gcLog);
			result.setFrequentFullGCSolution(frequentFullGCSolution);
		}
		
		//analysis process 3, long pauses
		LongPauseAnalyzer longPauseAnalyzer = new LongPauseAnalyzer(request);
		// The long-pause analyzer receives the same GCStats instance that the result holds.
		longPauseAnalyzer.setGCStats(result.getJVMHeapStats().getGCStats());
		longPauseAnalyzer.setThreshold(threshold);
		List<GCEvent> longPauses = (List<GCEvent>) longPauseAnalyzer.analyze(gcLog);
		if (result.getJVMHeapStats() != null && result.getJVMHeapStats().getGCStats() !=null) {
			// The long pauses are stored back on that shared GCStats object, and only when the
			// heap stats and GC stats both exist.
			result.getJVMHeapStats().getGCStats().setLongPauses(longPauses);
		}
		
		//analysis process 4, memory leaks
		MemoryLeakAnalyzer memoryLeakAnalyzer = new MemoryLeakAnalyzer();
		// Memory leak detection reuses the consecutive full GC stats from step 2 and the heap
		// stats from step 1 instead of recomputing them.
		memoryLeakAnalyzer.setConsecutiveFullGCStats(consecutiveFullGCStats);
		memoryLeakAnalyzer.setHeapStats(result.getJVMHeapStats());
		result.setIsMemoryLeak((Boolean) memoryLeakAnalyzer.analyze(gcLog));
		
		//analysis process 5, time analyzer
		TimeAnalyzer timeAnalyzer = new TimeAnalyzer();
		timeAnalyzer.analyze(gcLog);
		// Both flags are read through getters, so analyze must run before them.
		result.setRealTimeHigherThanUserAndSystem(timeAnalyzer.getRealTimeHigherThanUserAndSystem());
		result.setSysTimeHigherThanUser(timeAnalyzer.getSysTimeHigherThanUser());
		
		//analysis process 6, subtypes of G1GC
		if (gcLog.isG1GCLog() && !gcLog.isJava9MultiLineGCLog()) {
			// Only single-line G1 logs take this branch. Java 9 multi-line G1 logs take the step 7
			// branch below, so at most one of the two runs.
			G1GCStatsComputer g1StatsComputer = new G1GCStatsComputer();
			Map<GCEventSubType, GCSubTypeStats> g1GCSubtypesStats = (Map<GCEventSubType, GCSubTypeStats>)g1StatsComputer.analyze(gcLog);
			result.getJVMHeapStats().setGcSubTypesStats(g1GCSubtypesStats);
			result.getJVMHeapStats().setTotalGCSubTypeStats(g1StatsComputer.getTotalStats());
			// Pause and concurrent time stats set here replace whatever the GCStats held, as they
			// do in the Shenandoah, ZGC, CMS and Java 9 G1 branches. If several collector flags
			// were true, the last matching branch wins.
			result.getJVMHeapStats().getGCStats().setPauseGCTimeStats(g1StatsComputer.getPauseGCTimeStats());
			result.getJVMHeapStats().getGCStats().setConcurrentGCTimeStats(g1StatsComputer.getConcurrentGCTimeStats());
		}
		
		//analysis process 6, analyze subtypes of Shenandoah GC
		if(gcLog.isShenandoahGCLog()) {
			ShenandoahStatsComputer cs = new ShenandoahStatsComputer();
			cs.analyze(gcLog);
			result.getJVMHeapStats().setPhasesStats(cs.getPhasesStats());
			result.getJVMHeapStats().getGCStats().setPauseGCTimeStats(cs.getPauseGCTimeStats());
			result.getJVMHeapStats().getGCStats().setConcurrentGCTimeStats(cs.getConcurrentGCTimeStats());
			// Only the Shenandoah branch also calls
			// HeapStatsComputer.determinGCDurationPauseGraphs, after its phase and time stats are
			// set.
			HeapStatsComputer.determinGCDurationPauseGraphs(gcLog, result.getJVMHeapStats());
		}
		//analysis process 6, subtypes of ZGC GC
		if(gcLog.isZGCLog()) {
			ZStatsComputer zStatsComputer = new ZStatsComputer();
			zStatsComputer.analyze(gcLog);
			result.getJVMHeapStats().setPhasesStats(zStatsComputer.getPhasesStats());
			result.getJVMHeapStats().getGCStats().setPauseGCTimeStats(zStatsComputer.getPauseGCTimeStats());
			result.getJVMHeapStats().getGCStats().setConcurrentGCTimeStats(zStatsComputer.getConcurrentGCTimeStats());
		}

		if (gcLog.isCMSGCLog()) {
			CMSGCStatsComputer cmsGCStatsComputer = new CMSGCStatsComputer();
			cmsGCStatsComputer.analyze(gcLog);
			result.getJVMHeapStats().setPhasesStats(cmsGCStatsComputer.getPhasesStats());
			result.getJVMHeapStats().getGCStats().setPauseGCTimeStats(cmsGCStatsComputer.getPauseGCTimeStats());
			result.getJVMHeapStats().getGCStats().setConcurrentGCTimeStats(cmsGCStatsComputer.getConcurrentGCTimeStats());
		}
		
		//analysis process 7, multiple line GC log by Java 9
		if (gcLog.isJava9MultiLineGCLog() && gcLog.isG1GCLog()) {
			Java9G1GCStatsComputer java9G1GCStatsComputer = new Java9G1GCStatsComputer();
			java9G1GCStatsComputer.analyze(gcLog);
			result.getJVMHeapStats().setPhasesStats(java9G1GCStatsComputer.getPhasesStats());
			result.getJVMHeapStats().getGCStats().setPauseGCTimeStats(java9G1GCStatsComputer.getPauseGCTimeStats());
			result.getJVMHeapStats().getGCStats().setConcurrentGCTimeStats(java9G1GCStatsComputer.getConcurrentGCTimeStats());
		}
		
		//analysis process 8, subtypes of Android GC
		AndroidStatsComputer androidStatsComputer = new AndroidStatsComputer();
		// Unlike the collector branches, the Android step runs for every log and always overwrites
		// androidEventsStats with its result.
		Map<String, GCTimeStats> androidEventsStats = (Map<String, GCTimeStats>) androidStatsComputer.analyze(gcLog);
		result.getJVMHeapStats().setAndroidEventsStats(androidEventsStats);

		//analysis process 9, GC causes
		GCCauseStatsAnalyzer gcCauseStatsAnalyzer = new GCCauseStatsAnalyzer();
		// The cause analyzer works on the shared GCStats. Its stats list is put on the result
		// before step 10, which reads it back through getGcCauseStats.
		gcCauseStatsAnalyzer.setGCStats(result.getJVMHeapStats().getGCStats());
		result.setGcCauseStats((List) gcCauseStatsAnalyzer.analyze(gcLog));
		result.addGCCauseRecommendations(gcCauseStatsAnalyzer.getRecommendations());
		
		//analysis process 10, JVM heap size and settings
		JVMSettingsAnalyzer jvmHeapSizeAnalyzer = new JVMSettingsAnalyzer();
		jvmHeapSizeAnalyzer.setHeapStats(result.getJVMHeapStats());
		jvmHeapSizeAnalyzer.setGCCauseStats(result.getGcCauseStats());
		jvmHeapSizeAnalyzer.setRequest(request);
		result.addJVMHeapSizeRecommendations((List) jvmHeapSizeAnalyzer.analyze(gcLog));
		
		//analysis process 11, GC duration
		GCDurationAnalyzer.computeGCDurationSummary(result.getJVMHeapStats(), gcLog);
		
		return result;
	}
	
	/**
	 * Returns true exactly when at least one consecutive full GC run was found; a null list and an
	 * empty list both count as none.
	 */
	protected boolean isRepeatedFullGCHappening(List<ConsecutiveGCEvent> repeatedFullGCEvents) {
		if (repeatedFullGCEvents == null || repeatedFullGCEvents.size() == 0) {
			return Boolean.FALSE.booleanValue();
		}
		
		return Boolean.TRUE.booleanValue();
	}
}
