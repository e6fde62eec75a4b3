/*
 * Wraps each multi-dump comparison: subclasses implement doAnalyze, and callers go through
 * analyze.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs doAnalyze over several dumps' results; a failure is logged and gives null.
 */
public abstract class BaseFastThreadComparator {
	private static final Logger s_logger = LogManager.getLogger(BaseFastThreadComparator.class);

	public Object analyze(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		// A null result or null list returns before doAnalyze runs, so subclasses can rely on
		// getAnalysisResults() being non-null.
		if (multiDumpAnalysisResult == null || multiDumpAnalysisResult.getAnalysisResults() == null) {
			return null;
		}
		try {
			return doAnalyze(multiDumpAnalysisResult);
		} catch (Exception e) {
			// Logged under the failing subclass's simple name; because null also comes back when
			// doAnalyze itself returns null, callers cannot tell the two apart.
			s_logger.error("Failed to compare with " + getClass().getSimpleName() + ": " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public abstract Object doAnalyze(MultiDumpAnalysisResult multiDumpAnalysisResult);
}
