/*
 * Lists the monitoring sources an alert can come from, each with a lowercase name used by fromName
 * and toString.
 */
package com.renvalor.ycrash.entity.alert;

public enum AlertSource {
	APPD("appd"),
	DATADOG("datadog"),
	PROMETHEUS("prometheus"),
	GRAFANA("grafana"),
	NEW_RELIC("newrelic"),
	ELK("elk");
	
	private String name;
	
	private AlertSource(String name) {
		this.name = name;
	}
	
	/**
	 * Exact, case-sensitive match that returns null for unknown names; a null argument throws
	 * NullPointerException.
	 */
	public static AlertSource fromName(String sourceParam) {
		for(AlertSource aSource : AlertSource.values()) {
			if (sourceParam.equals(aSource.name)) {
				return aSource;
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		return this.name;
	}
}
