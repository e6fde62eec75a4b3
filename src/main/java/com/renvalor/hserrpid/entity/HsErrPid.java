package com.renvalor.hserrpid.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * What a JVM fatal error log (hs_err_pid*.log) says: the error summary at its head, the
 * problematic frame, the crashing thread with its stack, and the threads of the process.
 */
public class HsErrPid {

	private List<String> errorSummary = new ArrayList<>();
	private String error;
	private String signal;
	private String pid;
	private String jreVersion;
	private String javaVM;
	private String problematicFrame;
	private HsErrPidThread currentThread;
	private List<String> nativeFrames = new ArrayList<>();
	private List<String> javaFrames = new ArrayList<>();
	private List<HsErrPidThread> threads = new ArrayList<>();

	/**
	 * The "#" lines at the head of the log, without the "#".
	 */
	public List<String> getErrorSummary() {
		return errorSummary;
	}

	/**
	 * The error line, e.g. "SIGSEGV (0xb) at pc=0x00007f3c1a2b3c4d" or "Internal Error (...)".
	 */
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	/**
	 * E.g. "SIGSEGV (0xb)" or "EXCEPTION_ACCESS_VIOLATION (0xc0000005)"; null for a crash
	 * without a signal, such as an internal error or running out of native memory.
	 */
	public String getSignal() {
		return signal;
	}

	public void setSignal(String signal) {
		this.signal = signal;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getJreVersion() {
		return jreVersion;
	}

	public void setJreVersion(String jreVersion) {
		this.jreVersion = jreVersion;
	}

	public String getJavaVM() {
		return javaVM;
	}

	public void setJavaVM(String javaVM) {
		this.javaVM = javaVM;
	}

	/**
	 * E.g. "C  [libnative.so+0x1234]  crash_here+0x14".
	 */
	public String getProblematicFrame() {
		return problematicFrame;
	}

	public void setProblematicFrame(String problematicFrame) {
		this.problematicFrame = problematicFrame;
	}

	public HsErrPidThread getCurrentThread() {
		return currentThread;
	}

	public void setCurrentThread(HsErrPidThread currentThread) {
		this.currentThread = currentThread;
	}

	public List<String> getNativeFrames() {
		return nativeFrames;
	}

	public List<String> getJavaFrames() {
		return javaFrames;
	}

	public List<HsErrPidThread> getThreads() {
		return threads;
	}
}
