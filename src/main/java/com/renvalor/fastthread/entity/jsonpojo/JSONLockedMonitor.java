/*
 * One entry of a JSON thread's lockedMonitors array: a class name and identity hash code, filled
 * only through reflection.
 */
package com.renvalor.fastthread.entity.jsonpojo;

public class JSONLockedMonitor {
	private String className;
	private String identityHashCode;

	public String getClassName() {
		return className;
	}

	public String getIdentityHashCode() {
		return identityHashCode;
	}
}
