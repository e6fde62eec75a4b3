package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs doAnalyze on a dump that has threads; a failure is logged and gives null.
 */
public abstract class BaseFastThreadAnalyzer implements FastThreadAnalyzer {
	private static final Logger s_logger = LogManager.getLogger(BaseFastThreadAnalyzer.class);

	@Override
	public Object analyze(ThreadDump threadDump) {
		if (threadDump == null || threadDump.getThreads() == null) {
			return null;
		}
		try {
			return doAnalyze(threadDump);
		} catch (Exception e) {
			s_logger.error("Failed to analyze with " + getClass().getSimpleName() + ": " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public abstract Object doAnalyze(ThreadDump threadDump);

	/**
	 * Groups threads by the key the function gives (null keys are left out), numbers the groups
	 * from 1 and sorts them largest first.
	 */
	protected static List<SameTypeThreads> group(List<FThread> threads, Function<FThread, String> keyOf) {
		Map<String, SameTypeThreads> groups = new LinkedHashMap<String, SameTypeThreads>();
		for (FThread thread : threads) {
			String key = keyOf.apply(thread);
			if (key == null) {
				continue;
			}
			SameTypeThreads group = groups.get(key);
			if (group == null) {
				groups.put(key, new SameTypeThreads(key, thread, groups.size() + 1));
			} else {
				group.addThread(thread);
			}
		}
		List<SameTypeThreads> result = new ArrayList<SameTypeThreads>(groups.values());
		Collections.sort(result);
		return result;
	}
}
