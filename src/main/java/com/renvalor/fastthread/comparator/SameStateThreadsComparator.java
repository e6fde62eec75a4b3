package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public abstract class SameStateThreadsComparator extends BaseFastThreadComparator {
	private Map<String, List<FThread>> sameMethodThreads;

	public abstract List<FThread> getThreadsByState(AnalysisResult ar);

	/**
	 * Collect the threads, keyed by their unique id, that are present in every analysis result
	 * 
	 * @param multiDumpAnalysisResult
	 * @return
	 */
	protected Map<String, List<FThread>> buildLoopingThreadsMap(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		// Building a map by the thread unique ids
		// TODO can compare only N% of top stack frames
		Map<String, List<FThread>> loopingThreadsMap = new HashMap<String, List<FThread>>();
		// Prefers the time-filtered subset chosen by the orchestrator, falling back to all
		// results.
		List<AnalysisResult> analysisResults = multiDumpAnalysisResult.getFilteredAnalysisResults();
		if (analysisResults == null) // Continue processing with original analysis results
			analysisResults = multiDumpAnalysisResult.getAnalysisResults();
		for (AnalysisResult ar : analysisResults) {
			List<FThread> runnableThreads = getThreadsByState(ar);
			if (runnableThreads == null || runnableThreads.size() == 0)
				continue;
			// Counts a thread at most once per dump, so the list size equals the number of dumps
			// containing that unique id.
			Set<String> duplicateThreadsDetection = new TreeSet<String>();
			for (FThread fThread : runnableThreads) {
				String key = fThread.uniqueId();
				List<FThread> loopingThreads = loopingThreadsMap.get(key);
				if (loopingThreads == null) {
					loopingThreads = new ArrayList<FThread>();
					loopingThreadsMap.put(key, loopingThreads);
				}
				if (!duplicateThreadsDetection.contains(key)) {
					loopingThreads.add(fThread);
					duplicateThreadsDetection.add(key);
				}
			}
		}
		// Note, now we need to remove all the keys that have fewer elements than analysisResults.size()
		// Otherwise we'll pick up tons of waiting threads
		Iterator<String> fThreadsIterator = loopingThreadsMap.keySet().iterator();
		while (fThreadsIterator.hasNext()) {
			String fThreadString = fThreadsIterator.next();
			// Keeps only threads present in every dump. For example, with 3 dumps a thread seen in
			// 2 of them is dropped.
			if (loopingThreadsMap.get(fThreadString).size() != analysisResults.size()) {
				fThreadsIterator.remove();
			}
		}
		return loopingThreadsMap;
	}

	@Override
	public Map<String, List<FThread>> doAnalyze(MultiDumpAnalysisResult multiDumpAnalysisResult) {

		// For all the methods merge the list of similar threads
		Map<String, List<FThread>> loopingThreadsMap = buildLoopingThreadsMap(multiDumpAnalysisResult);
		Iterator<String> fThreadsIterator = loopingThreadsMap.keySet().iterator();
		while (fThreadsIterator.hasNext()) {
			String thread1String = fThreadsIterator.next();
			List<FThread> loopingThreads = loopingThreadsMap.get(thread1String);
			// Safe because every remaining list has one entry per dump, and there is at least one.
			FThread thread1 = loopingThreads.get(0);
			StackTrace s1 = thread1.getStackTrace();
			int sameStackTraceCount = 0;
			for (FThread thread2 : loopingThreads) {
				StackTrace s2 = thread2.getStackTrace();
				if (s1 == null) // safety procedure
					break;
				if (s1.isAlmostEquals(s2)) {
					// The extra check runs on thread2, so subclasses see each occurrence of the
					// thread in turn.
					if (anyOtherChecks(thread2)) {
						sameStackTraceCount++;
					}
				}
			}
			// If all the occurrences of the thread have almost the same stack trace
			if (sameStackTraceCount == loopingThreads.size()) {
				addToSameStateThreadsByMethods(ThreadUtil.getCurrentMethodName(thread1), thread1);
			}
		}
		// Returns null when nothing matched. Results accumulate in an instance field, so reusing
		// one comparator instance adds to earlier results.
		return sameMethodThreads;
	}

	/**
	 * Override in concrete classes for any additional matching checks
	 * 
	 * @param thread1
	 * @return
	 */
	public boolean anyOtherChecks(FThread thread1) {
		return Boolean.TRUE;
	}

	/**
	 * @param method
	 * @param thread
	 */
	private void addToSameStateThreadsByMethods(String method, FThread thread) {
		if (sameMethodThreads == null) {
			sameMethodThreads = new HashMap<String, List<FThread>>();
		}
		List<FThread> threads = sameMethodThreads.get(method);
		if (threads == null) {
			threads = new ArrayList<FThread>();
		}
		threads.add(thread);
		sameMethodThreads.put(method, threads);
	}

	public Map<String, List<FThread>> getSameMethodThreads() {
		return sameMethodThreads;
	}
}
