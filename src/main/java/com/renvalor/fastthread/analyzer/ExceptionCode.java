package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ThreadUtil;

/**
 * What a thread's stack shows it doing wrong.
 */
public enum ExceptionCode {
	/** Building a Throwable: its constructor or fillInStackTrace is on top of the stack. */
	THROWING_EXCEPTION;

	public String errorMsg(FThread thread) {
		return "is throwing " + exceptionClass(thread);
	}

	/** The outermost constructor frame on top of the stack names the exception's class. */
	public static String exceptionClass(FThread thread) {
		String exceptionClass = "an exception";
		for (String line : thread.getStackTrace().getStackLines()) {
			if (line.startsWith("java.lang.Thread.State") || line.startsWith("- ")) {
				continue;
			}
			if (line.contains(".<init>(")) {
				exceptionClass = ThreadUtil.getClassName(line);
			} else if (!line.contains("fillInStackTrace")) {
				break;
			}
		}
		return exceptionClass;
	}
}
