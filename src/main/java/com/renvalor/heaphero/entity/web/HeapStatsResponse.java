package com.renvalor.heaphero.entity.web;

/**
 * Heap totals shown at the top of the report.
 */
public class HeapStatsResponse {
    public String totalCount;
    public String objectCount;
    public String classCount;
    public String threadCount;
    public String wastedMemory;
    public String wastedMemoryJSON;
    public String classLoaders;
    public String gcRoots;
    public String compressedObjectPointers;
    public String identifierSize;
}
