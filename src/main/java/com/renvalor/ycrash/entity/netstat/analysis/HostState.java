/*
 * Pairs a remote host with a connection state so that the pair can serve as a map key. Equality
 * and hash both use host and state, and either one may be null.
 */
package com.renvalor.ycrash.entity.netstat.analysis;

import java.util.Objects;

/**
 * A remote host with one connection state; a map key.
 */
public class HostState {
	private String host;
	private String state;

	public HostState(String host, String state) {
		this.host = host;
		this.state = state;
	}

	public String getHost() {
		return host;
	}

	public String getState() {
		return state;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HostState)) {
			return false;
		}
		HostState other = (HostState) obj;
		// Objects.equals treats two nulls as equal, so pairs that lack a state still group
		// together when their hosts match.
		return Objects.equals(host, other.host) && Objects.equals(state, other.state);
	}

	@Override
	public int hashCode() {
		return Objects.hash(host, state);
	}
}
