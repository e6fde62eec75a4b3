/*
 * Turns a finished HeapStats into a plain text report: the totals, then the largest classes and
 * the GC roots retaining the most memory. A single threshold, minReportedSize, cuts both lists,
 * and each loop stops at the first entry below it, which relies on classHistogram and
 * sortedAggrRoots being sorted largest first. The volatile progress field lets
 * getProgressPercentage show 50 after the class part and 100 when the text is done.
 */
package com.renvalor.heaphero.superpower.report;

import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;

/**
 * Holds the reporting thresholds of one analysis and writes its plain text report.
 */
public class ReportGenerator {
    public final HeapStats hs;
    /** Problems smaller than this (flags.minReportedPercent of the heap) are left out. */
    public final long minReportedSize;
    public final JFormatter f;
    public final MemNumbers memNums;
    private volatile int progress;

    public ReportGenerator(HeapStats hs, Flags flags) {
        this.hs = hs;
        // Example: 1,000,000,000 bytes of objects with minReportedPercent 2 give a threshold of
        // 20,000,000 bytes.
        this.minReportedSize = (long) (hs.totalObjSize * flags.minReportedPercent / 100);
        this.f = new JFormatter(hs.totalObjSize);
        this.memNums = new MemNumbers(hs.totalObjSize, minReportedSize);
    }

    public String generateReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("Total objects: ").append(hs.numObjects).append(", classes: ").append(hs.numClasses)
                .append(", size: ").append(f.k(hs.totalObjSize)).append('\n');
        // wastedMemory reads every duplicate, boxed number and container field of HeapStats, so
        // all of them must be filled before this runs.
        sb.append("Wasted memory: ").append(f.k(hs.wastedMemory())).append(" (").append(f.percentText(hs.wastedMemory())).append(")\n");
        sb.append("Largest classes:\n");
        for (ClassStats cs : hs.classHistogram) {
            // break rather than continue: the histogram is sorted by size descending, so no later
            // class can pass the threshold.
            if (cs.ovhd < minReportedSize) break;
            sb.append("  ").append(f.k(cs.ovhd)).append(" (").append(f.percentText(cs.ovhd)).append(") ")
                    .append(cs.numInstances).append(" of ").append(cs.clazz.humanFriendlyName).append('\n');
        }
        progress = 50;
        sb.append("GC roots retaining the most memory:\n");
        for (ObjTreeNode.GCRoot root : hs.sortedAggrRoots) {
            // Same early stop as above, since the roots are sorted by retained size descending.
            if (root.retained < minReportedSize) break;
            sb.append("  ").append(f.k(root.retained)).append(" (").append(f.percentText(root.retained)).append(") ")
                    .append(root.kind).append(": ").append(root.label).append('\n');
        }
        progress = 100;
        return sb.toString();
    }

    public int getProgressPercentage() {
        return progress;
    }
}
