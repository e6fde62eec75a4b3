/*
 * Holds the details of one CMS old-generation cycle in seven fields, one per phase, filled through
 * setters. getAllPhases lays the fields out in a fixed cycle order, and
 * getFirstAvailableStartHeapSize walks that list to find the earliest known start heap size, so
 * both depend on that order.
 */
package com.renvalor.diamondgc.entity.cms;

import com.renvalor.diamondgc.entity.GCEventDetail;
import com.renvalor.diamondgc.entity.GCPhaseDetail;

import java.util.ArrayList;
import java.util.List;

/** The phases of one CMS old-generation cycle, from initial mark to reset. */
public class CMSDetail extends GCEventDetail {
    private GCPhaseDetail pauseInitMark;
    private GCPhaseDetail concurrentMark;
    private GCPhaseDetail concurrentPreclean;
    private GCPhaseDetail concurrentAbortablePreClean;
    private GCPhaseDetail pauseFinalReMark;
    private GCPhaseDetail concurrentSweep;
    private GCPhaseDetail concurrentReset;

    /** All seven phases in cycle order; unset phases are null. */
    @Override
    public List<GCPhaseDetail> getAllPhases() {
        // A new list is built on each call, so a caller changing it does not touch the fields. It
        // always has seven entries, nulls included, so a position always means the same phase.
        List<GCPhaseDetail> phases = new ArrayList<>();
        phases.add(pauseInitMark);
        phases.add(concurrentMark);
        phases.add(concurrentPreclean);
        phases.add(concurrentAbortablePreClean);
        phases.add(pauseFinalReMark);
        phases.add(concurrentSweep);
        phases.add(concurrentReset);
        return phases;
    }

    /** The start heap size of the first phase, in cycle order, that has one; null if none. */
    public Long getFirstAvailableStartHeapSize() {
        // Phases are tried in list order. For example, if the initial mark is null and concurrent
        // mark has no overall size, the next phase in order that has a start size supplies the
        // result.
        for (GCPhaseDetail phase : getAllPhases()) {
            // Each link is checked in turn, so a missing phase, overall size or start size skips
            // that phase instead of throwing.
            if (phase != null && phase.getOverallSize() != null && phase.getOverallSize().getStartHeapSize() != null) {
                return phase.getOverallSize().getStartHeapSize();
            }
        }
        return null;
    }

    public GCPhaseDetail getPauseInitMark() { return pauseInitMark; }
    public void setPauseInitMark(GCPhaseDetail phase) { this.pauseInitMark = phase; }
    public GCPhaseDetail getConcurrentMark() { return concurrentMark; }
    public void setConcurrentMark(GCPhaseDetail phase) { this.concurrentMark = phase; }
    public GCPhaseDetail getConcurrentPreclean() { return concurrentPreclean; }
    public void setConcurrentPreclean(GCPhaseDetail phase) { this.concurrentPreclean = phase; }
    public GCPhaseDetail getConcurrentAbortablePreClean() { return concurrentAbortablePreClean; }
    public void setConcurrentAbortablePreClean(GCPhaseDetail phase) { this.concurrentAbortablePreClean = phase; }
    public GCPhaseDetail getPauseFinalReMark() { return pauseFinalReMark; }
    public void setPauseFinalReMark(GCPhaseDetail phase) { this.pauseFinalReMark = phase; }
    public GCPhaseDetail getConcurrentSweep() { return concurrentSweep; }
    public void setConcurrentSweep(GCPhaseDetail phase) { this.concurrentSweep = phase; }
    public GCPhaseDetail getConcurrentReset() { return concurrentReset; }
    public void setConcurrentReset(GCPhaseDetail phase) { this.concurrentReset = phase; }
}
