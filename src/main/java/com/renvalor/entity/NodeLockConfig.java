package com.renvalor.entity;

import java.util.Map;

/**
 * The IP addresses the licence is locked to (node-locked.json), each mapped to TRUE.
 */
public class NodeLockConfig {

	private Map<String, Boolean> ips;

	public Map<String, Boolean> getIps() {
		return ips;
	}

	public void setIps(Map<String, Boolean> ips) {
		this.ips = ips;
	}
}
