/*
 * Formats values already held in HeapStats as display strings for the report header, the
 * wasted-memory chart and the boxed-number summary, and changes nothing in HeapStats. size, count
 * and sizeAndPercent come from BaseHTMLBuilder, and percentages come from generator.f.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;

import javax.servlet.http.HttpServletRequest;

/**
 * The heap totals at the top of the report.
 */
public class StatisticsHTMLBuilder extends BaseHTMLBuilder {

    public StatisticsHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs, generator);
    }

    public String heapSize() {
        return size(hs.totalObjSize);
    }

    public String objectCount() {
        return count(hs.numObjects);
    }

    public String classCount() {
        return count(hs.numClasses);
    }

    /**
     * Counts the thread stack entries in the dump.
     */
    public String threadCount() {
        return count(hs.heap.threadStacksTable.size());
    }

    /** "size (percentage)", one space between, as the API splits it. */
    public String wastedMemory() {
        return sizeAndPercent(hs.wastedMemory());
    }

    /** Chart data points of the wasted memory by kind of problem. */
    public String toWastedMemoryJSON(HttpServletRequest request) {
        // labels and sizes are parallel arrays: each index must name and size the same problem,
        // and both arrays must keep the same length.
        String[] labels = {"Duplicate Strings", "Duplicate Objects", "Duplicate Arrays", "Boxed Numbers",
                "Inefficient Collections", "Inefficient Object Arrays", "Inefficient Primitive Arrays"};
        long[] sizes = {hs.dupStrings.totalOvhd, hs.dupObjects.totalOvhd, hs.dupArrays.totalOvhd, hs.boxedNums.ovhd,
                hs.badCollections.totalOvhd, hs.badObjArrays.totalOvhd, hs.badPrimArrays.totalOvhd};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            // Each point is written as {y:percent, label: "name size"} followed by ", ", so the
            // result ends with a trailing comma and has no enclosing brackets.
            sb.append("{y:").append(generator.f.percentDouble(sizes[i])).append(", label: \"").append(labels[i])
                    .append(" ").append(size(sizes[i])).append("\"}, ");
        }
        return sb.toString();
    }

    public boolean isBoxedStatsDetected() {
        return hs.boxedNums.numInstances > 0;
    }

    public String totalBoxedObjects() {
        return count(hs.boxedNums.numInstances);
    }

    public String boxedOverhead() {
        return sizeAndPercent(hs.boxedNums.ovhd);
    }

    /** Advice on -Xmx from the size of the live objects (all but the garbage). */
    public String heapSizeConfig() {
        // The live size is the total minus what the garbage root retains.
        long live = hs.totalObjSize;
        for (com.renvalor.heaphero.superpower.support.ObjTreeNode.GCRoot root : hs.sortedAggrRoots) {
            if (root.garbage) live -= root.retained;
        }
        // Twice the live size in whole mebibytes, and at least 1: a live size of 300 MiB gives
        // -Xmx600m, while 100 KiB gives 0 after integer division and is raised to 1.
        long suggestedMb = Math.max(1, live * 2 / (1024 * 1024));
        return "Live objects in this heap take " + size(live) + ". Give the heap at least twice that, e.g. -Xmx"
                + suggestedMb + "m, so the collector has room to work.";
    }
}
