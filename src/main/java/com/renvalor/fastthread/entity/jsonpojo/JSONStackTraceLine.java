/*
 * One frame of a JSON thread's stackTrace array. Every field is a String, including lineNumber and
 * nativeMethod, so callers must parse numbers and flags themselves. There are no setters; Gson
 * fills the fields through reflection.
 */
package com.renvalor.fastthread.entity.jsonpojo;

public class JSONStackTraceLine {
	private String className;
	private String declaringClass;
	private String methodName;
	private String fileName;
	private String lineNumber;
	private String nativeMethod;

	public String getClassName() {
		return className;
	}

	public String getDeclaringClass() {
		return declaringClass;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getLineNumber() {
		return lineNumber;
	}

	public String getNativeMethod() {
		return nativeMethod;
	}
}
