package com.renvalor.heaphero.entity.web;

/**
 * Thread stacks, heap size advice and system properties.
 */
public class EverythingElseResponse {
    public boolean isThreadDumpAvailable;
    public String textThreadDump;
    public String htmlThreadDump;
    public String heapSizeConfig;
    public boolean isSystemPropertiesDetected;
    public String systemProperties;
    public String threadReportContent;
}
