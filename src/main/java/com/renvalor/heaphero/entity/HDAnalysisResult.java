package com.renvalor.heaphero.entity;

import java.util.List;

/**
 * Totals of a heap dump read by the text pipeline and its classes, largest first, with their share.
 */
public class HDAnalysisResult {
    public long totalCount;
    public long totalSize;
    public List<ObjectStatistics> classHistogram;
}
