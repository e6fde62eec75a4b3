/*
 * Public text fields that make up the report's finalization section.
 */
package com.renvalor.heaphero.entity.web;

/**
 * Objects waiting for finalization.
 */
public class FinalizationResponse {
    public boolean isHistogram;
    public String totalCount;
    public String overhead;
    public String histogram;
}
