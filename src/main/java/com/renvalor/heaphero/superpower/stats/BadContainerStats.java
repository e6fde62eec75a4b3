/*
 * Collects wasted-memory records keyed by class name and problem, keeping overall totals next to
 * the per-group figures. topBadContainers then picks the groups at or above a size and orders them
 * largest first.
 */
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Containers (collections or arrays) that waste memory, grouped by class and problem.
 */
public class BadContainerStats {
    /**
     * Totals count every add, including groups that topBadContainers later leaves out as too
     * small.
     */
    public long totalOvhd;
    public int nBadContainers;
    private final Map<String, BadContainerRec> recs = new HashMap<>();

    /** Containers of one class with one problem (e.g. "empty", "sparse"). */
    public static class BadContainerRec {
        public final JClass clazz;
        public final String problem;
        public int nObjs;
        public long ovhd;

        BadContainerRec(JClass clazz, String problem) {
            this.clazz = clazz;
            this.problem = problem;
        }
    }

    public void add(JClass clazz, String problem, long ovhd) {
        // Keyed by humanFriendlyName, so two classes with the same name share one record, which
        // keeps the first class passed; "Foo|empty" and "Foo|sparse" stay separate.
        BadContainerRec rec = recs.computeIfAbsent(clazz.humanFriendlyName + "|" + problem, k -> new BadContainerRec(clazz, problem));
        rec.nObjs++;
        rec.ovhd += ovhd;
        nBadContainers++;
        totalOvhd += ovhd;
    }

    /** Groups whose overhead reaches minSize, largest first. */
    public BadContainerRec[] topBadContainers(long minSize) {
        List<BadContainerRec> res = new ArrayList<>();
        for (BadContainerRec rec : recs.values()) {
            if (rec.ovhd >= minSize) res.add(rec);
        }
        BadContainerRec[] arr = res.toArray(new BadContainerRec[0]);
        // Comparing r2 to r1 sorts by overhead descending; equal overheads keep the HashMap's
        // iteration order, which is not fixed.
        Arrays.sort(arr, (r1, r2) -> Long.compare(r2.ovhd, r1.ovhd));
        return arr;
    }
}
