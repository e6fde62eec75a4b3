/*
 * Holds the ordered (ZPhase, GCPhaseDetail) pairs of one collection event and derives totals from
 * them. Entries come in through addPhaseDetail or setPhaseDetails. computeGCTime sums each entry's
 * real time into an STW or a concurrent bucket. computeStartTimeStamp reads the timestamp of the
 * first PAUSE_MARK_START entry, so insertion order decides both the start time and the order of
 * per-phase STW times.
 */
package com.renvalor.diamondgc.entity.z;

import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDetail;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.parser.ZGCParser;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ZDetail extends GCEventDetail
{
    private static final Logger                       s_logger      = LogManager.getLogger(ZGCParser.class);
    /**
     * Null until the first addPhaseDetail or setPhaseDetails call; keeps insertion order and
     * allows duplicate phases.
     */
    private List<Pair<ZPhase, GCPhaseDetail>>         phaseDetails;

    @Override
    public List<GCPhaseDetail> getAllPhases()
    {
        // An absent or empty list yields null, not an empty list, so callers must null-check.
        if (phaseDetails == null || phaseDetails.size() == 0) {
            return null;
        }

        // A new list on each call, holding only the detail half of every pair in insertion order.
        List<GCPhaseDetail> result = new ArrayList<>();
        for (Pair<ZPhase, GCPhaseDetail> pair : phaseDetails) {
            result.add(pair.getValue());
        }

        return result;
    }

    public void addPhaseDetail(ZPhase phase, GCPhaseDetail phaseDetail)
    {
        if (phaseDetails == null) {
            phaseDetails = new ArrayList<Pair<ZPhase, GCPhaseDetail>>();
        }

        Pair<ZPhase, GCPhaseDetail> pair = Pair.of(phase, phaseDetail);
        phaseDetails.add(pair);
    }

    public GCTime computeGCTime()
    {
        try {
            float STWTime = 0f;
            float concurrentTime = 0f;

            List<Float> phaseSTWTimes = new ArrayList<Float>();
            // A null phaseDetails throws here; the outer catch logs it and the method returns
            // null.
            for (Pair<ZPhase, GCPhaseDetail> pair : phaseDetails) {
                // A failing entry, such as a null detail or GCTime, is skipped without adding to
                // either bucket, and the other entries still count.
                try {
                    ZPhase phase = pair.getKey();

                    // Entries whose key is not a phase add nothing, and a null key throws into the
                    // inner catch.
                    if (!(phase.isPhase())) {
                        continue;
                    }

                    if (phase.isSTWPhase()) {
                        float phaseSTWTime = pair.getValue().getGcTime().getRealTime();
                        STWTime += phaseSTWTime;

                        // Example: STW 0.5 and 0.3 with concurrent 4.0 gives phaseSTWTimes [0.5,
                        // 0.3].
                        phaseSTWTimes.add(Float.valueOf(phaseSTWTime));
                    }
                    else {
                        concurrentTime += pair.getValue().getGcTime().getRealTime();
                    }
                }
                catch (Exception e) {
                    // ignore
                }
            }

            // Continuing the example, total 0.8 + 4.0 = 4.8.
            GCTime gcTime = new GCTime(STWTime + concurrentTime);
            gcTime.setSTWTime(STWTime);
            gcTime.setConcurrentTime(concurrentTime);

            gcTime.setPhaseSTWTimes(phaseSTWTimes);
            return gcTime;
        }
        catch (Exception e) {
            s_logger.error("Failed to computeGCTime(): " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    public GCEventCalendar computeStartTimeStamp()
    {
        try {
            // Only the first PAUSE_MARK_START entry counts; no match, an empty list or a null list
            // (logged) all give null.
            for (Pair<ZPhase, GCPhaseDetail> pair : phaseDetails) {
                if (pair.getKey() == ZPhase.PAUSE_MARK_START) {
                    return pair.getValue().getWhen();
                }
            }
        }
        catch (Exception e) {
            s_logger.error("Failed to computeStartTimeStamp(): " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    public List<Pair<ZPhase, GCPhaseDetail>> getPhaseDetails()
    {
        // Returns the live list, so changes by the caller alter this event.
        return phaseDetails;
    }

    public void setPhaseDetails(List<Pair<ZPhase, GCPhaseDetail>> phaseDetails)
    {
        // Replaces the list outright, and passing null restores the lazy-creation state for
        // addPhaseDetail.
        this.phaseDetails = phaseDetails;
    }
}
