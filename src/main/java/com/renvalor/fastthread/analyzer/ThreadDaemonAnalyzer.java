package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.List;

/**
 * Threads grouped by daemon flag ("true"/"false"); threads whose dump does not say are left out.
 */
public class ThreadDaemonAnalyzer extends BaseFastThreadAnalyzer {
	@Override
	public List<SameTypeThreads> doAnalyze(ThreadDump threadDump) {
		return group(threadDump.getThreads(), t -> t.getDaemon() != null ? t.getDaemon().toString() : null);
	}
}
