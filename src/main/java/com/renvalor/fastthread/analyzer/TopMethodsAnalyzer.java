package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.List;

/**
 * Threads grouped by the method they are executing, most shared method first.
 */
public class TopMethodsAnalyzer extends BaseFastThreadAnalyzer {
	@Override
	public List<SameTypeThreads> doAnalyze(ThreadDump threadDump) {
		return group(threadDump.getThreads(), t -> ThreadUtil.getCurrentMethodName(t));
	}
}
