/*
 * Holds the host name, process id and app name of a record. When the host and app names here are
 * non-blank, Incident uses them instead of its storage location.
 */
package com.renvalor.ycrash.entity.metadata;

/**
 * Contents of a record's metadata.txt.
 */
public class MetaData {
	private String hostName;
	private String processId;
	private String appName;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
}
