package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses the standard HotSpot (jstack, kill -3) thread header:
 * "name" #12 daemon prio=5 os_prio=0 cpu=1.2ms elapsed=3.4s tid=0x00007f nid=0x2a03 waiting on condition [0x00007f..]
 * and the JVM's own threads that have no Java stack:
 * "VM Thread" os_prio=0 tid=0x00007f nid=0x2a01 runnable
 */
public class ThreadLineParser8 extends BaseFastThreadParser {
	private static final Logger s_logger = LogManager.getLogger(ThreadLineParser8.class);
	public static final String QUOTE = "\"";
	public static final String TID = "tid";
	public static final String NID = "nid";
	public static final String PRIO = "prio";
	public static final String HASH = "#";

	@Override
	public boolean isFirstLine(String currentLine) {
		if (!StringUtil.isValid(currentLine)) {
			return false;
		}
		String line = currentLine.trim();
		return line.startsWith(QUOTE) && line.lastIndexOf(QUOTE) > 0
				&& (line.contains(" tid=") || line.contains(" nid=") || line.contains(" prio="));
	}

	@Override
	protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
		FThread thread = new FThread();
		try {
			String line = currentLine.trim();
			thread.setName(ParserUtil.parseThreadName(line));
			String rest = line.substring(line.lastIndexOf(QUOTE) + 1);
			thread.setThreadId(ParserUtil.readValue(rest, TID));
			thread.setNativeId(ParserUtil.readValue(rest, NID));
			thread.setPriority(ParserUtil.readValue(rest, PRIO));
			thread.setDaemon(rest.contains(ParserUtil.DAEMON));
			// The state text follows the last key=value token; the address space, if any, is the
			// bracketed text at the end.
			int addressStart = rest.lastIndexOf('[');
			if (addressStart != -1 && rest.endsWith("]")) {
				thread.setAddressSpace(rest.substring(addressStart + 1, rest.length() - 1));
				rest = rest.substring(0, addressStart);
			}
			String[] tokens = rest.trim().split(" ");
			StringBuilder stateText = new StringBuilder();
			for (String token : tokens) {
				if (token.contains("=") || token.startsWith(HASH) || token.equals("daemon")) {
					stateText.setLength(0);
				} else {
					stateText.append(token).append(' ');
				}
			}
			// The "java.lang.Thread.State:" line that follows, when present, overrides this.
			thread.setState(ThreadState.fromString(stateText.toString()));
		} catch (Exception e) {
			s_logger.error("Failed to parserFirstLine: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
		}
		return thread;
	}
}
