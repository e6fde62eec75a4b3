/*
 * Keeps four separate connection tallies: per TCP state, per remote host, per protocol and per
 * host/state pair. Each increment method touches only its own map. A caller that wants all four
 * counts for a row calls each method once. The getters return the live maps.
 */
package com.renvalor.ycrash.entity.netstat.analysis;

import java.util.HashMap;
import java.util.Map;

/**
 * Connection counts per TCP state, remote host, protocol and host/state pair.
 */
public class NetstatAnalysisResult {
	private Map<String, Integer> tcpStates = new HashMap<String, Integer>();
	private Map<String, Integer> hosts = new HashMap<String, Integer>();
	private Map<String, Integer> protocols = new HashMap<String, Integer>();
	/**
	 * Keyed by HostState, whose equals and hashCode combine host and state, so equal pairs share
	 * one count.
	 */
	private Map<HostState, Integer> hostStates = new HashMap<HostState, Integer>();

	public void incrementTCPState(String state) {
		// merge stores 1 for an unseen key and otherwise adds 1, so two calls with "ESTABLISHED"
		// leave 2. A null key is counted like any other key, because HashMap accepts one.
		tcpStates.merge(state, 1, Integer::sum);
	}

	public void incrementHost(String host) {
		hosts.merge(host, 1, Integer::sum);
	}

	public void incrementProtocol(String protocol) {
		protocols.merge(protocol, 1, Integer::sum);
	}

	public void incrementHostState(HostState hostState) {
		hostStates.merge(hostState, 1, Integer::sum);
	}

	public Map<String, Integer> getTcpStates() {
		return tcpStates;
	}

	public Map<String, Integer> getHosts() {
		return hosts;
	}

	public Map<String, Integer> getProtocols() {
		return protocols;
	}

	public Map<HostState, Integer> getHostStates() {
		return hostStates;
	}
}
