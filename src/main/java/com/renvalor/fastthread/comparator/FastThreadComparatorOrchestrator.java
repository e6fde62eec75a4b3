package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.TableView;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FastThreadComparatorOrchestrator {
	protected static final Logger s_logger = LogManager.getLogger(FastThreadComparatorOrchestrator.class);
	public final static int SAME_GROUP_THRESHOLD_MS = 1000 * 60; // 1 min
	public final static int NULL_GROUP_COUNTER = -1;

	/**
	 * Returns null for a null or empty list; otherwise the result carries both the full list and a
	 * time-filtered subset that the comparators below may read.
	 */
	public MultiDumpAnalysisResult compare(List<AnalysisResult> analysisResults) {
		if (analysisResults == null || analysisResults.size() == 0) // Algorithm shouldn't get here
			return null;

		MultiDumpAnalysisResult result = new MultiDumpAnalysisResult();
		result.setAnalysisResults(analysisResults);

		// filterResults never throws: on any failure it falls back to the unfiltered list, so the
		// filtered list is never null here.
		result.setFilteredAnalysisResults(filterResults(analysisResults));

		// 1. set applied patterns
		result.setAllAppliedPatterns(Pattern.getAllPatterns(Pattern.Type.MULTIPLE_DUMP));
		// 2. apply threadMillPattern
		applyThreadMillPattern(result);
		// 3. apply atherosclerosisPattern
		applyAtherosclerosisPattern(result);
		applyContinuedWaitingPattern(result);
		applyContinuedTimedWaitingPattern(result);
		// 4. apply socket read pattern
		applySocketReadPattern(result);
		// 5. apply callTree
		applyCallTreePattern(result);
		// 6. apply tableView
		applyTableView(result);

		return result;
	}

	/**
	 * Begin to filter results
	 * 
	 * @param originalResults
	 * @return
	 */
	public static List<AnalysisResult> filterResults(List<AnalysisResult> originalResults) {
		try {
			// Copies only the list; the AnalysisResult objects are shared with the caller, so
			// changes to them are visible in both lists.
			List<AnalysisResult> clonedResults = clone(originalResults);

			// A dump whose ThreadDump is null throws here and sends the whole filter to the catch
			// below.
			Map<Integer, List<AnalysisResult>> groups = groupByTimeStamp(clonedResults);
			return selectGroup(groups, clonedResults);
		} catch (Exception e) {
			s_logger.error("Failed to filter analysis results: " + ExceptionUtil.getDetails(e));
			return originalResults;
		}
	}

	/**
	 * TODO Clone the list to leave the original results intact
	 * 
	 * @param originalResults
	 * @return
	 */
	private static List<AnalysisResult> clone(List<AnalysisResult> originalResults) {
		List<AnalysisResult> clonedResults = new ArrayList<AnalysisResult>(originalResults.size());
		for (AnalysisResult originalResult : originalResults)
			clonedResults.add(originalResult);
		return clonedResults;
	}

	/**
	 * Group the list by the timestamps into groups
	 * 
	 * Groups are numbered starting from 1
	 * 
	 * @param analysisResults
	 * @return
	 */
	private static Map<Integer, List<AnalysisResult>> groupByTimeStamp(List<AnalysisResult> analysisResults) {
		Map<Integer, List<AnalysisResult>> groups = new HashMap<>();
		// -1 marks "no dated dump seen yet"; a real timestamp of -1 ms would be taken as that
		// marker too.
		long lastTimeStamp = -1;
		int groupCounter = 0;

		for (AnalysisResult analysisResult : analysisResults) {
			if (analysisResult.getThreadDump().getTimestamp() == null) {
				// All undated dumps share group -1, whatever their position in the list.
				addToGroup(groups, NULL_GROUP_COUNTER, analysisResult);
				continue;
			}
			long currentTimeStamp = analysisResult.getThreadDump().getTimestamp().getTimeInMillis();

			if (lastTimeStamp == -1) { // For the first result
				lastTimeStamp = currentTimeStamp;
				addToGroup(groups, ++groupCounter, analysisResult);
				continue;
			}

			// Every dump is measured against the previous dated dump, so dumps taken close to one
			// another stay in the same group.
			if (Math.abs(currentTimeStamp - lastTimeStamp) < SAME_GROUP_THRESHOLD_MS) {
				addToGroup(groups, groupCounter, analysisResult);
				// Note: lastTimeStamp is reset here, so the next dump is compared against this one.
				lastTimeStamp = currentTimeStamp;
			} else { // new group
				// The new group starts from this dump's timestamp.
				addToGroup(groups, ++groupCounter, analysisResult);
				lastTimeStamp = currentTimeStamp;
			}
		}
		return groups;
	}

	/**
	 * Add this analysisResult to the list of results belonging to the group
	 * 
	 * @param groups
	 * @param groupId
	 * @param result
	 */
	private static void addToGroup(Map<Integer, List<AnalysisResult>> groups, int groupId, AnalysisResult result) {
		// Creates the group list on first use, so every list in the map holds at least one result.
		List<AnalysisResult> currentResults = groups.get(groupId);
		if (currentResults == null) {
			currentResults = new ArrayList<AnalysisResult>();
			groups.put(groupId, currentResults);
		}
		currentResults.add(result);
	}

	/**
	 * Sort the list by the dump timestamps. This method shouldn't throw any exceptions. If there is any exception just
	 * do not sort
	 * 
	 * @param analysisResults
	 */
	public static void sortByTimestamp(List<AnalysisResult> analysisResults) {
		try {
			Collections.sort(analysisResults, new Comparator<AnalysisResult>() {
				@Override
				public int compare(AnalysisResult o1, AnalysisResult o2) {
					// Returning -1 whenever either timestamp is null breaks the Comparator
					// contract, since compare(a, b) and compare(b, a) both give -1. The sort may
					// then throw, which the catch turns into an unsorted list.
					if (o1.getThreadDump().getTimestamp() == null || o2.getThreadDump().getTimestamp() == null) {
						return -1;
					}
					return o1.getThreadDump().getTimestamp().compareTo(o2.getThreadDump().getTimestamp());
				}
			});
		} catch (Exception e) {
			s_logger.error("Failed to sort results by timestamps: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Sort the list by the dump timestamps. This method shouldn't throw any exceptions. If there is any exception just
	 * do not sort
	 * 
	 * @param threadDumps
	 */
	public static void sortDumspsByTimestamp(List<ThreadDump> threadDumps) {
		try {
			Collections.sort(threadDumps, new Comparator<ThreadDump>() {
				@Override
				public int compare(ThreadDump o1, ThreadDump o2) {
					if (o1.getTimestamp() == null || o2.getTimestamp() == null) {
						return -1;
					}
					return o1.getTimestamp().compareTo(o2.getTimestamp());
				}
			});
		} catch (Exception e) {
			s_logger.error("Failed to sort results by timestamps: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Select the group with the largest number of instances. If every result is in its own group the original
	 * results are returned.
	 * 
	 * @param groups
	 * @param originalResults
	 * @return
	 */
	public static List<AnalysisResult> selectGroup(Map<Integer, List<AnalysisResult>> groups,
			List<AnalysisResult> originalResults) {
		// Equal sizes mean every result is alone in its group, so no group is larger than another.
		if (originalResults.size() == groups.size()) // Nothing to chose from
			return originalResults;

		Iterator<Integer> groupIdIterator = groups.keySet().iterator();
		int largestGroupId = -1;
		int largestGroupSize = -1;
		// On a size tie the first group the HashMap iterator returns wins. That order is not
		// guaranteed to be ascending by id, and the null-timestamp group (-1) can be chosen too.
		while (groupIdIterator.hasNext()) {
			Integer groupId = groupIdIterator.next();
			int currentGroupSize = groups.get(groupId).size();
			if (currentGroupSize > largestGroupSize) {
				largestGroupSize = currentGroupSize;
				largestGroupId = groupId;
			}
		}
		return groups.get(largestGroupId);
	}

	/**
	 * Apply threadMillPattern
	 * 
	 * @param result
	 */
	private void applyThreadMillPattern(MultiDumpAnalysisResult result) {
		LoopingThreadsComparator loopingThreadsAnalyzer = new LoopingThreadsComparator();
		// Unchecked cast: the comparator's analyze returns Object.
		Map<String, List<FThread>> loopingThreads = (Map<String, List<FThread>>) loopingThreadsAnalyzer.analyze(result);
		result.setLoopingThreads(loopingThreads);
	}

	/**
	 * Apply the socket read pattern.
	 * 
	 * Moving the SocketRead threads from the loopingThreads into the blockedThreads.
	 * 
	 * @param result
	 */
	private void applySocketReadPattern(MultiDumpAnalysisResult result) {
		// Mutates the looping and blocked threads maps in place; its return value is unused.
		SocketReadThreadsComparator SocketComparator = new SocketReadThreadsComparator();
		SocketComparator.analyze(result);
	}

	/**
	 * Apply atherosclerosisPattern
	 * 
	 * @param result
	 */
	private void applyAtherosclerosisPattern(MultiDumpAnalysisResult result) {
		BlockedThreadsComparator blockedThreadsAnalyzer = new BlockedThreadsComparator();
		Map<String, List<FThread>> blockedThreads = (Map<String, List<FThread>>) blockedThreadsAnalyzer
				.analyze(result);
		result.setBlockedThreads(blockedThreads);
	}

	/**
	 * Apply continuedWaitingPattern
	 * 
	 * @param result
	 */
	private void applyContinuedWaitingPattern(MultiDumpAnalysisResult result) {
		WaitingThreadsComparator waitingThreadsAnalyzer = new WaitingThreadsComparator();
		Map<String, List<FThread>> waitingThreads = (Map<String, List<FThread>>) waitingThreadsAnalyzer.analyze(result);
		result.setWaitingThreads(waitingThreads);
	}

	/**
	 * Apply continuedTimedWaitingPattern
	 * 
	 * @param result
	 */
	private void applyContinuedTimedWaitingPattern(MultiDumpAnalysisResult result) {
		TimedWaitingThreadsComparator timedWaitingAnalyzer = new TimedWaitingThreadsComparator();
		Map<String, List<FThread>> timedWaitingThreads = (Map<String, List<FThread>>) timedWaitingAnalyzer
				.analyze(result);
		result.setTimedWaitingThreads(timedWaitingThreads);
	}

	/**
	 * Apply callTree
	 * 
	 * @param result
	 */
	private void applyCallTreePattern(MultiDumpAnalysisResult result) {
		// One builder variable is reused for both directions; each tree is built independently
		// from the same analysis results.
		GlobalCallTreeBuilder callTreeBuilder = new GlobalCallTreeBuilderBottomUp();
		Node<CallTreeLine> callTree = callTreeBuilder.buildCallTree(result.getAnalysisResults());
		result.setCallTreeBottomUp(callTree);

		callTreeBuilder = new GlobalCallTreeBuilderTopDown();
		Node<CallTreeLine> topDowncallTree = callTreeBuilder.buildCallTree(result.getAnalysisResults());
		result.setCallTreeTopDown(topDowncallTree);
	}

	/**
	 * Apply table View
	 * 
	 * @param result
	 */
	private void applyTableView(MultiDumpAnalysisResult result) {
		TableViewBuilder tvBuilder = new TableViewBuilder();
		TableView tv = (TableView) tvBuilder.analyze(result);
		result.setTv(tv);
	}
}
