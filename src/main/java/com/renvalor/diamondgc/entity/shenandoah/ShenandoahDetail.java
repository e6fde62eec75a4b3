/*
 * Holds one Shenandoah collection cycle as up to ten separately parsed phases, each a
 * GCPhaseDetail that stays null until a setter or handleConcurrentCleanup fills it. The derived
 * queries walk the phases in the same fixed order that getAllPhases uses: the timestamp and the
 * start heap size come from the first phase that has one, the end heap size is a minimum, and the
 * allocated size is a maximum, with null phases and null parts skipped. computeGCTime adds up the
 * real time of every present phase, and separately of the five pause phases and the five
 * concurrent ones, and returns the results in a new GCTime. None of the queries change the phases,
 * so once the phases are filled they can be called in any order.
 */
package com.renvalor.diamondgc.entity.shenandoah;

import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDetail;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.parser.ShenandoahParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Only the phases that the parsed log actually reported are set, so every reader in this class
 * expects any phase, or any part of a phase, to be missing.
 */
public class ShenandoahDetail extends GCEventDetail {

    /**
     * The logger is obtained under the ShenandoahParser class, so the pause times logged in
     * computeGCTime appear under that logger's name and configuration.
     */
    private final static Logger s_logger = LogManager.getLogger(ShenandoahParser.class);

    /**
     * Each phase field stays null until it is set, and each query below checks for null before
     * reading, so a cycle with only some phases logged still produces partial results.
     */
    private GCPhaseDetail pauseInitMark;
    private GCPhaseDetail concurrentMarking;
    private GCPhaseDetail pauseFinalMark;

    private GCPhaseDetail concurrentEvacuation;
    private GCPhaseDetail concurrentReset;

    private GCPhaseDetail pauseInitUpdate;
    private GCPhaseDetail concurrentUpdate;
    private GCPhaseDetail pauseFinalUpdate;

    /**
     * The only phase that can be built up across several calls, through handleConcurrentCleanup;
     * every other phase is replaced whole by its setter.
     */
    private GCPhaseDetail concurrentCleanup;

    /**
     * computeGCTime counts this phase with the pauses, so its time goes into the pause-time list
     * and not into the concurrent time.
     */
    private GCPhaseDetail pauseDegeneratedGC;

    @Override
    public List<GCPhaseDetail> getAllPhases() {
        // A new list is built on each call, so a caller that changes it does not affect the
        // fields. It always has exactly ten entries in the fixed phase order, with null standing
        // for any phase that is not set, so callers must skip nulls themselves.
        List<GCPhaseDetail> phaseDetails = new ArrayList<>();
        phaseDetails.add(pauseInitMark);
        phaseDetails.add(concurrentMarking);
        phaseDetails.add(pauseFinalMark);
        phaseDetails.add(concurrentEvacuation);
        phaseDetails.add(concurrentReset);
        phaseDetails.add(pauseInitUpdate);
        phaseDetails.add(concurrentUpdate);
        phaseDetails.add(pauseFinalUpdate);
        phaseDetails.add(concurrentCleanup);
        phaseDetails.add(pauseDegeneratedGC);
        return phaseDetails;
    }

    /**
     * Merges one more cleanup report into the stored cleanup phase. The first call stores it as
     * given, and each later call copies its non-null timestamp and size over the stored ones and
     * combines its time into the stored time. Once a phase is stored, the argument must not be
     * null, because its getters are called without a check.
     */
    public void handleConcurrentCleanup(GCPhaseDetail newConcurrentCleanup) {
        //cleanup may be reported in more than one line, merge it into the existing phase
        if (this.concurrentCleanup == null) {
            // The argument object itself becomes the stored phase, so later merges change that
            // same instance, which the caller still holds.
            this.concurrentCleanup = newConcurrentCleanup;
            return;
        }
        // For the timestamp and the size, the last report that has a value wins. A report with
        // only a time leaves the earlier timestamp and size in place.
        if (newConcurrentCleanup.getWhen() != null) {
            this.concurrentCleanup.setWhen(newConcurrentCleanup.getWhen());
        }
        if (newConcurrentCleanup.getOverallSize() != null) {
            this.concurrentCleanup.setOverallSize(newConcurrentCleanup.getOverallSize());
        }
        // Time is folded in through addGCTime and does not replace the stored time, unlike the
        // timestamp and size above.
        if (newConcurrentCleanup.getGcTime() != null) {
            if (this.concurrentCleanup.getGcTime() == null) {
                // The stored phase may have come from a report without a time, so an empty GCTime
                // is created first to give addGCTime a target.
                this.concurrentCleanup.setGcTime(new GCTime());
            }
            this.concurrentCleanup.getGcTime().addGCTime(newConcurrentCleanup.getGcTime());
        }
    }

