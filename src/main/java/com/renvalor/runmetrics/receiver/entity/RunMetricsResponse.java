package com.renvalor.runmetrics.receiver.entity;

import com.renvalor.framework.api.entity.Fault;

/**
 * The run receiver's JSON answer: an id and, on failure, the fault.
 */
public class RunMetricsResponse {
    private int responseId;
    private Fault fault;

    public void setResponseId(int responseId) {
        this.responseId = responseId;
    }

    public void setFault(Fault fault) {
        this.fault = fault;
    }
}
