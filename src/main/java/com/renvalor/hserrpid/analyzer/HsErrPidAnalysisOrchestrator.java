/*
 * Turns a parsed crash log into a result: analyze stores the file name and log, reads the library
 * and frame kind from the problematic frame, then cause() builds advice from them, so it must run
 * after both are set.
 */
package com.renvalor.hserrpid.analyzer;

import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidAnalysisResult;
import com.renvalor.hserrpid.parser.HsErrPidParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells from the problematic frame where the JVM crashed. The frame's first letter is the code
 * kind of the log's legend (J=compiled Java code, j=interpreted, Vv=VM code, C=native code), and
 * the bracket names the library, e.g. "C  [libnative.so+0x1234]  crash_here+0x14".
 */
public class HsErrPidAnalysisOrchestrator {

	/**
	 * Captures from the first '[' up to the next ']' or '+', so "[libnative.so+0x1234]
	 * crash_here" yields "libnative.so".
	 */
	private static final Pattern LIBRARY = Pattern.compile("\\[([^\\]+]+)");

	public static HsErrPidAnalysisResult analyze(HsErrPid hsErrPid, String path, String name) {
		HsErrPidAnalysisResult result = new HsErrPidAnalysisResult();
		result.setFileName(name);
		result.setHsErrPid(hsErrPid);
		String frame = hsErrPid.getProblematicFrame();
		// A null or empty frame leaves library and frame type null, which makes cause() fall back
		// to the generic fatal-error text.
		if (frame != null && !frame.isEmpty()) {
			Matcher library = LIBRARY.matcher(frame);
			result.setLibrary(library.find() ? library.group(1).trim() : null);
			// Only the first character counts; any letter not listed below gives a null frame
			// type.
			result.setFrameType(frameType(frame.charAt(0)));
		}
		result.setCause(cause(hsErrPid, result));
		return result;
	}

	private static String frameType(char code) {
		switch (code) {
			case 'J':
				return "compiled Java code";
			case 'j':
				return "interpreted Java code";
			case 'A':
				return "AOT compiled Java code";
			case 'V':
			case 'v':
				return "JVM code";
			case 'C':
				return "native code";
			default:
				return null;
		}
	}

	private static String cause(HsErrPid hsErrPid, HsErrPidAnalysisResult result) {
		// The out-of-memory header is checked before the frame, so it wins over any frame type.
		for (String line : hsErrPid.getErrorSummary()) {
			if (line.contains(HsErrPidParser.OUT_OF_MEMORY)) {
				return "The JVM ran out of native memory. Free memory on the machine, lower the heap (-Xmx), the thread count or the thread stack size (-Xss), or use a 64-bit JVM.";
			}
		}
		if (result.getFrameType() == null) {
			return "The JVM stopped with a fatal error: " + hsErrPid.getError();
		}
		String where = "The JVM crashed in " + result.getFrameType() + (result.getLibrary() != null ? " (" + result.getLibrary() + ")" : "") + ". ";
		// "compiled Java code", "interpreted Java code" and "AOT compiled Java code" all get the
		// default compiler advice.
		switch (result.getFrameType()) {
			case "native code":
				return where + "The fault is outside the JVM: check the native library or the JNI code that calls it.";
			case "JVM code":
				return where + "This is most likely a JVM bug: upgrade to the latest update of the JRE, or report it to the JVM vendor.";
			default:
				return where + "The JIT compiler or the JVM may be at fault: upgrade the JRE, or exclude the method from compilation (-XX:CompileCommand=exclude,...).";
		}
	}
}