    /**
     * Returns the timestamp of the earliest phase in cycle order that has one, falling back phase
     * by phase. For example, if the init-mark pause is missing but concurrent marking has a
     * timestamp, the marking timestamp is returned. The result is null only when no phase carries
     * a timestamp.
     */
    public GCEventCalendar getFirstAvailableTimeStamp() {
        if (this.pauseInitMark != null && this.pauseInitMark.getWhen() != null) {
            return this.pauseInitMark.getWhen();
        }
        if (this.concurrentMarking != null && this.concurrentMarking.getWhen() != null) {
            return this.concurrentMarking.getWhen();
        }
        if (this.pauseFinalMark != null && this.pauseFinalMark.getWhen() != null) {
            return this.pauseFinalMark.getWhen();
        }
        if (this.concurrentEvacuation != null && this.concurrentEvacuation.getWhen() != null) {
            return this.concurrentEvacuation.getWhen();
        }
        if (this.concurrentReset != null && this.concurrentReset.getWhen() != null) {
            return this.concurrentReset.getWhen();
        }
        if (this.pauseInitUpdate != null && this.pauseInitUpdate.getWhen() != null) {
            return this.pauseInitUpdate.getWhen();
        }
        if (this.concurrentUpdate != null && this.concurrentUpdate.getWhen() != null) {
            return this.concurrentUpdate.getWhen();
        }
        if (this.pauseFinalUpdate != null && this.pauseFinalUpdate.getWhen() != null) {
            return this.pauseFinalUpdate.getWhen();
        }
        if (this.concurrentCleanup != null && this.concurrentCleanup.getWhen() != null) {
            return this.concurrentCleanup.getWhen();
        }
        if (this.pauseDegeneratedGC != null && this.pauseDegeneratedGC.getWhen() != null) {
            return this.pauseDegeneratedGC.getWhen();
        }
        return null;
    }

    /**
     * Returns the start heap size of the first phase, in the same order as the timestamp lookup,
     * whose phase, overall size and start size are all present. Otherwise it returns null.
     */
    public Long getFirstAvailableStartHeapSize() {
        if (this.pauseInitMark != null && this.pauseInitMark.getOverallSize() != null
                && this.pauseInitMark.getOverallSize().getStartHeapSize() != null) {
            return this.pauseInitMark.getOverallSize().getStartHeapSize();
        }
        if (this.concurrentMarking != null && this.concurrentMarking.getOverallSize() != null
                && this.concurrentMarking.getOverallSize().getStartHeapSize() != null) {
            return this.concurrentMarking.getOverallSize().getStartHeapSize();
        }
        if (this.pauseFinalMark != null && this.pauseFinalMark.getOverallSize() != null
                && this.pauseFinalMark.getOverallSize().getStartHeapSize() != null) {
            return this.pauseFinalMark.getOverallSize().getStartHeapSize();
        }
        if (this.concurrentEvacuation != null && this.concurrentEvacuation.getOverallSize() != null
                && this.concurrentEvacuation.getOverallSize().getStartHeapSize() != null) {
            return this.concurrentEvacuation.getOverallSize().getStartHeapSize();
        }
        if (this.concurrentReset != null && this.concurrentReset.getOverallSize() != null
                && this.concurrentReset.getOverallSize().getStartHeapSize() != null) {
            return this.concurrentReset.getOverallSize().getStartHeapSize();
        }
        if (this.pauseInitUpdate != null && this.pauseInitUpdate.getOverallSize() != null
                && this.pauseInitUpdate.getOverallSize().getStartHeapSize() != null) {
            return this.pauseInitUpdate.getOverallSize().getStartHeapSize();
        }
        if (this.concurrentUpdate != null && this.concurrentUpdate.getOverallSize() != null
                && this.concurrentUpdate.getOverallSize().getStartHeapSize() != null) {
            return this.concurrentUpdate.getOverallSize().getStartHeapSize();
        }
        if (this.pauseFinalUpdate != null && this.pauseFinalUpdate.getOverallSize() != null
                && this.pauseFinalUpdate.getOverallSize().getStartHeapSize() != null) {
            return this.pauseFinalUpdate.getOverallSize().getStartHeapSize();
        }
        if (this.concurrentCleanup != null && this.concurrentCleanup.getOverallSize() != null
                && this.concurrentCleanup.getOverallSize().getStartHeapSize() != null) {
            return this.concurrentCleanup.getOverallSize().getStartHeapSize();
        }
        if (this.pauseDegeneratedGC != null && this.pauseDegeneratedGC.getOverallSize() != null
                && this.pauseDegeneratedGC.getOverallSize().getStartHeapSize() != null) {
            return this.pauseDegeneratedGC.getOverallSize().getStartHeapSize();
        }
        return null;
    }

