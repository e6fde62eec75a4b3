/*
 * Turns the events of a Shenandoah GC log into three sets of timing statistics: one per Shenandoah
 * phase, one over all stop-the-world pauses and one over all concurrent work. doAnalyze drops
 * empty or non-Shenandoah logs and hands the rest to computeStatistics. computeStatistics walks
 * the events once, sorting GCTime values into a per-phase map through addGCTime and into two flat
 * lists. GCTimeStatsComputer then turns each collection into GCTimeStats, stored in fields that
 * the getters expose. The fields stay null until computeStatistics has run, and each run replaces
 * them.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.shenandoah.ShenandoahDetail;
import com.renvalor.diamondgc.entity.shenandoah.ShenandoahPhase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShenandoahStatsComputer extends BaseDiamondGCAnalyzer {
    private static final Logger s_logger = LogManager.getLogger(ShenandoahStatsComputer.class);

    /**
     * Holds keys only for phases that had at least one recorded time; a phase never seen in the
     * log has no entry rather than an empty one.
     */
    private Map<ShenandoahPhase, GCTimeStats> phasesStats;
    /**
     * Built from individual pauses, so one event with several phase pauses contributes several
     * samples.
     */
    private GCTimeStats pauseGCTimeStats;
    private GCTimeStats concurrentGCTimeStats;

    @Override
    public Object doAnalyze(GCLog gcLog) {
        if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
            return null;
        }

        if (!gcLog.isShenandoahGCLog()) {
            return null;
        }
        computeStatistics(gcLog);

        // Results are not returned; callers read them through the getters after this call, and
        // they stay null when either guard above returns early.
        return null;
    }

    public void computeStatistics(GCLog gcLog) {
        // Fresh accumulators on each call, so after a completed run the fields reflect only the
        // log passed to that run.
        Map<ShenandoahPhase, List<GCTime>> shenandoahPhaseGCTimes = new HashMap<>();
        List<GCTime> pauseGCTimes = new ArrayList<GCTime>();
        List<GCTime> concurrentGCTimes = new ArrayList<GCTime>();

        // Build stats for each phase
        GCTime gcTime;
        for (GCEvent gcEvent : gcLog.getGcEvents()) {

            //
            //  Stop the world (pause)
            //
            // Preferably use the phase STW times.  If they
            // don't exist, use the STWTime of the gc event
            if ((gcEvent.getGcTime() != null)) {
                gcTime = gcEvent.getGcTime();
                // Phase STW times take precedence: an event with phase pauses of 1.2 and 0.5 adds
                // two pause samples, and its single STWTime is then ignored even if set.
                if ((gcTime.getPhaseSTWTimes() != null) && (gcTime.getPhaseSTWTimes().size() > 0)) {
                    for (Float phaseSTWTime : gcEvent.getGcTime().getPhaseSTWTimes()) {
                        pauseGCTimes.add(new GCTime(phaseSTWTime));
                    }
                } else if ((gcTime.getSTWTime() != null) && gcTime.getSTWTime() > 0) {
                    pauseGCTimes.add(new GCTime(gcTime.getSTWTime()));

                    // Counted as a full GC
                    addGCTime(shenandoahPhaseGCTimes, ShenandoahPhase.FULL_GC, gcTime);
                }
            }

            //
            //  Concurrent (non pause)
            //
            if ((gcEvent.getGcTime() != null) && (gcEvent.getGcTime().getConcurrentTime() != null) && (gcEvent.getGcTime().getConcurrentTime() > 0)) {
                concurrentGCTimes.add(new GCTime(gcEvent.getGcTime().getConcurrentTime()));
            }

            ShenandoahDetail shenandoahDetail = gcEvent.getShenandoahDetail();
            // Events without Shenandoah detail still count toward the pause and concurrent lists
            // above and possibly FULL_GC, but add nothing to the other phases.
            if (shenandoahDetail == null) {
                continue;
            }

            // Regular GC cycle time
            gcTime = shenandoahDetail.getPauseInitMark() != null ? shenandoahDetail.getPauseInitMark().getGcTime() : null;
            if (gcTime != null) {
                addGCTime(shenandoahPhaseGCTimes, ShenandoahPhase.PAUSE_INIT_MARK, gcTime);
            }
            gcTime = shenandoahDetail.getConcurrentMarking() != null ? shenandoahDetail.getConcurrentMarking().getGcTime() : null;
            if (gcTime != null) {
                addGCTime(shenandoahPhaseGCTimes, ShenandoahPhase.CONCURRENT_MARKING, gcTime);
            }
            gcTime = shenandoahDetail.getPauseFinalMark() != null ? shenandoahDetail.getPauseFinalMark().getGcTime() : null;
            if (gcTime != null) {
                addGCTime(shenandoahPhaseGCTimes, ShenandoahPhase.PAUSE_FINAL_MARK, gcTime);
            }
            gcTime = shenandoahDetail.getConcurrentEvacuation() != null ? shenandoahDetail.getConcurrentEvacuation().getGcTime() : null;
            if (gcTime != null) {
                addGCTime(shenandoahPhaseGCTimes, ShenandoahPhase.CONCURRENT_EVACUATION, gcTime);
            }
            gcTime = shenandoahDetail.getConcurrentReset() != null ? shenandoahDetail.getConcurrentReset().getGcTime() : null;
            if (gcTime != null) {
                addGCTime(shenandoahPhaseGCTimes, ShenandoahPhase.CONCURRENT_RESET, gcTime);
            }
            gcTime = shenandoahDetail.getPauseInitUpdate() != null ? shenandoahDetail.getPauseInitUpdate().getGcTime() : null;
            if (gcTime != null) {
                addGCTime(shenandoahPhaseGCTimes, ShenandoahPhase.PAUSE_INIT_UPDATE, gcTime);
            }
            gcTime = shenandoahDetail.getConcurrentUpdate() != null ? shenandoahDetail.getConcurrentUpdate().getGcTime() : null;
            if (gcTime != null) {
                addGCTime(shenandoahPhaseGCTimes, ShenandoahPhase.CONCURRENT_UPDATE, gcTime);
            }
            gcTime = shenandoahDetail.getPauseFinalUpdate() != null ? shenandoahDetail.getPauseFinalUpdate().getGcTime() : null;
            if (gcTime != null) {
                addGCTime(shenandoahPhaseGCTimes, ShenandoahPhase.PAUSE_FINAL_UPDATE, gcTime);
            }
            gcTime = shenandoahDetail.getConcurrentCleanup() != null ? shenandoahDetail.getConcurrentCleanup().getGcTime() : null;
            if (gcTime != null) {
                addGCTime(shenandoahPhaseGCTimes, ShenandoahPhase.CONCURRENT_CLEANUP, gcTime);
            }
            gcTime = shenandoahDetail.getPauseDegeneratedGC() != null ? shenandoahDetail.getPauseDegeneratedGC().getGcTime() : null;
            if (gcTime != null) {
                addGCTime(shenandoahPhaseGCTimes, ShenandoahPhase.PAUSE_DEGENERATED, gcTime);
            }
        }

        // Statistics are computed only once every event has been gathered, replacing whatever a
        // previous run stored.
        phasesStats = computePhaseGCTimeStats(shenandoahPhaseGCTimes);
        pauseGCTimeStats = GCTimeStatsComputer.computeGCTimeStats(pauseGCTimes);
        concurrentGCTimeStats = GCTimeStatsComputer.computeGCTimeStats(concurrentGCTimes);
    }

    /**
     * Builds one GCTimeStats per key, passing the phase along with its list; the result has
     * exactly the keys of the input map.
     */
    public static Map<ShenandoahPhase, GCTimeStats> computePhaseGCTimeStats(Map<ShenandoahPhase, List<GCTime>> shenandoahPhaseGCTimes) {
        Map<ShenandoahPhase, GCTimeStats> result = new HashMap<ShenandoahPhase, GCTimeStats>();
        Iterator<ShenandoahPhase> iterator = shenandoahPhaseGCTimes.keySet().iterator();
        while (iterator.hasNext()) {
            ShenandoahPhase phase = iterator.next();
            List<GCTime> gcTimes = shenandoahPhaseGCTimes.get(phase);
            result.put(phase, GCTimeStatsComputer.computeGCTimeStats(phase, gcTimes));
        }
        return result;

    }

    /**
     * Creates a phase's list on first use, so the map never holds empty lists, and the same GCTime
     * added twice is kept as two samples.
     */
    private static void addGCTime(Map<ShenandoahPhase, List<GCTime>> shenandoahPhaseGCTimes, ShenandoahPhase phase, GCTime gcTime) {
        List<GCTime> gcTimes = shenandoahPhaseGCTimes.get(phase);
        if (gcTimes == null) {
            gcTimes = new ArrayList<GCTime>();
            shenandoahPhaseGCTimes.put(phase, gcTimes);
        }
        gcTimes.add(gcTime);
    }

    public Map<ShenandoahPhase, GCTimeStats> getPhasesStats() {
        return phasesStats;
    }

    public GCTimeStats getPauseGCTimeStats() {
        return pauseGCTimeStats;
    }

    public GCTimeStats getConcurrentGCTimeStats() {
        return concurrentGCTimeStats;
    }

}
