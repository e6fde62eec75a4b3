package com.renvalor.fastthread.entity;

import java.util.Objects;

/**
 * A monitor or synchronizer named in a dump; two locks are the same when their ids are.
 */
public class Lock {
	private String lockId;
	private String lockObjectClass;

	public Lock(String lockId, String lockObjectClass) {
		this.lockId = lockId != null ? lockId.trim() : null;
		this.lockObjectClass = lockObjectClass;
	}

	public String getLockId() {
		return lockId;
	}

	public String getLockDetails() {
		return "<" + lockId + ">" + (lockObjectClass != null ? " (a " + lockObjectClass + ")" : "");
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Lock && Objects.equals(lockId, ((Lock) other).lockId);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(lockId);
	}

	@Override
	public String toString() {
		return lockId + (lockObjectClass != null ? " (a " + lockObjectClass + ")" : "");
	}
}