    /**
     * Takes the smallest end heap size over every phase that reports one, comparing all ten and
     * not stopping at the first match. For example, end sizes of 512 and 300 with the other phases
     * absent give 300.
     */
    public Long getMinimumEndHeapSize() {
        // Long.MAX_VALUE is the sentinel for no value, so the first phase that is found can simply
        // assign its size and later ones go through Math.min, which unboxes each Long.
        long min = Long.MAX_VALUE;
        if (this.pauseInitMark != null && this.pauseInitMark.getOverallSize() != null
                && this.pauseInitMark.getOverallSize().getEndHeapSize() != null) {
            min = this.pauseInitMark.getOverallSize().getEndHeapSize();
        }
        if (this.concurrentMarking != null && this.concurrentMarking.getOverallSize() != null
                && this.concurrentMarking.getOverallSize().getEndHeapSize() != null) {
            min = Math.min(min, this.concurrentMarking.getOverallSize().getEndHeapSize());
        }
        if (this.pauseFinalMark != null && this.pauseFinalMark.getOverallSize() != null
                && this.pauseFinalMark.getOverallSize().getEndHeapSize() != null) {
            min = Math.min(min, this.pauseFinalMark.getOverallSize().getEndHeapSize());
        }
        if (this.concurrentEvacuation != null && this.concurrentEvacuation.getOverallSize() != null
                && this.concurrentEvacuation.getOverallSize().getEndHeapSize() != null) {
            min = Math.min(min, this.concurrentEvacuation.getOverallSize().getEndHeapSize());
        }
        if (this.concurrentReset != null && this.concurrentReset.getOverallSize() != null
                && this.concurrentReset.getOverallSize().getEndHeapSize() != null) {
            min = Math.min(min, this.concurrentReset.getOverallSize().getEndHeapSize());
        }
        if (this.pauseInitUpdate != null && this.pauseInitUpdate.getOverallSize() != null
                && this.pauseInitUpdate.getOverallSize().getEndHeapSize() != null) {
            min = Math.min(min, this.pauseInitUpdate.getOverallSize().getEndHeapSize());
        }
        if (this.concurrentUpdate != null && this.concurrentUpdate.getOverallSize() != null
                && this.concurrentUpdate.getOverallSize().getEndHeapSize() != null) {
            min = Math.min(min, this.concurrentUpdate.getOverallSize().getEndHeapSize());
        }
        if (this.pauseFinalUpdate != null && this.pauseFinalUpdate.getOverallSize() != null
                && this.pauseFinalUpdate.getOverallSize().getEndHeapSize() != null) {
            min = Math.min(min, this.pauseFinalUpdate.getOverallSize().getEndHeapSize());
        }
        if (this.concurrentCleanup != null && this.concurrentCleanup.getOverallSize() != null
                && this.concurrentCleanup.getOverallSize().getEndHeapSize() != null) {
            min = Math.min(min, this.concurrentCleanup.getOverallSize().getEndHeapSize());
        }
        if (this.pauseDegeneratedGC != null && this.pauseDegeneratedGC.getOverallSize() != null
                && this.pauseDegeneratedGC.getOverallSize().getEndHeapSize() != null) {
            min = Math.min(min, this.pauseDegeneratedGC.getOverallSize().getEndHeapSize());
        }
        // The result is null both when no phase reported an end size (the sentinel is still in
        // place) and when the minimum is 0. So a single phase that reports 0 makes the whole
        // result null, even when other phases reported positive sizes.
        if (min == 0 || min == Long.MAX_VALUE) {
            return null;
        } else {
            return min;
        }
    }

