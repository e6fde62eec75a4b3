/*
 * Shared base for collector-specific event details. Subclasses supply their phases through
 * getAllPhases, and the two report methods scan those phases with a TimeAnalyzer test on each
 * phase's time. Each phase that matches is turned into a GCEvent with GCPhaseDetail.mapGCEvent.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.analyzer.TimeAnalyzer;
import com.renvalor.diamondgc.parser.CMSParserHelper;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class GCEventDetail {
    private static final Logger s_logger = LogManager.getLogger(CMSParserHelper.class);

    /**
     * Returns null when there are no phases or when any step throws (the error is logged). It
     * returns an empty list when phases exist but none match, so callers must tell null apart from
     * empty. Null phases are skipped.
     */
    public List<GCEvent> realTimeHigherThanUserAndSystem() {
        try {
            List<GCPhaseDetail> phases = getAllPhases();
            if (phases == null || phases.size() == 0) {
                return null;
            }

            List<GCEvent> events = new ArrayList<>();
            for (GCPhaseDetail p : phases) {
                if (p == null) {
                    continue;
                }
                if (TimeAnalyzer.isRealTimeHigherThanUserAndSystem(p.getGcTime())) {
                    events.add(GCPhaseDetail.mapGCEvent(p));
                }
            }

            return events;
        } catch (Exception e) {
            s_logger.error("Failed to compute realTimeHigherThanUserAndSystem()" + ExceptionUtil.getDetails(e));
        }

        return null;
    }

    /**
     * Same flow and null rules as realTimeHigherThanUserAndSystem, but it selects phases whose
     * system time exceeds user time.
     */
    public List<GCEvent> sysTimeHigherThanUser() {
        try {
            List<GCPhaseDetail> phases = getAllPhases();
            if (phases == null || phases.size() == 0) {
                return null;
            }

            List<GCEvent> events = new ArrayList<>();
            for (GCPhaseDetail p : phases) {
                if (p == null) {
                    continue;
                }
                if (TimeAnalyzer.isSysTimeHigherThanUser(p.getGcTime())) {
                    events.add(GCPhaseDetail.mapGCEvent(p));
                }
            }

            return events;
        } catch (Exception e) {
            s_logger.error("Failed to compute sysTimeHigherThanUser()" + ExceptionUtil.getDetails(e));
        }

        return null;
    }

    /**
     * Returning null or an empty list makes both report methods return null.
     */
    public abstract List<GCPhaseDetail> getAllPhases();
}
