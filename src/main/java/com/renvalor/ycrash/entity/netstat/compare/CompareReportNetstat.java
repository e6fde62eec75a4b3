package com.renvalor.ycrash.entity.netstat.compare;

import com.renvalor.ycrash.entity.compare.CompareData;

import java.util.HashMap;
import java.util.Map;

/**
 * Comparison result for netstat data, keyed by TCP state, host and protocol; each map stays null
 * until its first entry.
 */
public class CompareReportNetstat {
	//metrics	
	private Map<String, CompareData> tcpStates;	
	private Map<String, CompareData> hosts;	
	private Map<String, CompareData> protocols;
	
	//================================================================================================	
	/**
	 * Helper method to add to the tcp state list.
	 * @param tcpState
	 * @param compareData
	 */
	public void addTCPState(String tcpState, CompareData compareData) {
		// The map is created lazily, so getTcpStates returns null, not an empty map, when no state
		// was added.
		if(this.tcpStates == null) {
			this.tcpStates = new HashMap<String, CompareData>();
		}
		// A repeated key replaces the earlier CompareData; only the last value for a state is
		// kept.
		this.tcpStates.put(tcpState, compareData);
	}

	/**
	 * Helper method to add to the host list.
	 * @param host
	 * @param compareData
	 */
	public void addHost(String host, CompareData compareData) {
		if(this.hosts == null) {
			this.hosts = new HashMap<String, CompareData>();
		}
		// A repeated host replaces its earlier entry.
		this.hosts.put(host, compareData);
	}
	
	/**
	 * Helper method to add to the protocol list.
	 * @param protocol
	 * @param compareData
	 */
	public void addProtocol(String protocol, CompareData compareData) {
		if(this.protocols == null) {
			this.protocols = new HashMap<String, CompareData>();
		}
		// A repeated protocol replaces its earlier entry.
		this.protocols.put(protocol, compareData);
	}
		
	//================================================================================================
	/**
	 * @return the tcpStates
	 */
	public Map<String, CompareData> getTcpStates() {
		return this.tcpStates;
	}
	/**
	 * @param tcpStates the tcpStates to set
	 */
	public void setTcpStates(Map<String, CompareData> tcpStates) {
		this.tcpStates = tcpStates;
	}
	/**
	 * @return the hosts
	 */
	public Map<String, CompareData> getHosts() {
		return this.hosts;
	}
	/**
	 * @param hosts the hosts to set
	 */
	public void setHosts(Map<String, CompareData> hosts) {
		this.hosts = hosts;
	}
	/**
	 * @return the protocols
	 */
	public Map<String, CompareData> getProtocols() {
		return this.protocols;
	}
	/**
	 * @param protocols the protocols to set
	 */
	public void setProtocols(Map<String, CompareData> protocols) {
		this.protocols = protocols;
	}
}
