/*
 * Walks every dump's threads in order and fills one cell per thread per dump into the TableView's
 * data map.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.TVAttributes;
import com.renvalor.fastthread.entity.TableView;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.List;

/**
 * One row per thread (by unique id) with its name and state in each dump.
 */
public class TableViewBuilder extends BaseFastThreadComparator {
	@Override
	public TableView doAnalyze(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		TableView tableView = new TableView();
		List<AnalysisResult> results = multiDumpAnalysisResult.getAnalysisResults();
		for (int dump = 0; dump < results.size(); dump++) {
			// A dump with no thread list is skipped, so its column stays null in every row.
			if (results.get(dump).getThreadDump() == null || results.get(dump).getThreadDump().getThreads() == null) {
				continue;
			}
			for (FThread thread : results.get(dump).getThreadDump().getThreads()) {
				// Rows get one slot per dump on a thread's first sighting; with 3 dumps, a thread
				// seen only in dumps 0 and 2 ends as [cell, null, cell].
				TVAttributes[] row = tableView.getData().computeIfAbsent(thread.uniqueId(), k -> new TVAttributes[results.size()]);
				row[dump] = new TVAttributes(thread.getName(), thread.getState() != null ? thread.getState() : ThreadState.UNABLE_DETERMINE);
			}
		}
		return tableView;
	}
}
