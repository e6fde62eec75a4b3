package com.renvalor.hserrpid.entity;

/**
 * The crash log with what its problematic frame tells: in which kind of code and which library
 * the JVM crashed, and what to look at.
 */
public class HsErrPidAnalysisResult {

	private String fileName;
	private HsErrPid hsErrPid;
	private String frameType;
	private String library;
	private String cause;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public HsErrPid getHsErrPid() {
		return hsErrPid;
	}

	public void setHsErrPid(HsErrPid hsErrPid) {
		this.hsErrPid = hsErrPid;
	}

	/**
	 * E.g. "native code" for a frame marked C.
	 */
	public String getFrameType() {
		return frameType;
	}

	public void setFrameType(String frameType) {
		this.frameType = frameType;
	}

	/**
	 * The library of the problematic frame, e.g. "libnative.so"; null when the frame names none.
	 */
	public String getLibrary() {
		return library;
	}

	public void setLibrary(String library) {
		this.library = library;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}
}
