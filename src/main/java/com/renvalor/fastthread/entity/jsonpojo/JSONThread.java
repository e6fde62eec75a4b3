/*
 * Holds one thread as Gson reads it from a JSON dump, keeping each field as raw text or nested
 * objects. Fields whose keys are missing from the JSON stay null, arrays included, so callers must
 * check before using them.
 */
package com.renvalor.fastthread.entity.jsonpojo;

import com.google.gson.annotations.SerializedName;

/**
 * One thread of a JSON dump, in the field names of java.lang.management.ThreadInfo.
 */
public class JSONThread {
	private String threadName;
	private String threadId;
	private String threadState;
	/**
	 * daemon and priority stay as text, so turning them into a Boolean or a number is left to the
	 * caller.
	 */
	private String daemon;
	private String priority;
	private JSONStackTraceLine[] stackTrace;
	private JSONLockedMonitor[] lockedMonitors;
	private JSONLockedSynchronizer[] lockedSynchronizers;
	/**
	 * Reads the key "lockInfo", or "lock" when the dump uses that name instead.
	 */
	@SerializedName(value = "lockInfo", alternate = { "lock" })
	private JSONLockInfo lock;

	public String getThreadName() {
		return threadName;
	}

	public String getThreadId() {
		return threadId;
	}

	public String getThreadState() {
		return threadState;
	}

	public String getDaemon() {
		return daemon;
	}

	public String getPriority() {
		return priority;
	}

	public JSONStackTraceLine[] getStackTrace() {
		return stackTrace;
	}

	public JSONLockedMonitor[] getLockedMonitors() {
		return lockedMonitors;
	}

	public JSONLockedSynchronizer[] getLockedSynchronizers() {
		return lockedSynchronizers;
	}

	public JSONLockInfo getLock() {
		return lock;
	}
}
