package com.renvalor.hserrpid.parser;

import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidThread;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads a JVM fatal error log (hs_err_pid*.log).
 */
public class HsErrPidParser {
	private static final Logger s_logger = LogManager.getLogger(HsErrPidParser.class);

	public static final String FATAL_ERROR = "A fatal error has been detected by the Java Runtime Environment";
	public static final String OUT_OF_MEMORY = "There is insufficient memory for the Java Runtime Environment to continue";
	public static final String JRE_VERSION = "# JRE version:";
	public static final String JAVA_VM = "# Java VM:";
	public static final String PROBLEMATIC_FRAME = "# Problematic frame:";
	public static final String CURRENT_THREAD = "Current thread (";
	public static final String NATIVE_FRAMES = "Native frames:";
	public static final String JAVA_FRAMES = "Java frames:";
	public static final String JAVA_THREADS = "Java Threads:";
	public static final String OTHER_THREADS = "Other Threads:";

	/**
	 * The log's header says so within its first lines.
	 */
	private static final int HEADER_LINES = 50;

	private static final Pattern SIGNAL = Pattern.compile("^((?:SIG[A-Z]+|EXCEPTION_[A-Z_]+) \\(0x[0-9a-fA-F]+\\))");
	private static final Pattern PID = Pattern.compile("pid=(\\d+)");
	/**
	 * [=>]0x00007f3c14012800 JavaThread "main" daemon [_thread_in_native, id=12346, ...]; the address
	 * and the name are optional (the current thread line has no address, older VM threads no name).
	 */
	private static final Pattern THREAD = Pattern.compile("^(?:=>)?\\s*(?:0x[0-9a-fA-F]+\\s+)?([A-Za-z]+Thread)\\s*(?:\"(.*?)\")?(.*)$");
	private static final Pattern STATE = Pattern.compile("\\[(_thread_\\w+)");
	private static final Pattern THREAD_ID = Pattern.compile("id=(\\d+)");

	/**
	 * True when one of the first lines is the header of a fatal error log: a crash, or the JVM
	 * running out of native memory. The name alone does not make a crash log.
	 */
	public static boolean isHsErrPidFile(List<String> lines, String name) {
		if (lines == null) {
			return false;
		}
		for (int i = 0; i < lines.size() && i < HEADER_LINES; i++) {
			String line = lines.get(i);
			if (line != null && line.startsWith("#") && (line.contains(FATAL_ERROR) || line.contains(OUT_OF_MEMORY))) {
				s_logger.info(name + " is a JVM fatal error log");
				return true;
			}
		}
		return false;
	}

	public static HsErrPid analyze(List<String> lines, String name) {
		HsErrPid hsErrPid = new HsErrPid();
		boolean header = true;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (header && line.startsWith("#")) {
				String text = line.substring(1).trim();
				if (!text.isEmpty()) {
					hsErrPid.getErrorSummary().add(text);
				}
				if (hsErrPid.getError() == null && text.contains("pid=")) {
					// "SIGSEGV (0xb) at pc=0x00007f3c1a2b3c4d, pid=12345, tid=12346"
					hsErrPid.setError(text.substring(0, text.indexOf("pid=")).replaceAll(",\\s*$", ""));
					Matcher signal = SIGNAL.matcher(text);
					hsErrPid.setSignal(signal.find() ? signal.group(1) : null);
					Matcher pid = PID.matcher(text);
					hsErrPid.setPid(pid.find() ? pid.group(1) : null);
				} else if (line.startsWith(JRE_VERSION)) {
					hsErrPid.setJreVersion(line.substring(JRE_VERSION.length()).trim());
				} else if (line.startsWith(JAVA_VM)) {
					hsErrPid.setJavaVM(line.substring(JAVA_VM.length()).trim());
				} else if (line.startsWith(PROBLEMATIC_FRAME) && i + 1 < lines.size()) {
					hsErrPid.setProblematicFrame(lines.get(i + 1).substring(1).trim());
				}
				continue;
			}
			// blank lines before the header do not end it
			header = header && line.trim().isEmpty();
			if (line.startsWith(CURRENT_THREAD) && line.contains("):")) {
				hsErrPid.setCurrentThread(parseThread(line.substring(line.indexOf("):") + 2).trim()));
			} else if (line.startsWith(NATIVE_FRAMES)) {
				i = section(lines, i, hsErrPid.getNativeFrames());
			} else if (line.startsWith(JAVA_FRAMES)) {
				i = section(lines, i, hsErrPid.getJavaFrames());
			} else if (line.startsWith(JAVA_THREADS) || line.startsWith(OTHER_THREADS)) {
				HsErrPidThread thread;
				while (i + 1 < lines.size() && (thread = parseThread(lines.get(i + 1))) != null) {
					hsErrPid.getThreads().add(thread);
					i++;
				}
			}
		}
		return hsErrPid;
	}

	/**
	 * Adds the lines after the section's title up to the next blank line; returns the index of
	 * the last line read.
	 */
	private static int section(List<String> lines, int title, List<String> section) {
		int i = title + 1;
		for (; i < lines.size() && !lines.get(i).trim().isEmpty(); i++) {
			section.add(lines.get(i));
		}
		return i - 1;
	}

	/**
	 * Null when the line does not describe a thread.
	 */
	static HsErrPidThread parseThread(String line) {
		Matcher matcher = THREAD.matcher(line);
		if (!matcher.matches()) {
			return null;
		}
		HsErrPidThread thread = new HsErrPidThread();
		thread.setThreadType(matcher.group(1));
		thread.setName(matcher.group(2));
		Matcher state = STATE.matcher(matcher.group(3));
		thread.setState(state.find() ? state.group(1) : null);
		Matcher id = THREAD_ID.matcher(matcher.group(3));
		thread.setNativeThreadId(id.find() ? id.group(1) : null);
		return thread;
	}
}
