package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.StringUtil;

import java.util.List;

/**
 * Threads grouped by name with the trailing number stripped ("pool-1-thread-3" joins
 * "pool-1-thread"); each group carries its own threads grouped by state.
 */
public class ThreadGroupAnalyzer extends BaseFastThreadAnalyzer {
	@Override
	public List<SameTypeThreads> doAnalyze(ThreadDump threadDump) {
		List<SameTypeThreads> groups = group(threadDump.getThreads(), t -> groupName(t.getName()));
		ThreadStatesAnalyzer statesAnalyzer = new ThreadStatesAnalyzer();
		for (SameTypeThreads group : groups) {
			ThreadDump groupDump = new ThreadDump();
			groupDump.setThreads(group.getThreads());
			group.setThreadStates(statesAnalyzer.doAnalyze(groupDump));
		}
		return groups;
	}

	public static String groupName(String name) {
		if (!StringUtil.isValid(name)) {
			return null;
		}
		String groupName = name.trim().replaceAll("[\\s\\-_#:.]*\\d+\\)?$", "");
		return groupName.isEmpty() ? name.trim() : groupName;
	}
}
