/*
 * Static helpers for thread-dump analysis. They decide whether a list of lines looks like a thread
 * dump, pick threads out of state groups, and parse stack lines into class, method and line
 * number. They also build an escaped HTML label for a thread's current frame and classify threads
 * as JVM, RMI, socket-reading or misleadingly RUNNABLE. Frame text flows from
 * getCurrentMethodName, which scans stack lines through getMethodName, into getLineNumber,
 * getMethodNameOnly and getClassName. Two static maps are shared: misleadingMethods is filled once
 * at class load, and misLeadingRunnableClasses grows as a cache with each new class name.
 */
package com.renvalor.fastthread.util;

import com.renvalor.entity.Pair;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.parser.NewThreadDumpParser;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.tree.DepthFirstTraverser;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringParserUtil;
import com.renvalor.util.StringUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketOptions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadUtil {

	private static final Logger s_logger = LogManager.getLogger(ThreadUtil.class);

	/**
	 * BRACE is the cut point for getClassName and trimmedMethodName, so the arguments, file name
	 * and line number after the first "(" are ignored when reading names.
	 */
	public static final String BRACE = "(";

	/**
	 * The multi-dump result takes precedence: when it is non-null only its list is checked, even
	 * if that list is empty, and the single result is used only when the multi-dump one is null.
	 * Any exception is logged and reported as false.
	 */
	public static boolean isResultCorrect(MultiDumpAnalysisResult multiDumpAnalysisResult,
			AnalysisResult result) {
		try {
			if (multiDumpAnalysisResult != null) {
				List<AnalysisResult> analysisResults = multiDumpAnalysisResult.getAnalysisResults();
				return isResultCorrect(analysisResults);
			} else if (result != null) {
				return isResultCorrect(result);
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute isParsingCorrect()" + ExceptionUtil.getDetails(e));
		}

		return Boolean.FALSE;
	}

	/**
	 * Returns true as soon as any one result passes the single-result check; a null list, an empty
	 * list or all results failing gives false.
	 */
	public static boolean isResultCorrect(List<AnalysisResult> analysisResults) {
		if (analysisResults != null && analysisResults.size() != 0) {
			for (AnalysisResult analysisResult : analysisResults) {
				if (isResultCorrect(analysisResult) == Boolean.TRUE) {
					return Boolean.TRUE;
				}
			}
		} else {
			return Boolean.FALSE;
		}

		return Boolean.FALSE;
	}

	/**
	 * A result counts as correct when it holds at least one thread-state group or at least one
	 * daemon-status entry; for example, no state groups but one daemon entry still gives true.
	 */
	public static boolean isResultCorrect(AnalysisResult result) {

		if (result == null) {
			return Boolean.FALSE;
		}

		if ((result.getThreadStates() != null && result.getThreadStates().size() != 0) || (result
				.getThreadsDaemonStatus() != null && result.getThreadsDaemonStatus().size() != 0)) {
			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	/**
	 * Either source can mark the dump as forced; the multi-dump flag is checked first, and the
	 * single result's dump flag only if that is not set.
	 */
	public static boolean isForcedDump(MultiDumpAnalysisResult multiDumpAnalysisResult,
			AnalysisResult result) {

		if (multiDumpAnalysisResult != null && multiDumpAnalysisResult.isForcedDump() == Boolean.TRUE) {
			return Boolean.TRUE;
		} else if (result != null
				&& result.getThreadDump().isForcedThreadDump() == Boolean.TRUE) {
			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	/**
	 * Removes the fixed attributes, then the numbered attributes fastThreadAnalysisResult1, 2, 3
	 * and so on, in order.
	 */
	public static void clearSession(HttpSession session) {
		session.removeAttribute("ComparativeAnalysisResult");
		session.removeAttribute("error");

		int counter = 1;

		// Stops at the first missing number or when counter reaches 100, so at most 99 are
		// removed. With 1 and 2 present, 3 absent and 4 present, attribute 4 stays in the session.
		while (counter < 100 && (session.getAttribute(
				"fastThreadAnalysisResult" + counter) != null)) {
			session.removeAttribute("fastThreadAnalysisResult" + counter);
			counter++;
		}

	}

	/**
	 * A thread is usable only with a state and a valid name; its stack trace is not looked at.
	 */
	public static boolean isThreadValid(FThread fThread) {

		return fThread != null && fThread.getState() != null && StringUtil.isValid(fThread.getName());

	}

	public static boolean isThreadDump(List<String> lines) {
		if (lines == null || lines.size() == 0) {
			return Boolean.FALSE;
		}

		// Both passes below examine only the first 300 lines, or fewer when the list is shorter.
		int investigationLineCount = Math.min(lines.size(), 300);

		// check for the start of the other thread dump format
		for (int counter = 0; counter < investigationLineCount; counter++) {
			if (NewThreadDumpParser.isNewThreadDumpStart(lines.get(counter)) == Boolean.TRUE) {
				return Boolean.TRUE;
			}
		}

		// This second pass counts lines that ThreadState.strictFromString maps to a determinable
		// state; null and UNABLE_DETERMINE do not count.
		int counter = 0;
		int matchingStateCounter = 0;
		for (counter = 0; counter < investigationLineCount; counter++) {
			ThreadState state = ThreadState.strictFromString(lines.get(counter));

			if (state != null && state != ThreadState.UNABLE_DETERMINE)
				matchingStateCounter++;

			// Three matches are required: the third makes the count 3, which is greater than 2, so
			// the method returns true, while a text with only two state lines is rejected.
			if (matchingStateCounter > 2)
				return Boolean.TRUE;

		}

		return Boolean.FALSE;
	}

	/**
	 * Concatenates the BLOCKED, WAITING and TIMED_WAITING groups, in that order, into a new list.
	 * The null checks matter because getThreads returns null for a null threadStates, in which
	 * case the result is an empty list.
	 */
	public static List<FThread> getAllBlockedThreads(List<SameTypeThreads> threadStates) {

		List<FThread> blockedThreads = new ArrayList<FThread>();

		List<FThread> threads = getThreads(threadStates, ThreadState.BLOCKED.toString());

		if (threads != null) {
			blockedThreads.addAll(threads);
		}

		threads = getThreads(threadStates, ThreadState.WAITING.toString());

		if (threads != null) {
			blockedThreads.addAll(threads);
		}

		threads = getThreads(threadStates, ThreadState.TIMED_WAITING.toString());

		if (threads != null) {
			blockedThreads.addAll(threads);
		}

		return blockedThreads;
	}

	public static List<FThread> getRunnableThreads(List<SameTypeThreads> threadStates) {
		return getThreads(threadStates, ThreadState.RUNNABLE.toString());
	}

	public static List<FThread> getBlockedThreads(List<SameTypeThreads> threadStates) {
		return getThreads(threadStates, ThreadState.BLOCKED.toString());
	}

	public static List<FThread> getWaitingThreads(List<SameTypeThreads> threadStates) {
		return getThreads(threadStates, ThreadState.WAITING.toString());
	}

	public static List<FThread> getTimedWaitingThreads(List<SameTypeThreads> threadStates) {
		return getThreads(threadStates, ThreadState.TIMED_WAITING.toString());
	}

	/**
	 * Returns RUNNABLE threads; socket-read filtering is done separately by isSocketReadThread.
	 */
	public static List<FThread> getSocketReadingThreads(List<SameTypeThreads> threadStates) {
		return getThreads(threadStates, ThreadState.RUNNABLE.toString());
	}

	/**
	 * Returns the thread list of the first group whose type string equals state. Null input gives
	 * null, while no matching group gives a new empty list, so callers must handle both.
	 */
	public static List<FThread> getThreads(List<SameTypeThreads> threadStates, String state) {

		if (threadStates == null) {
			return null;
		}

		Iterator<SameTypeThreads> iterator = threadStates.iterator();

		while (iterator.hasNext()) {
			SameTypeThreads sameTypeThreads = iterator.next();

			if (sameTypeThreads != null && sameTypeThreads.getType().equals(state)) {
				return sameTypeThreads.getThreads();
			}
		}

		return new ArrayList<FThread>();
	}

	/**
	 * After an optional cut at BRACE through ploughFromStart, the class name runs from just after
	 * the first "at " (or the start) up to the last "."; "\tat java.lang.Thread.sleep" gives start
	 * 4 and yields "java.lang.Thread". Slashes become dots. With no "." the substring throws, and
	 * the method logs and returns null.
	 */
	public static String getClassName(String stackLine) {

		try {
			String stackLineBeforeBrace = ParserUtil.ploughFromStart(stackLine, BRACE);
			if (stackLineBeforeBrace != null) {
				stackLine = stackLineBeforeBrace;
			}
			// now extract class name by searching last '.' and one "at"
			int indexOfClassName = stackLine.lastIndexOf(".");
			int indexOfAt = stackLine.indexOf(AT);

			int startIndex = 0;

			if (indexOfAt != -1) {
				startIndex = indexOfAt + AT.length();
			}

			String className = stackLine.substring(startIndex, indexOfClassName);
			// class name may use forward slashes as separators
			if (!className.contains("/"))
				return className;
			return className.replace("/", ".");
		} catch (Exception e) {
			s_logger.error("Failed to compute getClassName(): " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public static final int BRACE_LEN = BRACE.length();
	/**
	 * getClassName uses AT above this declaration; that works because a static final String set
	 * from a literal is a compile-time constant and is inlined.
	 */
	public static final String AT = "at ";
	public static final int AT_LEN = AT.length();
	public static final String TAB_AT = "\tat ";
	public static final int TAB_AT_LEN = TAB_AT.length();
	public static final String SPACE_AT = " at ";
	public static final int SPACE_AT_LEN = SPACE_AT.length();
	public static final String HYPEN_SPACE = "- ";
	public static final int HYPEN_SPACE_LEN = HYPEN_SPACE.length();

	public static final String NONE = "";

	/**
	 * This method returns the class name in which the thread is currently running
	 */
	public static String getCurrentClassName(FThread thread) {
		if (thread == null) {
			return null;
		}

		StackTrace stackTrace = thread.getStackTrace();

		if (stackTrace == null) {
			return null;
		}

		List<String> stackLines = stackTrace.getStackLines();

		if (stackLines == null || stackLines.isEmpty()) {
			return null;
		}
		// JVM threads as judged by isJVMThread have no application frame, so no class name is
		// reported for them.
		if (isJVMThread(thread) == Boolean.TRUE) {
			return null;
		}

		int methodLineNumber = 0;

		// class name could be in 2nd line
		if (stackLines.get(0).indexOf("java.lang.Thread.State:") != -1) {
			methodLineNumber = 1;
		}

		String stackLine = stackLines.get(methodLineNumber);

		return getClassName(stackLine);

	}

	/**
	 * This method extracts the method name from the given stack line.
	 */
	public static String getMethodName(String stackLine, Boolean isForcedFormat) {

		if (StringUtil.isValid(stackLine) == Boolean.FALSE) {
			return null;
		}

		// Forced-format frames start with "- ". The name runs from after that prefix up to and
		// including the ")" of the first ") ", or to the end of the line when there is none. "-
		// java.lang.Object.wait(long) @bci=0 (Interpreted frame)" yields
		// "java.lang.Object.wait(long)". Any other forced line gives null.
		if (isForcedFormat) {
			String trimmedStackLine = stackLine.trim();

			if (trimmedStackLine.startsWith(HYPEN_SPACE)) {
				int endIndex = trimmedStackLine.indexOf(") ", HYPEN_SPACE_LEN);

				if (endIndex != -1)
					endIndex = endIndex + 1;
				else
					endIndex = trimmedStackLine.length();

				return trimmedStackLine.substring(HYPEN_SPACE_LEN, endIndex);
			} else {
				return null;
			}
		}

		// Normal frames are tried against " at ", "\tat " and "at: " in that order, and the text
		// after the first match is returned; "\tat java.lang.Thread.sleep(Native Method)" yields
		// "java.lang.Thread.sleep(Native Method)". The order decides the result when a line holds
		// more than one marker.
		int atIndex = stackLine.indexOf(SPACE_AT);

		if (atIndex != -1) {
			return stackLine.substring(atIndex + SPACE_AT_LEN);
		}

		atIndex = stackLine.indexOf(TAB_AT);

		if (atIndex != -1) {
			return stackLine.substring(atIndex + TAB_AT_LEN);
		}

		atIndex = stackLine.indexOf("at: ");

		if (atIndex != -1) {
			return stackLine.substring(atIndex + ParserUtil.AT_COLON_TEXT_LEN);
		}

		String trimmedStackLine = stackLine.trim();

		if (trimmedStackLine.startsWith(AT)) {
			return trimmedStackLine.substring(AT_LEN);
		}

		// line without "at" prefix that still looks like a stack frame
		if (trimmedStackLine.contains("(") && trimmedStackLine.contains(")")
				&& (trimmedStackLine.contains(".java") || trimmedStackLine.contains("Native Method"))) {
			return trimmedStackLine;
		}

		return null;
	}

	/**
	 * Uses the text before START_BRACKET when ploughFromStart returns a valid string, otherwise
	 * the whole name, and passes it to ploughFromLast with "." and END_BRACKET. On any exception
	 * the input comes back unchanged rather than null.
	 */
	public static String getMethodNameOnly(String fullMethodName) {
		try {
			if (StringUtil.isValid(fullMethodName) == Boolean.FALSE)
				return null;

			// method name contains either no bracket pair or a "(" and ")" pair
			String beforeMethodName = StringParserUtil.ploughFromStart(fullMethodName, START_BRACKET);

			if (StringUtil.isValid(beforeMethodName)) {
				return StringParserUtil.ploughFromLast(beforeMethodName, ".", 1, END_BRACKET);

			} else {
				return StringParserUtil.ploughFromLast(fullMethodName, ".", 1, END_BRACKET);
			}

		} catch (Exception e) {
			s_logger.error("Failed to compute getMethodNameOnly: " + ExceptionUtil.getDetails(e));

		}

		return fullMethodName;

	}

	/**
	 * Builds an HTML description of the thread's current line, method and class.
	 */
	public static String getUICurrentMethodName(FThread thread) {
		try {
			String currentMethodName = getCurrentMethodName(thread);

			if (StringUtil.isValid(currentMethodName) == Boolean.FALSE) {
				return "";
			}

			// The three parts are parsed separately from the same frame text, and each may be null
			// without stopping the others.
			String lineNumber = getLineNumber(currentMethodName);

			String methodNameOnly = getMethodNameOnly(currentMethodName);

			String className = getClassName(currentMethodName);

			if (lineNumber == null && methodNameOnly == null && className == null) {
				return "";
			}

			else if (StringUtil.isValid(lineNumber)) {

				StringBuilder content = new StringBuilder().append("<b>").append("line #" + escapeHtml(lineNumber))
						.append("</b> of <b>").append(escapeHtml(className)).append("</b> file");

				// Method names containing "<", such as constructor frames named "<init>", are left
				// out of the text rather than escaped.
				if (StringUtil.isValid(methodNameOnly) && methodNameOnly.contains("<") == Boolean.FALSE) {

					content.append(" in <b>").append(escapeHtml(methodNameOnly)).append("()</b> method");
				}

				return content.toString();
			} else {
				StringBuilder content = new StringBuilder();

				if (StringUtil.isValid(methodNameOnly) && methodNameOnly.contains("<") == Boolean.FALSE) {

					content.append("<b>").append(escapeHtml(methodNameOnly)).append("()</b> method in ");
				}

				return content.append("<b>").append(escapeHtml(className)).append("</b> file").toString();
			}

		} catch (Exception e) {
			s_logger.error("Failed to compute getCurrentMethodName() for the thread, because: "
					+ ExceptionUtil.getDetails(e));
			return "";
		}
	}

	/**
	 * Replaces the five HTML-special characters so that frame text is shown as text rather than
	 * read as markup; null passes through as null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}

		StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&#39;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * COLON and the two brackets are the markers used by getLineNumber and getMethodNameOnly.
	 */
	public static String COLON = ":";
	public static int COLON_LEN = COLON.length();

	public static String START_BRACKET = "(";
	public static int START_BRACKET_LEN = START_BRACKET.length();

	public static String END_BRACKET = ")";
	public static int END_BRACKET_LEN = END_BRACKET.length();
	
	/**
	 * Takes the text ParserUtil.plough returns for COLON and END_BRACKET and keeps it only if it
	 * parses as an integer; otherwise it retries on the part before START_BRACKET. The digits are
	 * returned as a string. A second parse failure, or any other exception, gives null.
	 */
	public static String getLineNumber(String currentMethodName) {

		try {

			String stringValue = ParserUtil.plough(currentMethodName, COLON, COLON_LEN, END_BRACKET);

			if (stringValue == null) {
				return null;
			}

			try {
				// The parsed value is thrown away; the call only checks that the text is a number.
				Integer.valueOf(stringValue);
			} catch (NumberFormatException nfe) {
				// line number may be followed by a bracketed suffix
				stringValue = ParserUtil.ploughFromStart(stringValue, START_BRACKET);
				Integer.valueOf(stringValue);
			}

			return stringValue;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Needs at least two stack lines, so one line or fewer gives null. The normal path returns the
	 * first line getMethodName can read, which skips leading non-frame lines such as the
	 * "java.lang.Thread.State:" header.
	 */
	public static String getCurrentMethodName(FThread thread) {
		try {

			if (thread == null) {
				return null;
			}

			StackTrace stackTrace = thread.getStackTrace();

			if (stackTrace == null) {
				return null;
			}

			List<String> stackLines = stackTrace.getStackLines();

			if (stackLines == null || stackLines.isEmpty() || stackLines.size() <= 1) {
				return null;
			}

			// Forced-format threads carry frames in the "- " form, so they are handled by a
			// separate helper.
			if (thread.isForcedFormatted()) {
				// method extraction is quite different
				return getCurrentMethodNameForcedFormat(stackLines);
			}

			String stackLine;

			for (Iterator<String> iterator = stackLines.iterator(); iterator.hasNext();) {
				stackLine = iterator.next();

				String method = getMethodName(stackLine, Boolean.FALSE);

				if (StringUtil.isValid(method)) {
					return method;
				}
			}

		} catch (Exception e) {
			s_logger.error("Failed to compute getCurrentMethodName() for the thread: " + thread + ", because: "
					+ ExceptionUtil.getDetails(e));
		}

		return null;
	}

	/**
	 * Runs the same first-readable-line scan as the normal path, but with the forced-format
	 * parser.
	 */
	private static String getCurrentMethodNameForcedFormat(List<String> stackLines) {
		try {

			String stackLine;

			for (Iterator<String> iterator = stackLines.iterator(); iterator.hasNext();) {
				stackLine = iterator.next();

				String method = getMethodName(stackLine, Boolean.TRUE);

				if (StringUtil.isValid(method)) {
					return method;
				}
			}

		} catch (Exception e) {
			s_logger.error("Failed to compute getCurrentMethodNameForcedFormat() for the thread, because: "
					+ ExceptionUtil.getDetails(e));
		}

		return null;
	}

	public static boolean isNativeMethod(FThread thread) {
		String methodName = getCurrentMethodName(thread);
		return isNativeMethod(methodName);
	}

	/**
	 * Any exception from stack parsing is reported as not socket-reading.
	 */
	public static boolean isSocketReadThread(FThread thread) {
		try {
			String methodName = getCurrentMethodName(thread);
			return isSocketReadThread(methodName);
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}

	/**
	 * Matches case-insensitively on the bare method name, so "socketRead0" contains "socketread".
	 * A null from getMethodNameOnly throws here and is caught as false.
	 */
	public static boolean isSocketReadThread(String methodName) {
		try {
			return methodName == null ? Boolean.FALSE
					: getMethodNameOnly(methodName).toLowerCase().contains("socketread");
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}

	/**
	 * Native frames are recognised only by the "Native Method" text that such stack lines carry in
	 * place of a file and line.
	 */
	public static boolean isNativeMethod(String methodName) {
		if (methodName == null) {
			return Boolean.FALSE;
		}

		return (methodName.indexOf("Native Method") > -1 ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Looks for "rmi" anywhere in the thread name, ignoring case; a null thread or name throws and
	 * is logged as false.
	 */
	public static boolean isRMIThread(FThread thread) {
		try {
			return thread.getName().toLowerCase().contains("rmi");
		} catch (Exception e) {
			s_logger.error("Failed to compute isRMIThread: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	 * True if any one thread in the list passes.
	 */
	public static boolean isRMIThread(List<FThread> threads) {
		try {
			if (threads == null || threads.size() == 0) {
				return Boolean.FALSE;
			}

			for (FThread thread : threads) {
				if (isRMIThread(thread)) {
					return Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute isRMIThread: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Keeps only the simple method name before the first BRACE and appends "()". Trace for
	 * "java.lang.Thread.sleep(Native Method)": the bracket is at 22 and the dots at 4, 9 and 16.
	 * The loop walks to 16, the pre-increment makes it 17, no further dot is found, and
	 * substring(17, 22) gives "sleep()". A name without "(" is returned as is.
	 */
	public static String trimmedMethodName(String methodName) {
		if (StringUtil.isValid(methodName) == Boolean.FALSE) {
			return "";
		}

		try {
			int endIndex = methodName.indexOf(BRACE);

			if (endIndex == -1) {
				return methodName;
			}

			int beginIndex = methodName.indexOf(".");
			int newBeginIndex;

			// If the first "." lies after the bracket, as in "run(Foo.java:3)", the loop is
			// skipped and substring throws, so the original name is logged and returned.
			while (beginIndex < endIndex) {
				newBeginIndex = methodName.indexOf(".", ++beginIndex);
				if (newBeginIndex == -1 || newBeginIndex > endIndex) {
					break;
				}
				beginIndex = newBeginIndex;
			}


			return methodName.substring(beginIndex, endIndex) + "()";

		} catch (Exception e) {
			s_logger.error("Failed to trim method name: " + methodName + ", because: "
					+ ExceptionUtil.getDetails(e));
		}

		return methodName;
	}

	/**
	 * Any null along the thread, its stack trace or its lines gives false instead of throwing.
	 */
	public static boolean doesThreadHasMoreThan1LineOfStacktrace(FThread fThread) {
		try {
			return fThread.getStackTrace().getStackLines().size() > 1;
		} catch (Exception e) {
			return Boolean.FALSE;
		}

	}

	/**
	 * Checks run in this order and the first hit wins: a native frame in one of three I/O classes,
	 * a misleading class, a listed method, then any method name containing "wait". No class name,
	 * as for JVM threads, gives false, and errors are logged as false.
	 */
	public static Boolean isMisleadingRunnableThread(FThread thread) {
		String className;
		try {
			className = getCurrentClassName(thread);

			if (className == null) {
				return Boolean.FALSE;
			}

			className = className.trim();

			boolean isNativeMethod = isNativeMethod(thread);

			if (isNativeMethod) {
				if (className.equals("sun.nio.ch.EPollArrayWrapper")
						|| className.equals("sun.nio.ch.ServerSocketChannelImpl")
						|| className.equals("jrockit.net.SocketNativeIO")) {
					return Boolean.TRUE;
				}
			}

			// check for misleading classes
			if (isMisLeadingRunnableClass(className)) {
				return Boolean.TRUE;
			}

			// check for misleading methods
			if (isMisLeadingRunnableMethod(className, thread)) {
				return Boolean.TRUE;
			}

			if (isMisLeadingRunnableMethodRegexFiltering(className, thread)) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Error to figure out isMisleadingRunnableThread: "
					+ (thread != null ? thread.toVerboseString() : "") + ExceptionUtil.getDetails(e));
		}

		return Boolean.FALSE;
	}

	/**
	 * A plain case-insensitive substring test on the trimmed method name, so "epollWait()" and
	 * "waitForProcessExit()" both match.
	 */
	public static boolean isMisLeadingRunnableMethodRegexFiltering(String className, FThread thread) {
		String methodName = trimmedMethodName(thread.getCurrentMethodName());

		if (methodName.toLowerCase().contains("wait")) {
			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	/**
	 * Keys have the form "class-method()" and are filled once at class load.
	 */
	public static Map<String, Boolean> misleadingMethods = new HashMap<String, Boolean>();

	static {
		initializeMisleadingMethods();
	}

	/**
	 * Per-class answers from isMisLeadingRunnableClass are cached here, false ones included.
	 */
	public static Map<String, Boolean> misLeadingRunnableClasses = new HashMap<String, Boolean>();

	/**
	 * Builds the key from the class name and the trimmed method name, so "java.lang.Thread" and
	 * "sleep()" give "java.lang.Thread-sleep()", which is listed; a missing key gives false.
	 */
	public static boolean isMisLeadingRunnableMethod(String className, FThread thread) {
		String methodName = trimmedMethodName(thread.getCurrentMethodName());
		String key = className + "-" + (methodName.startsWith(".") ? methodName.substring(1) : methodName);
		Boolean value = ThreadUtil.misleadingMethods.get(key);

		if (value != null) {
			return value.booleanValue();
		}

		return Boolean.FALSE;
	}

	private static void initializeMisleadingMethods() {
		ThreadUtil.misleadingMethods.put("java.lang.Thread-sleep()", Boolean.TRUE);
		ThreadUtil.misleadingMethods.put("java.lang.Object-wait()", Boolean.TRUE);
		ThreadUtil.misleadingMethods.put("sun.misc.Unsafe-park()", Boolean.TRUE);
		ThreadUtil.misleadingMethods.put("java.lang.UNIXProcess-waitForProcessExit()", Boolean.TRUE);
		ThreadUtil.misleadingMethods.put("sun.nio.ch.EPoll-epollWait()", Boolean.TRUE);
		ThreadUtil.misleadingMethods.put("java.lang.ref.Reference-waitForReferencePendingList()", Boolean.TRUE);
		ThreadUtil.misleadingMethods.put("sun.nio.ch.PollArrayWrapper-poll0()", Boolean.TRUE);
	}

	/**
	 * Checks if the class is one of the classes listed below, or a subtype of
	 * InputStream, OutputStream or SocketOptions. The result is cached per class
	 * name.
	 */
	public static boolean isMisLeadingRunnableClass(String className) {
		Boolean isMisLeading = ThreadUtil.misLeadingRunnableClasses.get(className);

		// A cached answer, true or false, skips the class lookup below.
		if (isMisLeading != null)
			return isMisLeading.booleanValue();

		try {
			if (className.equals("java.net.PlainDatagramSocketImpl")
					|| className.equals("org.apache.tomcat.jni.Socket")
					|| className.equals("org.apache.tomcat.jni.Poll")
					|| className.equals("jrockit.ext.epoll.EPoll")) {
				isMisLeading = Boolean.TRUE;
			} else {
				// Class.forName loads and initialises the named class in this JVM, so only classes
				// on this application's class path can match. Any failure, including a missing
				// class, is caught as Throwable and cached as false, so the lookup is not retried.
				Class actualClass = Class.forName(className);
				isMisLeading = (InputStream.class.isAssignableFrom(actualClass)
						|| OutputStream.class.isAssignableFrom(actualClass)
						|| SocketOptions.class.isAssignableFrom(actualClass));
			}
		} catch (Throwable e) {
			s_logger.error("Error in figuring out isMisLeadingRunnableClass: " + className + ", because: "
					+ ExceptionUtil.getDetails(e));
			isMisLeading = Boolean.FALSE;
		}

		ThreadUtil.misLeadingRunnableClasses.put(className, isMisLeading);

		return isMisLeading;
	}

	/**
	 * For each root, a depth-first traversal lists every thread under it, and the root is kept if
	 * thisThread appears there, matched by equals. Null or empty input gives null rather than an
	 * empty list.
	 */
	public static List<Node<FThread>> getBlockedThreadRootNodes(List<Node<FThread>> transitiveLocks,
			FThread thisThread) {
		if (transitiveLocks == null || transitiveLocks.size() == 0) {
			return null;
		}

		List<Node<FThread>> blockingRootNodes = new ArrayList<Node<FThread>>();

		for (Node<FThread> node : transitiveLocks) {
			DepthFirstTraverser<FThread> traverser = new DepthFirstTraverser<FThread>();
			List<FThread> threads = traverser.traverse(node);

			if (threads.contains(thisThread)) {
				blockingRootNodes.add(node);
			}
		}

		return blockingRootNodes;
	}

	/**
	 * Classifies by stack trace size. No lines gives true. One line is true if it is the state
	 * header or a lock line. Two lines need the header plus "no stack" or "None". Three need
	 * header, lock line and "None". Four need header, blank line, lock line and "None". Anything
	 * longer gives false.
	 */
	public static boolean isJVMThread(FThread thread) {
		try {
			if (thread == null) {
				return Boolean.FALSE;
			}

			if (thread.getStackTrace() == null || thread.getStackTrace().size() == 0) {
				return Boolean.TRUE; // no stack trace
			}

			List<String> stackLines = thread.getStackTrace().getStackLines();

			if (thread.getStackTrace().size() == 1) {
				if (stackLines.get(0).contains("java.lang.Thread.State") == Boolean.TRUE) {
					return Boolean.TRUE;
				}
				// check if lock is synchronized
				if (ParserUtil.isLockSynchronized(stackLines.get(0))) {
					return Boolean.TRUE;
				}

				return Boolean.FALSE;
			} else if (thread.getStackTrace().size() == 2) {
				return (stackLines.get(0).contains("java.lang.Thread.State") == Boolean.TRUE
						&& (stackLines.get(1).contains("no stack") == Boolean.TRUE
								|| stackLines.get(1).contains("None") == Boolean.TRUE));
			} else if (thread.getStackTrace().size() == 3) {
				return (stackLines.get(0).contains("java.lang.Thread.State") == Boolean.TRUE
						&& (ParserUtil.isLockSynchronized(stackLines.get(1))
								&& stackLines.get(2).contains("None") == Boolean.TRUE));
			} else if (thread.getStackTrace().size() == 4) {
				return (stackLines.get(0).contains("java.lang.Thread.State") == Boolean.TRUE
						&& StringUtil.isValid(stackLines.get(1)) == Boolean.FALSE
						&& ParserUtil.isLockSynchronized(stackLines.get(2))
						&& stackLines.get(3).contains("None") == Boolean.TRUE);
			}

		} catch (Exception e) {
			s_logger.error("Failed to detect isJVMThread: " + thread.getStackTrace() + ", "
					+ ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * A linear search that returns the first thread whose uniqueId equals the given id, or null
	 * when none does.
	 */
	public static FThread findThread(ThreadDump threadDump, String uniqueId) {
		if (threadDump == null || uniqueId == null) {
			return null;
		}

		List<FThread> threads = threadDump.getThreads();

		for (FThread thread : threads) {

			if (thread.uniqueId() != null && thread.uniqueId().equals(uniqueId)) {
				return thread;
			}
		}

		return null;
	}

	/**
	 * The first element is the traverser's total node count reduced by one; the second is its
	 * graph node count.
	 */
	public static Pair<Integer, Integer> nodeCount(Node node) {

		DepthFirstTraverser<FThread> traverser = new DepthFirstTraverser<FThread>();

		traverser.nodeCount(node);

		int totalNodeCount = traverser.getTotalNodeCount() - 1;

		int graphNodeCount = traverser.getGraphNodeCount();

		return new Pair<Integer, Integer>(totalNodeCount, graphNodeCount);
	}
}
