/*
 * Mutable answer object of the heap API, filled through its setters and read back whole by the
 * serializers. Most figures are strings already formatted for display, so nothing here recomputes
 * sizes or percents; only threadCount and the large objects' percentages are numeric. Gson reads
 * fields and org.json reads getters, so JSON keys follow field names and XML keys follow getter
 * names, and renaming one side changes only one of the two outputs.
 */
package com.renvalor.heaphero.api.pojo;

import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.api.pojo.Problem;

import java.util.List;

/**
 * The heap API's answer (JSON through Gson, XML through org.json).
 */
public class HeapHeroJSONResponse extends BaseJSONResponse {
    /**
     * Whole-heap size, object count and class count are kept as strings, not numbers, so they must
     * be formatted before they are set.
     */
    private String totalSize;
    private String objectCount;
    private String classCount;
    /**
     * Boxed so it stays null until setThreadCount is called; the setter takes an int, so once set
     * it can never be null again.
     */
    private Integer threadCount;
    private String wastedMemorySize;
    private String wastedMemoryPercentage;
    private String heapSizeRecommendation;
    /**
     * Problems found in the heap; the field is problem but the getter is getProblems, see below.
     */
    private List<Problem> problem;
    /**
     * Each large object has a name, a float percent, a size string and a problem string that may
     * be null.
     */
    private List<ObjectType> largeObjects;
    /**
     * Six wasted-memory summaries, each a size and percent pair as text; the names keep their
     * spelling because they become answer keys, so correcting one renames that key for clients.
     */
    private WastedMemorySummary duplicateStringsSummary;
    private WastedMemorySummary duplicateObjectsSummary;
    private WastedMemorySummary duplicatePrimitveArraysSummary;
    private WastedMemorySummary inefficienctCollectionsSummary;
    private WastedMemorySummary inefficienctObjectArraysSummary;
    private WastedMemorySummary inefficienctPrimitiveArraysSummary;
    private BoxedNumbersSummary boxedNumbersSummary;
    /**
     * Size and heap share of objects waiting to be finalized, both as text.
     */
    private FinalizationSummary objectsWaitingFinalization;
    /**
     * Holds only the combined size of all object headers.
     */
    private ObjectsHeaderSummary objectsHeaderSummary;

    public String getTotalSize() { return totalSize; }
    public void setTotalSize(String totalSize) { this.totalSize = totalSize; }
    public String getObjectCount() { return objectCount; }
    public void setObjectCount(String objectCount) { this.objectCount = objectCount; }
    public String getClassCount() { return classCount; }
    public void setClassCount(String classCount) { this.classCount = classCount; }
    public Integer getThreadCount() { return threadCount; }
    public void setThreadCount(int threadCount) { this.threadCount = threadCount; }
    public String getWastedMemorySize() { return wastedMemorySize; }
    public void setWastedMemorySize(String wastedMemorySize) { this.wastedMemorySize = wastedMemorySize; }
    public String getWastedMemoryPercentage() { return wastedMemoryPercentage; }
    public void setWastedMemoryPercentage(String wastedMemoryPercentage) { this.wastedMemoryPercentage = wastedMemoryPercentage; }
    public String getHeapSizeRecommendation() { return heapSizeRecommendation; }
    public void setHeapSizeRecommendation(String heapSizeRecommendation) { this.heapSizeRecommendation = heapSizeRecommendation; }
    /**
     * Gson writes this list under the field name problem, while org.json's bean reading writes it
     * under problems.
     */
    public List<Problem> getProblems() { return problem; }
    public void setProblem(List<Problem> problem) { this.problem = problem; }
    public List<ObjectType> getLargeObjects() { return largeObjects; }
    public void setLargeObjects(List<ObjectType> largeObjects) { this.largeObjects = largeObjects; }
    public WastedMemorySummary getDuplicateStringsSummary() { return duplicateStringsSummary; }
    public void setDuplicateStringsSummary(WastedMemorySummary s) { this.duplicateStringsSummary = s; }
    public WastedMemorySummary getDuplicateObjectsSummary() { return duplicateObjectsSummary; }
    public void setDuplicateObjectsSummary(WastedMemorySummary s) { this.duplicateObjectsSummary = s; }
    public WastedMemorySummary getDuplicatePrimitveArraysSummary() { return duplicatePrimitveArraysSummary; }
    public void setDuplicatePrimitveArraysSummary(WastedMemorySummary s) { this.duplicatePrimitveArraysSummary = s; }
    public WastedMemorySummary getInefficienctCollectionsSummary() { return inefficienctCollectionsSummary; }
    public void setInefficienctCollectionsSummary(WastedMemorySummary s) { this.inefficienctCollectionsSummary = s; }
    public WastedMemorySummary getInefficienctObjectArraysSummary() { return inefficienctObjectArraysSummary; }
    public void setInefficienctObjectArraysSummary(WastedMemorySummary s) { this.inefficienctObjectArraysSummary = s; }
    public WastedMemorySummary getInefficienctPrimitiveArraysSummary() { return inefficienctPrimitiveArraysSummary; }
    public void setInefficienctPrimitiveArraysSummary(WastedMemorySummary s) { this.inefficienctPrimitiveArraysSummary = s; }
    public BoxedNumbersSummary getBoxedNumbersSummary() { return boxedNumbersSummary; }
    public void setBoxedNumbersSummary(BoxedNumbersSummary boxedNumbersSummary) { this.boxedNumbersSummary = boxedNumbersSummary; }
    public FinalizationSummary getObjectsWaitingFinalization() { return objectsWaitingFinalization; }
    public void setObjectsWaitingFinalization(FinalizationSummary s) { this.objectsWaitingFinalization = s; }
    public ObjectsHeaderSummary getObjectsHeaderSummary() { return objectsHeaderSummary; }
    public void setObjectsHeaderSummary(ObjectsHeaderSummary s) { this.objectsHeaderSummary = s; }
}
