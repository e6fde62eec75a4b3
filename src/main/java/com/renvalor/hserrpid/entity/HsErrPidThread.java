/*
 * Holds one thread read from a crash log: its type, name, state and native id, each kept as text
 * that stays null when the log line lacks it.
 */
package com.renvalor.hserrpid.entity;

/**
 * One thread of a crash log, e.g. JavaThread "main" [_thread_in_native, id=12346, stack(...)].
 */
public class HsErrPidThread {

	private String threadType;
	private String name;
	private String state;
	/**
	 * The digits of the line's id= field.
	 */
	private String nativeThreadId;

	public String getThreadType() {
		return threadType;
	}

	public void setThreadType(String threadType) {
		this.threadType = threadType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getNativeThreadId() {
		return nativeThreadId;
	}

	public void setNativeThreadId(String nativeThreadId) {
		this.nativeThreadId = nativeThreadId;
	}
}
