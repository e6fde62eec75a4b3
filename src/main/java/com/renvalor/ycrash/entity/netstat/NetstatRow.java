/*
 * Holds one netstat connection row. The four-argument constructor leaves pid and both queue sizes
 * at 0, and the seven-argument constructor delegates to it before setting them.
 */
package com.renvalor.ycrash.entity.netstat;

/**
 * One connection row of netstat.
 */
public class NetstatRow {
	private long pid;
	private String protocol;
	/**
	 * Receive and send queue counts, which stay 0 unless the seven-argument constructor sets them.
	 */
	private long recvQ;
	private long sendQ;
	private String localAddress;
	private String foreignAddress;
	private String state;

	public NetstatRow(String protocol, String localAddress, String foreignAddress, String state) {
		this.protocol = protocol;
		this.localAddress = localAddress;
		this.foreignAddress = foreignAddress;
		this.state = state;
	}

	public NetstatRow(long pid, String protocol, long recvQ, long sendQ, String localAddress, String foreignAddress, String state) {
		this(protocol, localAddress, foreignAddress, state);
		this.pid = pid;
		this.recvQ = recvQ;
		this.sendQ = sendQ;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getForeignAddress() {
		return foreignAddress;
	}

	public String getState() {
		return state;
	}
}
