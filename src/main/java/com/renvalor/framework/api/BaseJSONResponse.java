/*
 * Holds the fields shared by JSON replies: a response id, an optional fault and three link strings
 * for a graph, a web report and a PDF report. Each field is set and read through plain accessors
 * with no checks.
 */
package com.renvalor.framework.api;

import com.renvalor.framework.api.entity.Fault;

public class BaseJSONResponse {
    private String responseId;
    /**
     * Starts null like every other field here and stays null unless a caller records an error.
     */
    private Fault fault;
    private String graphURL;
    private String webReport;
    private String pdfReport;

    public Fault getFault() {
        return fault;
    }

    public void setFault(Fault fault) {
        this.fault = fault;
    }

    public String getGraphURL() {
        return graphURL;
    }

    public void setGraphURL(String sharedURL) {
        this.graphURL = sharedURL;
    }

    public String getWebReport() {
        return webReport;
    }

    public void setWebReport(String sharedURL) {
        this.webReport = sharedURL;
    }

    public String getPdfReport() {
        return pdfReport;
    }

    public void setPDFReport(String sharedURL) {
        this.pdfReport = sharedURL;
    }

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }


}
