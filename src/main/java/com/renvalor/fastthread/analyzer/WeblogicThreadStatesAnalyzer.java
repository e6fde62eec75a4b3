/*
 * Reads a state marker out of each thread's name and groups the threads that carry one.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.WeblogicThreadState;

import java.util.List;

/**
 * WebLogic execute threads grouped by the state marker their name starts with ("[STUCK] ...").
 */
public class WeblogicThreadStatesAnalyzer extends BaseFastThreadAnalyzer {
	@Override
	public List<SameTypeThreads> doAnalyze(ThreadDump threadDump) {
		return group(threadDump.getThreads(), t -> weblogicState(t.getName()));
	}

	private static String weblogicState(String name) {
		if (name == null || !name.startsWith("[") || name.indexOf(']') == -1) {
			return null;
		}
		// For "[ STUCK ] ExecuteThread" the text between the leading '[' and the first ']' trims
		// to STUCK; it is kept only if it equals a WeblogicThreadState constant name exactly, case
		// included, and otherwise the thread gets a null key.
		String marker = name.substring(1, name.indexOf(']')).trim();
		for (WeblogicThreadState state : WeblogicThreadState.values()) {
			if (state.name().equals(marker)) {
				return marker;
			}
		}
		return null;
	}
}
