/*
 * Turns a Java 9 multi-line G1 log into timing statistics: per-phase statistics, overall pause
 * statistics and overall concurrent statistics. doAnalyze screens the log, then computeStatistics
 * walks every event. It routes each time into a per-phase map through addGCTime and into two flat
 * lists, then reduces these into the three fields that the getters expose. doAnalyze always
 * returns null, so callers read results through the getters after it has run.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.GCTimeGCWhen;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.g1.G1Detail;
import com.renvalor.diamondgc.entity.g1.G1Phase;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Java9G1GCStatsComputer extends BaseDiamondGCAnalyzer {

	private static final Logger s_logger = LogManager.getLogger(Java9G1GCStatsComputer.class);
	/**
	 * Keyed by phase; a phase gets a key only if at least one event supplied a time for it.
	 */
	private Map<G1Phase, GCTimeStats> phasesStats;
	private GCTimeStats pauseGCTimeStats;
	private GCTimeStats concurrentGCTimeStats;

	@Override
	public Object doAnalyze(GCLog gcLog) {
		// An empty or unsuitable log returns before computeStatistics, leaving the fields as they
		// were (null on a fresh instance).
		if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
			return null;
		}
		if (!gcLog.isJava9MultiLineGCLog() || !gcLog.isG1GCLog()) {
			return null;
		}

		// Now lets compute
		computeStatistics(gcLog);
		return null;

	}

	/**
	 * Each event is handled inside its own try, so one bad event is logged and skipped. Times it
	 * added before failing stay in the lists.
	 */
	public void computeStatistics(GCLog gcLog) {
		Map<G1Phase, List<GCTimeGCWhen>> g1PhaseGCTimesGCWhens = new HashMap<G1Phase, List<GCTimeGCWhen>>();
		List<GCTime> pauseGCTimes = new ArrayList<GCTime>();
		List<GCTime> concurrentGCTimes = new ArrayList<GCTime>();

		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			try {
				// A positive STW total counts as a pause only for events without a G1Detail;
				// detailed events add their individual phase times further down instead.
				if (gcEvent.getGcTime() != null && gcEvent.getGcTime().getSTWTime() != null
						&& gcEvent.getGcTime().getSTWTime() > 0) {
					G1Detail detail = gcEvent.getG1Detail();
					if (detail == null) {
						pauseGCTimes.add(new GCTime(gcEvent.getGcTime().getSTWTime()));
					}
				}
				if (gcEvent.getGcTime() != null && gcEvent.getGcTime().getConcurrentTime() != null
						&& gcEvent.getGcTime().getConcurrentTime() > 0) {
					G1Detail detail = gcEvent.getG1Detail();
					if (detail == null) {
						concurrentGCTimes.add(new GCTime(gcEvent.getGcTime().getConcurrentTime()));
					}
				}

				// Young events go under YOUNG_GC whether or not they carry a G1Detail, using the
				// event's whole GCTime.
				if (gcEvent.getGcEventType() == GCEventType.YOUNG && gcEvent.getGcTime() != null) {
					addGCTime(g1PhaseGCTimesGCWhens, G1Phase.YOUNG_GC, gcEvent.getGcTime(), gcEvent.getWhen());
				}

				G1Detail detail = gcEvent.getG1Detail();
				// Full events are recorded under FULL_GC only when they have no G1Detail.
				if (gcEvent.getGcEventType() == GCEventType.FULL && detail == null && gcEvent.getGcTime() != null) {
					addGCTime(g1PhaseGCTimesGCWhens, G1Phase.FULL_GC, gcEvent.getGcTime(), gcEvent.getWhen());
				}
				// Events without detail have contributed everything they can by this point.
				if (detail == null) {
					continue;
				}

				// Init mark, remark and cleanup feed the pause list; root region scanning,
				// concurrent marking and catch-all feed the concurrent list. Each is also recorded
				// per phase with the event's timestamp.
				GCTime phaseGCTime = null;
				if (detail.getInitialMark() != null) {
					phaseGCTime = detail.getInitialMark().getGcTime();
					if (phaseGCTime != null) {
						pauseGCTimes.add(phaseGCTime);
						addGCTime(g1PhaseGCTimesGCWhens, G1Phase.PAUSE_INIT_MARK, phaseGCTime, gcEvent.getWhen());
					}
				}

				if (detail.getRootRegionScanning() != null) {
					phaseGCTime = detail.getRootRegionScanning().getGcTime();
					if (phaseGCTime != null) {
						concurrentGCTimes.add(phaseGCTime);
						addGCTime(g1PhaseGCTimesGCWhens, G1Phase.ROOT_REGION_MARKING, phaseGCTime, gcEvent.getWhen());
					}
				}

				if (detail.getConcurrentMarking() != null) {
					phaseGCTime = detail.getConcurrentMarking().getGcTime();
					if (phaseGCTime != null) {
						concurrentGCTimes.add(phaseGCTime);
						addGCTime(g1PhaseGCTimesGCWhens, G1Phase.CONCURRENT_MARKING, phaseGCTime, gcEvent.getWhen());
					}
				}

				if (detail.getRemark() != null) {
					phaseGCTime = detail.getRemark().getGcTime();
					if (phaseGCTime != null) {
						pauseGCTimes.add(phaseGCTime);
						addGCTime(g1PhaseGCTimesGCWhens, G1Phase.REMARK, phaseGCTime, gcEvent.getWhen());
					}
				}

				if (detail.getCleanup() != null) {
					phaseGCTime = detail.getCleanup().getGcTime();
					if (phaseGCTime != null) {
						pauseGCTimes.add(phaseGCTime);
						addGCTime(g1PhaseGCTimesGCWhens, G1Phase.CLEANUP, phaseGCTime, gcEvent.getWhen());
					}
				}

				if (detail.getCatchAllConcurrent() != null) {
					phaseGCTime = detail.getCatchAllConcurrent().getGcTime();
					if (phaseGCTime != null) {
						concurrentGCTimes.add(phaseGCTime);
						addGCTime(g1PhaseGCTimesGCWhens, G1Phase.CATCH_ALL_CONCURRENT, phaseGCTime, gcEvent.getWhen());
					}
				}
			} catch (Exception e) {
				// Logging replaces rethrowing, so the remaining events are still processed.
				s_logger.error("Failed to handle the event: " + ExceptionUtil.getDetails(e));
			}
		}

		// The fields are replaced wholesale on each run, not merged with earlier results.
		this.phasesStats = computePhaseGCTimeStats(g1PhaseGCTimesGCWhens);
		this.pauseGCTimeStats = GCTimeStatsComputer.computeGCTimeStats(pauseGCTimes);
		this.concurrentGCTimeStats = GCTimeStatsComputer.computeGCTimeStats(concurrentGCTimes);
	}

	/**
	 * Builds one GCTimeStats per key, so an empty input map yields an empty result.
	 */
	public static Map<G1Phase, GCTimeStats> computePhaseGCTimeStats(
			Map<G1Phase, List<GCTimeGCWhen>> g1PhaseGCTimesGCWhens) {
		Map<G1Phase, GCTimeStats> result = new HashMap<G1Phase, GCTimeStats>();
		for (Iterator<G1Phase> iterator = g1PhaseGCTimesGCWhens.keySet().iterator(); iterator.hasNext();) {
			G1Phase phase = iterator.next();
			List<GCTimeGCWhen> gcTimesGCWhens = g1PhaseGCTimesGCWhens.get(phase);
			result.put(phase, GCTimeGCWhenStatsComputer.computeGCTimeStats(phase, gcTimesGCWhens));
		}
		return result;
	}

	/**
	 * Creates a phase's list the first time it is used; entries keep the order in which events
	 * were visited.
	 */
	private static void addGCTime(Map<G1Phase, List<GCTimeGCWhen>> phasesGCTimesGCWhens, G1Phase phase,
			GCTime phaseGCTime, Calendar gcWhen) {
		List<GCTimeGCWhen> gcTimesGCWhens = phasesGCTimesGCWhens.get(phase);
		if (gcTimesGCWhens == null) {
			gcTimesGCWhens = new ArrayList<GCTimeGCWhen>();
			phasesGCTimesGCWhens.put(phase, gcTimesGCWhens);
		}

		gcTimesGCWhens.add(new GCTimeGCWhen(phaseGCTime, gcWhen));
	}

	public Map<G1Phase, GCTimeStats> getPhasesStats() {
		return phasesStats;
	}

	public GCTimeStats getPauseGCTimeStats() {
		return pauseGCTimeStats;
	}

	public GCTimeStats getConcurrentGCTimeStats() {
		return concurrentGCTimeStats;
	}

}
