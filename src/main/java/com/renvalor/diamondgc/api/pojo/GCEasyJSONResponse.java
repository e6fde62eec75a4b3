/*
 * Gathers one GC analysis answer: the problem flag and messages, heap sizes, statistics, KPIs,
 * duration groups, causes, command-line flags, tips, throughput, allocation stall and graphs. Each
 * is a separate field set through its own setter with no checks. Anything never set stays null,
 * and isProblem stays false.
 */
package com.renvalor.diamondgc.api.pojo;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.framework.api.BaseJSONResponse;

import java.util.List;

/** The GC API's answer; Gson writes the field names, which ycrash and runmetrics read back. */
public class GCEasyJSONResponse extends BaseJSONResponse {
    /**
     * Gson takes the key from the field, so the JSON says isProblem even though the accessors are
     * getIsProblem and setIsProblem; renaming this field changes the output that readers depend
     * on.
     */
    private boolean isProblem;
    private List<String> problem;
    private JVMHeapSize jvmHeapSize;
    private GCStatistics gcStatistics;
    private KPI gcKPI;
    private GCDurationSummary gcDurationSummary;
    private List<GCCause> gcCauses;
    private String commandLineFlags;
    private List<String> heapTuningTips;
    /**
     * Recommendation objects, unlike heapTuningTips, which are plain strings.
     */
    private List<Recommendation> tipsToReduceGCTime;
    /**
     * Boxed Float so it can stay null. It sits beside the KPI object's own throughputPercentage,
     * and nothing here keeps the two values equal.
     */
    private Float throughputPercentage;
    private AllocationStall allocationStall;
    private Graphs graphs;

    public boolean getIsProblem() { return isProblem; }
    public void setIsProblem(boolean isProblem) { this.isProblem = isProblem; }
    public List<String> getProblem() { return problem; }
    public void setProblem(List<String> problem) { this.problem = problem; }
    public JVMHeapSize getJvmHeapSize() { return jvmHeapSize; }
    public void setJvmHeapSize(JVMHeapSize jvmHeapSize) { this.jvmHeapSize = jvmHeapSize; }
    public GCStatistics getGcStatistics() { return gcStatistics; }
    public void setGcStatistics(GCStatistics gcStatistics) { this.gcStatistics = gcStatistics; }
    public KPI getGcKPI() { return gcKPI; }
    public void setGcKPI(KPI gcKPI) { this.gcKPI = gcKPI; }
    public GCDurationSummary getGcDurationSummary() { return gcDurationSummary; }
    public void setGcDurationSummary(GCDurationSummary gcDurationSummary) { this.gcDurationSummary = gcDurationSummary; }
    public List<GCCause> getGcCauses() { return gcCauses; }
    public void setGcCauses(List<GCCause> gcCauses) { this.gcCauses = gcCauses; }
    public String getCommandLineFlags() { return commandLineFlags; }
    public void setCommandLineFlags(String commandLineFlags) { this.commandLineFlags = commandLineFlags; }
    public List<String> getHeapTuningTips() { return heapTuningTips; }
    public void setHeapTuningTips(List<String> heapTuningTips) { this.heapTuningTips = heapTuningTips; }
    public List<Recommendation> getTipsToReduceGCTime() { return tipsToReduceGCTime; }
    public void setTipsToReduceGCTime(List<Recommendation> tipsToReduceGCTime) { this.tipsToReduceGCTime = tipsToReduceGCTime; }
    public Float getThroughputPercentage() { return throughputPercentage; }
    public void setThroughputPercentage(Float throughputPercentage) { this.throughputPercentage = throughputPercentage; }
    public AllocationStall getAllocationStall() { return allocationStall; }
    public void setAllocationStall(AllocationStall allocationStall) { this.allocationStall = allocationStall; }
    public Graphs getGraphs() { return graphs; }
    public void setGraphs(Graphs graphs) { this.graphs = graphs; }

}
