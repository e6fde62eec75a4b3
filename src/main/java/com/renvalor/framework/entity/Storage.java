package com.renvalor.framework.entity;

/**
 * Part of the debug information (DebugInformer), serialised with Gson.
 */
public class Storage {

	private String endPointURL;
	private String region;
	private String type;

	public void setEndPointURL(String endPointURL) {
		this.endPointURL = endPointURL;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setType(String type) {
		this.type = type;
	}
}
