package com.renvalor.heaphero.entity.web;

/**
 * The web report of one heap dump: the Eclipse MAT half and the built-in engine's half. Saved as
 * JSON next to the dump.
 */
public class WebResponse {
    public String timestamp;
    public ReportResponse matReportResponse = new ReportResponse();
    public ReportResponse heapReportResponse = new ReportResponse();
}
