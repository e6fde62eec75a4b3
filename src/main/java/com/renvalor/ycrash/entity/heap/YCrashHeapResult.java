/*
 * Copies headline figures from a HeapHeroJSONResponse into a flat holder: whole-heap counts and
 * sizes, plus one wasted-memory percentage from each of seven category summaries. The constructor
 * does all of this copying in one pass. The problems and webReport fields are left for the caller
 * to fill through their setters afterwards. Every field can later be replaced through its setter,
 * and each getter returns exactly what was stored, so values stay in the text form the response
 * supplied.
 */
package com.renvalor.ycrash.entity.heap;

import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;

import java.util.List;

public class YCrashHeapResult {
	/**
	 * The constructor does not set this, so it stays null until setProblems is called; getProblems
	 * then hands back that same list reference.
	 */
	private List<String> problems;
	private String wastedMemoryPercentage;
	/**
	 * The constructor also leaves this null; only setWebReport fills it.
	 */
	private String webReport;

	private String classCount;
	/**
	 * This is the only figure kept as a boxed Integer rather than a String, so it may be null, and
	 * callers unboxing it to int must check first.
	 */
	private Integer threadCount;
	private String totalSize;
	private String objectCount;
	private String allHeaderSize;
	/**
	 * This field and the six below each hold the wasted-memory percentage read from one category
	 * summary of the response, not an absolute size.
	 */
	private String duplicateStringsWastedMemory;
	private String duplicateObjectsWastedMemory;
	private String duplicatePrimitveArraysWastedMemory;
	private String inefficientCollectionsWastedMemory;
	private String inefficientObjectArraysWastedMemory;
	private String inefficientPrimitiveArraysWastedMemory;
	private String boxedNumbersWastedMemory;

	/**
	 * Each summary object is fetched from the response and dereferenced at once. The response and
	 * its objects-header, boxed-numbers, duplicate and inefficient summaries must therefore all be
	 * non-null, or a NullPointerException escapes and no instance is made.
	 */
	public YCrashHeapResult(HeapHeroJSONResponse hdResponse) {
		this.wastedMemoryPercentage = hdResponse.getWastedMemoryPercentage();
		this.classCount = hdResponse.getClassCount();
		this.threadCount = hdResponse.getThreadCount();
		this.totalSize = hdResponse.getTotalSize();
		this.objectCount = hdResponse.getObjectCount();
		// Unlike the seven category lines below, this line takes the total header size from its
		// summary rather than a percentage.
		this.allHeaderSize = hdResponse.getObjectsHeaderSummary().getAllHeadersSize();
		this.boxedNumbersWastedMemory = hdResponse.getBoxedNumbersSummary().getWastedMemoryPercentage();
		this.duplicateObjectsWastedMemory = hdResponse.getDuplicateObjectsSummary().getWastedMemoryPercentage();
		this.duplicatePrimitveArraysWastedMemory = hdResponse.getDuplicatePrimitveArraysSummary().getWastedMemoryPercentage();
		this.duplicateStringsWastedMemory = hdResponse.getDuplicateStringsSummary().getWastedMemoryPercentage();
		this.inefficientCollectionsWastedMemory = hdResponse.getInefficienctCollectionsSummary().getWastedMemoryPercentage();
		this.inefficientObjectArraysWastedMemory = hdResponse.getInefficienctObjectArraysSummary().getWastedMemoryPercentage();
		this.inefficientPrimitiveArraysWastedMemory = hdResponse.getInefficienctPrimitiveArraysSummary().getWastedMemoryPercentage();
	}
	
	public List<String> getProblems() {
		return this.problems;
	}
	public void setProblems(List<String> problems) {
		this.problems = problems;
	}
	public String getWastedMemoryPercentage() {
		return this.wastedMemoryPercentage;
	}
	public void setWastedMemoryPercentage(String wastedMemoryPercentage) {
		this.wastedMemoryPercentage = wastedMemoryPercentage;
	}

	public String getWebReport() {
		return this.webReport;
	}

	public void setWebReport(String webReport) {
		this.webReport = webReport;
	}

	public String getClassCount() {
		return this.classCount;
	}

	public void setClassCount(String classCount) {
		this.classCount = classCount;
	}


	/**
	 * May return null when the response carried no thread count, because the Integer is copied as
	 * is.
	 */
	public Integer getThreadCount() {
		return this.threadCount;
	}

	public String getAllHeaderSize() {
		return this.allHeaderSize;
	}

	public void setAllHeaderSize(String allHeaderSize) {
		this.allHeaderSize = allHeaderSize;
	}

	public String getDuplicateStringsWastedMemory() {
		return this.duplicateStringsWastedMemory;
	}

	public void setDuplicateStringsWastedMemory(String duplicateStringsWastedMemory) {
		this.duplicateStringsWastedMemory = duplicateStringsWastedMemory;
	}

	public String getDuplicateObjectsWastedMemory() {
		return this.duplicateObjectsWastedMemory;
	}

	public void setDuplicateObjectsWastedMemory(String duplicateObjectsWastedMemory) {
		this.duplicateObjectsWastedMemory = duplicateObjectsWastedMemory;
	}

	public String getDuplicatePrimitveArraysWastedMemory() {
		return this.duplicatePrimitveArraysWastedMemory;
	}

	public void setDuplicatePrimitveArraysWastedMemory(String duplicatePrimitveArraysWastedMemory) {
		this.duplicatePrimitveArraysWastedMemory = duplicatePrimitveArraysWastedMemory;
	}

	public String getInefficientCollectionsWastedMemory() {
		return this.inefficientCollectionsWastedMemory;
	}

	public void setInefficientCollectionsWastedMemory(String inefficientCollectionsWastedMemory) {
		this.inefficientCollectionsWastedMemory = inefficientCollectionsWastedMemory;
	}

	public String getInefficientObjectArraysWastedMemory() {
		return this.inefficientObjectArraysWastedMemory;
	}

	public void setInefficientObjectArraysWastedMemory(String inefficientObjectArraysWastedMemory) {
		this.inefficientObjectArraysWastedMemory = inefficientObjectArraysWastedMemory;
	}

	public String getInefficientPrimitiveArraysWastedMemory() {
		return this.inefficientPrimitiveArraysWastedMemory;
	}

	public void setInefficientPrimitiveArraysWastedMemory(String inefficientPrimitiveArraysWastedMemory) {
		this.inefficientPrimitiveArraysWastedMemory = inefficientPrimitiveArraysWastedMemory;
	}

	public String getBoxedNumbersWastedMemory() {
		return this.boxedNumbersWastedMemory;
	}

	public void setBoxedNumbersWastedMemory(String boxedNumbersWastedMemory) {
		this.boxedNumbersWastedMemory = boxedNumbersWastedMemory;
	}

	public void setThreadCount(Integer threadCount) {
		this.threadCount = threadCount;
	}
	
	/**
	 * Returned as the text the response gave; no parsing or unit conversion happens here.
	 */
	public String getTotalSize() {
		return this.totalSize;
	}

	public void setTotalSize(String totalSize) {
		this.totalSize = totalSize;
	}

	/**
	 * Like the other counts, this is kept as the response's string rather than a number, so
	 * comparing or summing it requires parsing.
	 */
	public String getObjectCount() {
		return this.objectCount;
	}

	public void setObjectCount(String objectCount) {
		this.objectCount = objectCount;
	}

}
