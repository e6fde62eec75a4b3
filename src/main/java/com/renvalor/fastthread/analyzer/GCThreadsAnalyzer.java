/*
 * Picks out the threads whose names GCThreadType recognizes, returns them in dump order and counts
 * how many fall into each type.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.GCThreadType;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The garbage collector's threads, told by name, and how many of each family.
 */
public class GCThreadsAnalyzer extends BaseFastThreadAnalyzer {
	/**
	 * Counts accumulate on the instance, so a second dump analyzed by the same object adds to the
	 * first dump's totals. Key order follows first sighting.
	 */
	private Map<GCThreadType, AtomicInteger> gcThreadTypeCount = new LinkedHashMap<GCThreadType, AtomicInteger>();

	@Override
	public List<FThread> doAnalyze(ThreadDump threadDump) {
		List<FThread> gcThreads = new ArrayList<FThread>();
		for (FThread thread : threadDump.getThreads()) {
			// Names that fromThreadName does not map give null, and those threads are skipped.
			GCThreadType type = GCThreadType.fromThreadName(thread.getName());
			if (type != null) {
				gcThreads.add(thread);
				gcThreadTypeCount.computeIfAbsent(type, k -> new AtomicInteger()).incrementAndGet();
			}
		}
		return gcThreads;
	}

	public Map<GCThreadType, AtomicInteger> getGcThreadTypeCount() {
		return gcThreadTypeCount;
	}
}
