/*
 * Builds JSON error responses: every overload ends in the two-string form, which wraps the reason
 * and details in a Fault and serializes the response with Gson.
 */
package com.renvalor.runmetrics.receiver;

import com.google.gson.Gson;
import com.renvalor.framework.api.entity.Fault;
import com.renvalor.runmetrics.receiver.entity.RunMetricsResponse;

import java.util.concurrent.atomic.AtomicInteger;

public class ResponseBuilder {

    /**
     * Shared across all calls and threads; incrementAndGet numbers the responses, so the first
     * gets 1, the next 2, and so on.
     */
    private static AtomicInteger incidentId = new AtomicInteger();

    public static String buildErrorResponse(String reason, String details) {
        Fault fault = new Fault(reason, details);
        RunMetricsResponse response = new RunMetricsResponse();
        response.setResponseId(incidentId.incrementAndGet());
        response.setFault(fault);
        Gson gson = new Gson();
        return gson.toJson(response);
    }

    public static String buildErrorResponse(Throwable e, String reason) {
        String details = e != null ? e.getMessage() : null;
        return buildErrorResponse(reason, details);
    }

    public static String buildErrorResponse(String reason) {
        return buildErrorResponse(reason, null);
    }
}
