/*
 * Holds four graph values for the response as strings: heap after GC, heap before GC, GC duration
 * and GC pause duration. Each is set separately and stays null until set.
 */
package com.renvalor.diamondgc.api.pojo;

public class Graphs {
    private String heapAfterGCGraph;
    private String heapBeforeGCGraph;
    private String gcDurationGraph;
    /**
     * Nested in the Gson output, so this field name is also its JSON key.
     */
    private String gcPauseDurationGCGraph;

    public String getHeapAfterGCGraph() { return heapAfterGCGraph; }
    public void setHeapAfterGCGraph(String heapAfterGCGraph) { this.heapAfterGCGraph = heapAfterGCGraph; }
    public String getHeapBeforeGCGraph() { return heapBeforeGCGraph; }
    public void setHeapBeforeGCGraph(String heapBeforeGCGraph) { this.heapBeforeGCGraph = heapBeforeGCGraph; }
    public String getGcDurationGraph() { return gcDurationGraph; }
    public void setGcDurationGraph(String gcDurationGraph) { this.gcDurationGraph = gcDurationGraph; }
    public String getGcPauseDurationGCGraph() { return gcPauseDurationGCGraph; }
    public void setGcPauseDurationGCGraph(String gcPauseDurationGCGraph) { this.gcPauseDurationGCGraph = gcPauseDurationGCGraph; }

}