    /**
     * Takes the largest allocated size over every phase that reports one. For example, allocated
     * sizes of 1024 and 2048 give 2048.
     */
    public Long getMaximumAllocatedHeapSize() {
        // Long.MIN_VALUE is the sentinel here, mirroring the minimum above, so any reported size,
        // including 0, replaces it.
        long max = Long.MIN_VALUE;
        if (this.pauseInitMark != null && this.pauseInitMark.getOverallSize() != null
                && this.pauseInitMark.getOverallSize().getAllocatedSize() != null) {
            max = this.pauseInitMark.getOverallSize().getAllocatedSize();
        }
        if (this.concurrentMarking != null && this.concurrentMarking.getOverallSize() != null
                && this.concurrentMarking.getOverallSize().getAllocatedSize() != null) {
            max = Math.max(max, this.concurrentMarking.getOverallSize().getAllocatedSize());
        }
        if (this.pauseFinalMark != null && this.pauseFinalMark.getOverallSize() != null
                && this.pauseFinalMark.getOverallSize().getAllocatedSize() != null) {
            max = Math.max(max, this.pauseFinalMark.getOverallSize().getAllocatedSize());
        }
        if (this.concurrentEvacuation != null && this.concurrentEvacuation.getOverallSize() != null
                && this.concurrentEvacuation.getOverallSize().getAllocatedSize() != null) {
            max = Math.max(max, this.concurrentEvacuation.getOverallSize().getAllocatedSize());
        }
        if (this.concurrentReset != null && this.concurrentReset.getOverallSize() != null
                && this.concurrentReset.getOverallSize().getAllocatedSize() != null) {
            max = Math.max(max, this.concurrentReset.getOverallSize().getAllocatedSize());
        }
        if (this.pauseInitUpdate != null && this.pauseInitUpdate.getOverallSize() != null
                && this.pauseInitUpdate.getOverallSize().getAllocatedSize() != null) {
            max = Math.max(max, this.pauseInitUpdate.getOverallSize().getAllocatedSize());
        }
        if (this.concurrentUpdate != null && this.concurrentUpdate.getOverallSize() != null
                && this.concurrentUpdate.getOverallSize().getAllocatedSize() != null) {
            max = Math.max(max, this.concurrentUpdate.getOverallSize().getAllocatedSize());
        }
        if (this.pauseFinalUpdate != null && this.pauseFinalUpdate.getOverallSize() != null
                && this.pauseFinalUpdate.getOverallSize().getAllocatedSize() != null) {
            max = Math.max(max, this.pauseFinalUpdate.getOverallSize().getAllocatedSize());
        }
        if (this.concurrentCleanup != null && this.concurrentCleanup.getOverallSize() != null
                && this.concurrentCleanup.getOverallSize().getAllocatedSize() != null) {
            max = Math.max(max, this.concurrentCleanup.getOverallSize().getAllocatedSize());
        }
        if (this.pauseDegeneratedGC != null && this.pauseDegeneratedGC.getOverallSize() != null
                && this.pauseDegeneratedGC.getOverallSize().getAllocatedSize() != null) {
            max = Math.max(max, this.pauseDegeneratedGC.getOverallSize().getAllocatedSize());
        }
        // The result is null when no phase reported an allocated size, or when the largest
        // reported size is 0.
        if (max == 0 || max == Long.MIN_VALUE) {
            return null;
        } else {
            return max;
        }
    }

