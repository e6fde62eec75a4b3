/*
 * Carries metrics for a report in five categories, each held as a map from a string key to a list
 * of string values and also as a JSONArray. The constructor sets only the five maps. The filtered
 * throughput list and all five JSONArrays stay null until their setters are called, so readers
 * must expect null from those getters when a caller skips that step.
 */
package com.renvalor.ycrash.entity.m3;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class M3ReportResponse {
	
	private Map<String, List<String>> GCThroughputMetrics;
	private Map<String, List<String>> GCPauseTimeMetrics;
	private Map<String, List<String>> GCCreationRateMetrics;
	private Map<String, List<String>> CPUMetrics;
	private Map<String, List<String>> memoryMetrics;
	/**
	 * Not set by the constructor, and no code here derives it from GCThroughputMetrics; it holds
	 * whatever list a caller passes to its setter.
	 */
	private List<String> filteredGCThroughputMetrics;
	
	/**
	 * The JSON arrays are independent of the maps: setting one does not update the other, so
	 * keeping them in step is up to the caller.
	 */
	private JSONArray GCThroughputJSON;
	private JSONArray GCPauseTimeJSON;
	private JSONArray GCCreationRateJSON;
	private JSONArray CPUJSON;
	private JSONArray memoryJSON;
	
	
	/**
	 * Stores the five maps by reference with no null checks or copies, so a caller that later
	 * changes a map changes what the getters return.
	 */
	public M3ReportResponse(Map<String, List<String>> gCThroughputMetrics, Map<String, List<String>> gCPauseTimeMetrics,
			Map<String, List<String>> gCCreationRateMetrics, Map<String, List<String>> cPUMetrics,
			Map<String, List<String>> memoryMetrics) {
		super();
		GCThroughputMetrics = gCThroughputMetrics;
		GCPauseTimeMetrics = gCPauseTimeMetrics;
		GCCreationRateMetrics = gCCreationRateMetrics;
		CPUMetrics = cPUMetrics;
		this.memoryMetrics = memoryMetrics;
	}
	
	public Map<String, List<String>> getGCThroughputMetrics() {
		return GCThroughputMetrics;
	}
	public void setGCThroughputMetrics(Map<String, List<String>> gCThroughputMetrics) {
		GCThroughputMetrics = gCThroughputMetrics;
	}
	public Map<String, List<String>> getGCPauseTimeMetrics() {
		return GCPauseTimeMetrics;
	}
	public void setGCPauseTimeMetrics(Map<String, List<String>> gCPauseTimeMetrics) {
		GCPauseTimeMetrics = gCPauseTimeMetrics;
	}
	public Map<String, List<String>> getGCCreationRateMetrics() {
		return GCCreationRateMetrics;
	}
	public void setGCCreationRateMetrics(Map<String, List<String>> gCCreationRateMetrics) {
		GCCreationRateMetrics = gCCreationRateMetrics;
	}
	
	public List<String> getFilteredGCThroughputMetrics() {
		return filteredGCThroughputMetrics;
	}

	public void setFilteredGCThroughputMetrics(List<String> filteredGCThroughputMetrics) {
		this.filteredGCThroughputMetrics = filteredGCThroughputMetrics;
	}

	public Map<String, List<String>> getCPUMetrics() {
		return CPUMetrics;
	}
	public void setCPUMetrics(Map<String, List<String>> cPUMetrics) {
		CPUMetrics = cPUMetrics;
	}
	public Map<String, List<String>> getMemoryMetrics() {
		return memoryMetrics;
	}
	public void setMemoryMetrics(Map<String, List<String>> memoryMetrics) {
		this.memoryMetrics = memoryMetrics;
	}

	public JSONArray getGCThroughputJSON() {
		return GCThroughputJSON;
	}

	/**
	 * Despite the parameter name gCMetrics, this sets only the throughput array.
	 */
	public void setGCThroughputJSON(JSONArray gCMetrics) {
		GCThroughputJSON = gCMetrics;
	}

	public JSONArray getGCPauseTimeJSON() {
		return GCPauseTimeJSON;
	}

	public void setGCPauseTimeJSON(JSONArray gCPauseTimeJSON) {
		GCPauseTimeJSON = gCPauseTimeJSON;
	}

	public JSONArray getGCCreationRateJSON() {
		return GCCreationRateJSON;
	}

	public void setGCCreationRateJSON(JSONArray gCCreationRateJSON) {
		GCCreationRateJSON = gCCreationRateJSON;
	}

	public JSONArray getCPUJSON() {
		return CPUJSON;
	}

	public void setCPUJSON(JSONArray cPUJSON) {
		CPUJSON = cPUJSON;
	}

	public JSONArray getMemoryJSON() {
		return memoryJSON;
	}

	public void setMemoryJSON(JSONArray memoryJSON) {
		this.memoryJSON = memoryJSON;
	}
	
	
}
