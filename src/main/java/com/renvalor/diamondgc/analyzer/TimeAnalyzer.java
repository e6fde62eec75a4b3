/*
 * Scans the events of a GC log for two timing anomalies, real time above user plus sys time and
 * sys time above user time, and collects the offending events into two lists. Events that carry a
 * GCEventDetail defer to that detail's own per-phase checks; other events are tested through the
 * two static predicates on their overall GCTime.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventDetail;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks for elapsed times that don't make sense.
 */
public class TimeAnalyzer extends BaseDiamondGCAnalyzer {
    private static final Logger s_logger = LogManager.getLogger(TimeAnalyzer.class);

    /**
     * Created once in the constructor and never cleared, so repeated doAnalyze calls on the same
     * instance keep appending and an event can then appear more than once.
     */
    private List<GCEvent> realTimeHigherThanUserAndSystem;
    private List<GCEvent> sysTimeHigherThanUser;

    public TimeAnalyzer() {
        realTimeHigherThanUserAndSystem = new ArrayList<GCEvent>();
        sysTimeHigherThanUser = new ArrayList<GCEvent>();

    }

    @Override
    public Object doAnalyze(GCLog gcLog) {
        if (gcLog == null || gcLog.getGcEvents() == null) {
            return Boolean.FALSE;
        }

        for (GCEvent gcEvent : gcLog.getGcEvents()) {

            // An exception from one event is swallowed so the scan goes on; anything already added
            // for that event before the exception stays in the lists.
            try {
                if (gcEvent.getGCEventDetail() != null) {

                    // We look at all phases
                    GCEventDetail gcEventDetail = gcEvent.getGCEventDetail();

                    // The detail supplies its own list of offending GCEvents, which are added in
                    // place of gcEvent itself.
                    List<GCEvent> realTimeHigherThanUserAndSystemPhases = gcEventDetail.realTimeHigherThanUserAndSystem();
                    if ((realTimeHigherThanUserAndSystemPhases != null) && (realTimeHigherThanUserAndSystemPhases.size() > 0)) {
                        realTimeHigherThanUserAndSystem.addAll(realTimeHigherThanUserAndSystemPhases);
                    }

                    List<GCEvent> sysTimeHigherThanUserPhases = gcEventDetail.sysTimeHigherThanUser();
                    if ((sysTimeHigherThanUserPhases != null) && (sysTimeHigherThanUserPhases.size() > 0)) {
                        sysTimeHigherThanUser.addAll(sysTimeHigherThanUserPhases);
                    }
                } else {
                    // Just the general gc time
                    GCTime gcTime = gcEvent.getGcTime();
                    if (isRealTimeHigherThanUserAndSystem(gcTime)) {
                        realTimeHigherThanUserAndSystem.add(gcEvent);
                    }

                    if (isSysTimeHigherThanUser(gcTime)) {
                        sysTimeHigherThanUser.add(gcEvent);
                    }
                }
            } catch (Exception e) {
                // Do nothing
            }
        }
        // TRUE only means the events were scanned; the findings are read through the getters.
        return Boolean.TRUE;
    }

    /**
     * Real time should not be greater than user + sys.
     *
     * An extra 0.2 sec is allowed before warning.
     */
    public static boolean isRealTimeHigherThanUserAndSystem(GCTime gcTime) {
        // Any exception while reading the times ends up returning false.
        try {
            if (gcTime == null) {
                return Boolean.FALSE;
            }
            // Both user and sys must be positive. With user 0.3 and sys 0.1 the limit is 0.6, so a
            // real time of 0.7 is flagged and 0.5 is not.
            if ((gcTime.getUserTime() > 0) && (gcTime.getSysTime() > 0) && (gcTime.getRealTime() > (gcTime.getUserTime() + gcTime.getSysTime() + 0.2))) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            // Do nothing
        }
        return Boolean.FALSE;
    }

    /**
     * Sys time should not be higher than user time.
     *
     * An extra 0.2 sec is allowed before warning.
     */
    public static boolean isSysTimeHigherThanUser(GCTime gcTime) {
        // Any exception while reading the times ends up returning false.
        try {
            if (gcTime == null) {
                return Boolean.FALSE;
            }

            // With user 0.1 and sys 0.5 the limit is 0.3, so this sys time is flagged and 0.25
            // would not be; a zero user or sys time is never flagged.
            if ((gcTime.getUserTime() > 0) && (gcTime.getSysTime() > 0) && (gcTime.getSysTime() > (gcTime.getUserTime() + 0.2))) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            // Do nothing
        }
        return Boolean.FALSE;
    }

    public List<GCEvent> getRealTimeHigherThanUserAndSystem() {
        return realTimeHigherThanUserAndSystem;
    }

    public List<GCEvent> getSysTimeHigherThanUser() {
        return sysTimeHigherThanUser;
    }
}