    /**
     * Builds a GCTime from real times only. The total covers all ten phases, the pause list covers
     * the five pause phases present, and the concurrent time covers the five concurrent phases.
     * For example, pauses of 1.2 and 0.8 with 10.0 of concurrent work give a total of 12.0, a
     * concurrent time of 10.0 and a pause list of [1.2, 0.8].
     */
    public GCTime computeGCTime() {
        // A missing phase, or a phase without a time, adds 0, so partial cycles still give a
        // total. Floats are used throughout, matching the float that getRealTime supplies.
        float totalTime = 0.0F;
        totalTime += this.pauseInitMark != null && this.pauseInitMark.getGcTime() != null
                ? this.pauseInitMark.getGcTime().getRealTime() : 0.0F;
        totalTime += this.concurrentMarking != null && this.concurrentMarking.getGcTime() != null
                ? this.concurrentMarking.getGcTime().getRealTime() : 0.0F;
        totalTime += this.pauseFinalMark != null && this.pauseFinalMark.getGcTime() != null
                ? this.pauseFinalMark.getGcTime().getRealTime() : 0.0F;
        totalTime += this.concurrentEvacuation != null && this.concurrentEvacuation.getGcTime() != null
                ? this.concurrentEvacuation.getGcTime().getRealTime() : 0.0F;
        totalTime += this.concurrentReset != null && this.concurrentReset.getGcTime() != null
                ? this.concurrentReset.getGcTime().getRealTime() : 0.0F;
        totalTime += this.pauseInitUpdate != null && this.pauseInitUpdate.getGcTime() != null
                ? this.pauseInitUpdate.getGcTime().getRealTime() : 0.0F;
        totalTime += this.concurrentUpdate != null && this.concurrentUpdate.getGcTime() != null
                ? this.concurrentUpdate.getGcTime().getRealTime() : 0.0F;
        totalTime += this.pauseFinalUpdate != null && this.pauseFinalUpdate.getGcTime() != null
                ? this.pauseFinalUpdate.getGcTime().getRealTime() : 0.0F;
        totalTime += this.concurrentCleanup != null && this.concurrentCleanup.getGcTime() != null
                ? this.concurrentCleanup.getGcTime().getRealTime() : 0.0F;
        totalTime += this.pauseDegeneratedGC != null && this.pauseDegeneratedGC.getGcTime() != null
                ? this.pauseDegeneratedGC.getGcTime().getRealTime() : 0.0F;

        // Entries are added only for pause phases that have a time, in the order init-mark,
        // final-mark, init-update, final-update, degenerated. When some are missing, a list
        // position does not identify a phase.
        List<Float> phaseSTWTimes = new ArrayList<>();
        float stwTime = 0.0F;
        if (this.pauseInitMark != null && this.pauseInitMark.getGcTime() != null) {
            float time = this.pauseInitMark.getGcTime().getRealTime();
            stwTime += time;

            phaseSTWTimes.add(time);// For metric collecting, init-mark pause STW time
            // %.6g prints six significant digits, so a time of 1.5 is logged as "-->1.50000". One
            // line is logged at info level for each pause that is present.
            s_logger.info("-->" + String.format("%.6g", time));
        }

        if (this.pauseFinalMark != null && this.pauseFinalMark.getGcTime() != null) {
            float time = this.pauseFinalMark.getGcTime().getRealTime();
            stwTime += time;

            phaseSTWTimes.add(time);// For metric collecting, final-mark pause STW time
            s_logger.info("-->" + String.format("%.6g", time));
        }

        if (this.pauseInitUpdate != null && this.pauseInitUpdate.getGcTime() != null) {
            float time = this.pauseInitUpdate.getGcTime().getRealTime();
            stwTime += time;

            phaseSTWTimes.add(time);// For metric collecting, init-update pause STW time
            s_logger.info("-->" + String.format("%.6g", time));
        }

        if (this.pauseFinalUpdate != null && this.pauseFinalUpdate.getGcTime() != null) {
            float time = this.pauseFinalUpdate.getGcTime().getRealTime();
            stwTime += time;

            phaseSTWTimes.add(time);// For metric collecting, final-update pause STW time
            s_logger.info("-->" + String.format("%.6g", time));
        }

        if (this.pauseDegeneratedGC != null && this.pauseDegeneratedGC.getGcTime() != null) {
            float time = this.pauseDegeneratedGC.getGcTime().getRealTime();
            stwTime += time;

            phaseSTWTimes.add(time);// For metric collecting, degenerated GC pause STW time
            s_logger.info("-->" + String.format("%.6g", time));
        }

        // Covers the five concurrent phases only. Together with the pause times it makes up the
        // same phases as totalTime, but it is summed separately, so float rounding may differ
        // slightly from the difference between the two values.
        float concurrentTime = 0.0F;
        concurrentTime += this.concurrentMarking != null && this.concurrentMarking.getGcTime() != null
                ? this.concurrentMarking.getGcTime().getRealTime() : 0.0F;
        concurrentTime += this.concurrentEvacuation != null && this.concurrentEvacuation.getGcTime() != null
                ? this.concurrentEvacuation.getGcTime().getRealTime() : 0.0F;
        concurrentTime += this.concurrentReset != null && this.concurrentReset.getGcTime() != null
                ? this.concurrentReset.getGcTime().getRealTime() : 0.0F;
        concurrentTime += this.concurrentUpdate != null && this.concurrentUpdate.getGcTime() != null
                ? this.concurrentUpdate.getGcTime().getRealTime() : 0.0F;
        concurrentTime += this.concurrentCleanup != null && this.concurrentCleanup.getGcTime() != null
                ? this.concurrentCleanup.getGcTime().getRealTime() : 0.0F;

        // The total goes to the constructor, and the concurrent time and the pause list are
        // attached afterwards. Each call returns a new GCTime, so repeated calls do not add up.
        GCTime gcTime = new GCTime(totalTime);
        gcTime.setConcurrentTime(concurrentTime);// For metric collecting, concurrent time
        gcTime.setPhaseSTWTimes(phaseSTWTimes); // For metric collecting, phases STW time
        return gcTime;
    }

