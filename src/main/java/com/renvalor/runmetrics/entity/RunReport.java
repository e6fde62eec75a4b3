/*
 * Holds error messages plus three parsed JSON responses (thread, GC and heap), each set
 * independently through public fields or setters; any of them may stay null.
 */
package com.renvalor.runmetrics.entity;

import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;

import java.util.ArrayList;
import java.util.List;

public class RunReport {

    /**
     * Stays null until the first addError call, so readers must check for null rather than for an
     * empty list.
     */
    public List<String> errors;

    public FastThreadJSONResponse threadResponse;
    public GCEasyJSONResponse gcResponse;
    public HeapHeroJSONResponse heapResponse;

    /**
     * Creates the list lazily on first use and then appends; duplicate and null messages are kept
     * as given.
     */
    public void addError(String error) {
        if (errors == null) {
            errors = new ArrayList<String>();
        }

        errors.add(error);
    }

    public FastThreadJSONResponse getThreadResponse() {
        return threadResponse;
    }

    public void setThreadResponse(FastThreadJSONResponse threadResponse) {
        this.threadResponse = threadResponse;
    }

    public GCEasyJSONResponse getGcResponse() {
        return gcResponse;
    }

    public void setGcResponse(GCEasyJSONResponse gcResponse) {
        this.gcResponse = gcResponse;
    }

    public HeapHeroJSONResponse getHeapResponse() {
        return heapResponse;
    }

    public void setHeapResponse(HeapHeroJSONResponse heapResponse) {
        this.heapResponse = heapResponse;
    }


}
