/*
 * Sums a heap dump's class histogram into total instance count and total size, then returns a copy
 * of the rows sorted by size, largest first, each carrying its percent of the total size.
 */
package com.renvalor.heaphero.analyzer;

import com.renvalor.heaphero.entity.HDAnalysisResult;
import com.renvalor.heaphero.entity.HeapDump;
import com.renvalor.heaphero.entity.ObjectStatistics;

import java.util.ArrayList;

/**
 * Analyses a heap dump read by the text pipeline: totals, and classes by size with their share.
 */
public class HDAnalysisOrchestrator {

    public HDAnalysisResult orchestrate(HeapDump heapDump) {
        HDAnalysisResult result = new HDAnalysisResult();
        for (ObjectStatistics stats : heapDump.classHistogram) {
            result.totalCount += stats.getCount();
            result.totalSize += stats.getSize();
        }
        result.classHistogram = new ArrayList<>(heapDump.classHistogram);
        // Only the copied list is sorted, so heapDump.classHistogram keeps its order.
        result.classHistogram.sort((s1, s2) -> Long.compare(s2.getSize(), s1.getSize()));
        for (ObjectStatistics stats : result.classHistogram) {
            // The copy holds the same row objects, so the dump's own rows get the percentage too;
            // a zero total gives 0 instead of NaN. Example: 250 of 1000 bytes gives 25.
            stats.setPercentage(result.totalSize == 0 ? 0 : stats.getSize() * 100f / result.totalSize);
        }
        return result;
    }
}