    public GCPhaseDetail getPauseInitMark() {
        return pauseInitMark;
    }

    public void setPauseInitMark(GCPhaseDetail pauseInitMark) {
        this.pauseInitMark = pauseInitMark;
    }

    public GCPhaseDetail getConcurrentMarking() {
        return concurrentMarking;
    }

    public void setConcurrentMarking(GCPhaseDetail concurrentMarking) {
        this.concurrentMarking = concurrentMarking;
    }

    public GCPhaseDetail getPauseFinalMark() {
        return pauseFinalMark;
    }

    public void setPauseFinalMark(GCPhaseDetail pauseFinalMark) {
        this.pauseFinalMark = pauseFinalMark;
    }

    public GCPhaseDetail getConcurrentEvacuation() {
        return concurrentEvacuation;
    }

    public void setConcurrentEvacuation(GCPhaseDetail concurrentEvacuation) {
        this.concurrentEvacuation = concurrentEvacuation;
    }

    public GCPhaseDetail getConcurrentReset() {
        return concurrentReset;
    }

    public void setConcurrentReset(GCPhaseDetail concurrentReset) {
        this.concurrentReset = concurrentReset;
    }

    public GCPhaseDetail getPauseInitUpdate() {
        return pauseInitUpdate;
    }

    public void setPauseInitUpdate(GCPhaseDetail pauseInitUpdate) {
        this.pauseInitUpdate = pauseInitUpdate;
    }

    public GCPhaseDetail getConcurrentUpdate() {
        return concurrentUpdate;
    }

    public void setConcurrentUpdate(GCPhaseDetail concurrentUpdate) {
        this.concurrentUpdate = concurrentUpdate;
    }

    public GCPhaseDetail getPauseFinalUpdate() {
        return pauseFinalUpdate;
    }

    public void setPauseFinalUpdate(GCPhaseDetail pauseFinalUpdate) {
        this.pauseFinalUpdate = pauseFinalUpdate;
    }

    public GCPhaseDetail getConcurrentCleanup() {
        return concurrentCleanup;
    }

    /**
     * Replaces the stored cleanup phase outright. Any data that earlier handleConcurrentCleanup
     * calls merged into the old phase is dropped, and later merges then build on this new object.
     */
    public void setConcurrentCleanup(GCPhaseDetail concurrentCleanup) {
        this.concurrentCleanup = concurrentCleanup;
    }

    public GCPhaseDetail getPauseDegeneratedGC() {
        return pauseDegeneratedGC;
    }

    public void setPauseDegeneratedGC(GCPhaseDetail pauseDegeneratedGC) {
        this.pauseDegeneratedGC = pauseDegeneratedGC;
    }

}
