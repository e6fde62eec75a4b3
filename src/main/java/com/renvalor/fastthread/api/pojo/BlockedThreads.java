/*
 * Carries a blocked-thread count and a lock description to the API answer; both are set only by
 * the constructor, with no setters.
 */
package com.renvalor.fastthread.api.pojo;

public class BlockedThreads {
	private int blockedCount;
	private String lockDetails;

	public BlockedThreads(int blockedCount, String lockDetails) {
		this.blockedCount = blockedCount;
		this.lockDetails = lockDetails;
	}

	public int getBlockedCount() {
		return blockedCount;
	}

	public String getLockDetails() {
		return lockDetails;
	}
}
