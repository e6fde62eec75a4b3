package com.renvalor.heaphero.entity.web;

/**
 * One problem section of the report: whether it was found, totals and its HTML tables.
 */
public class SectionResponse {
    public boolean isDetected;
    public boolean isHistogram;
    public boolean isReferencesHistogram;
    public String totalCount;
    public String overhead;
    public String histogram;
    public String referencesHistogram;
}
