/*
 * Computes per-phase, pause and concurrent timing statistics from a ZGC log. doAnalyze skips empty
 * or non-Z logs and otherwise calls computeStatistics. computeStatistics walks every event once,
 * taking pause samples from per-phase stop-the-world times, concurrent samples from positive
 * concurrent times, and per-phase samples from the phase pairs in ZDetail. GCTimeStatsComputer
 * turns each collection into GCTimeStats, kept in fields read through the getters; they stay null
 * until a run completes and are replaced on each run.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.z.ZDetail;
import com.renvalor.diamondgc.entity.z.ZPhase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ZStatsComputer extends BaseDiamondGCAnalyzer {
    private static final Logger s_logger = LogManager.getLogger(ZStatsComputer.class);

    private Map<ZPhase, GCTimeStats> phasesStats;
    private GCTimeStats pauseGCTimeStats;
    private GCTimeStats concurrentGCTimeStats;

    @Override
    public Object doAnalyze(GCLog gcLog) {
        if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
            return null;
        }

        if (!gcLog.isZGCLog()) {
            return null;
        }
        computeStatistics(gcLog);

        // Results are left in the fields for the getters; an early return above leaves them
        // untouched.
        return null;
    }

    public void computeStatistics(GCLog gcLog) {
        Map<ZPhase, List<GCTime>> ZPhaseGCTimes = new HashMap<>();
        List<GCTime> pauseGCTimes = new ArrayList<GCTime>();
        List<GCTime> concurrentGCTimes = new ArrayList<GCTime>();

        // Build stats for each phase
        for (GCEvent gcEvent : gcLog.getGcEvents()) {

            //
            //  Stop the world (pause)
            //
            if (gcEvent.getGcTime() != null && gcEvent.getGcTime().getPhaseSTWTimes() != null && gcEvent.getGcTime().getPhaseSTWTimes().size() > 0) {
                for (Float phaseSTWTime : gcEvent.getGcTime().getPhaseSTWTimes()) {
                    pauseGCTimes.add(new GCTime(phaseSTWTime));
                }
            }

            //
            //  Concurrent (non pause)
            //
            if ((gcEvent.getGcTime() != null) && (gcEvent.getGcTime().getConcurrentTime() != null) && (gcEvent.getGcTime().getConcurrentTime() > 0)) {
                concurrentGCTimes.add(new GCTime(gcEvent.getGcTime().getConcurrentTime()));
            }

            ZDetail ZDetail = gcEvent.getZDetail();
            // Events without Z detail still count toward the pause and concurrent lists but add no
            // per-phase samples.
            if (ZDetail == null) {
                continue;
            }

            List<Pair<ZPhase, GCPhaseDetail>> phases = ZDetail.getPhaseDetails();
            for (Pair<ZPhase, GCPhaseDetail> pair : phases) {
                ZPhase phase = pair.getKey();

                // Only actual phases are counted
                if (!phase.isPhase()) {
                    continue;
                }

                // The detail's GCTime is added as one sample under its phase; a phase listed twice
                // in one event adds two samples.
                addGCTime(ZPhaseGCTimes, phase, pair.getValue().getGcTime());
            }
        }

        phasesStats = computePhaseGCTimeStats(ZPhaseGCTimes);
        pauseGCTimeStats = GCTimeStatsComputer.computeGCTimeStats(pauseGCTimes);
        concurrentGCTimeStats = GCTimeStatsComputer.computeGCTimeStats(concurrentGCTimes);
    }

    /**
     * Builds one GCTimeStats per key, passing the phase along with its list; the result has
     * exactly the keys of the input map.
     */
    public static Map<ZPhase, GCTimeStats> computePhaseGCTimeStats(Map<ZPhase, List<GCTime>> ZPhaseGCTimes) {
        Map<ZPhase, GCTimeStats> result = new HashMap<ZPhase, GCTimeStats>();
        Iterator<ZPhase> iterator = ZPhaseGCTimes.keySet().iterator();
        while (iterator.hasNext()) {
            ZPhase phase = iterator.next();
            List<GCTime> gcTimes = ZPhaseGCTimes.get(phase);
            result.put(phase, GCTimeStatsComputer.computeGCTimeStats(phase, gcTimes));
        }
        return result;

    }

    /**
     * Creates a phase's list on first use, so the map never holds empty lists.
     */
    private static void addGCTime(Map<ZPhase, List<GCTime>> ZPhaseGCTimes, ZPhase phase, GCTime gcTime) {
        List<GCTime> gcTimes = ZPhaseGCTimes.get(phase);
        if (gcTimes == null) {
            gcTimes = new ArrayList<GCTime>();
            ZPhaseGCTimes.put(phase, gcTimes);
        }
        gcTimes.add(gcTime);
    }

    public Map<ZPhase, GCTimeStats> getPhasesStats() {
        return phasesStats;
    }

    public GCTimeStats getPauseGCTimeStats() {
        return pauseGCTimeStats;
    }

    public GCTimeStats getConcurrentGCTimeStats() {
        return concurrentGCTimeStats;
    }

}
