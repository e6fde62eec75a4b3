/*
 * Class-loading counts for the debug report, held as strings and written only through setters.
 * There are no getters, so Gson reads the private fields by reflection and, by default, uses their
 * names as the JSON keys.
 */
package com.renvalor.framework.entity;

/**
 * Part of the debug information (DebugInformer), serialised with Gson.
 */
public class ClassLoading {

	private String loadedClassCount;
	private String totalLoadedClassCount;
	private String unLoadedClassCount;
	private String verbose;

	public void setLoadedClassCount(String loadedClassCount) {
		this.loadedClassCount = loadedClassCount;
	}

	public void setTotalLoadedClassCount(String totalLoadedClassCount) {
		this.totalLoadedClassCount = totalLoadedClassCount;
	}

	public void setUnLoadedClassCount(String unLoadedClassCount) {
		this.unLoadedClassCount = unLoadedClassCount;
	}

	public void setVerbose(String verbose) {
		this.verbose = verbose;
	}
}
