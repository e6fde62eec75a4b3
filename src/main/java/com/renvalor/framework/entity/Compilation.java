/*
 * Compiler details for the debug report, stored as strings. With only setters, Gson reads the
 * private fields directly and by default uses their names as the JSON keys.
 */
package com.renvalor.framework.entity;

/**
 * Part of the debug information (DebugInformer), serialised with Gson.
 */
public class Compilation {

	private String compilationTimeMonitoringSupported;
	private String name;
	private String totalCompilationTime;

	public void setCompilationTimeMonitoringSupported(String compilationTimeMonitoringSupported) {
		this.compilationTimeMonitoringSupported = compilationTimeMonitoringSupported;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTotalCompilationTime(String totalCompilationTime) {
		this.totalCompilationTime = totalCompilationTime;
	}
}
