/*
 * Holds a lock's class name and identity hash code. There are no setters, so Gson fills it through
 * reflection.
 */
package com.renvalor.fastthread.entity.jsonpojo;

public class JSONLockInfo {
	private String className;
	private String identityHashCode;

	public String getClassName() {
		return className;
	}

	public String getIdentityHashCode() {
		return identityHashCode;
	}
}
