/*
 * Copies CPU, memory and CPU statistics from each top -H row onto the dump thread whose decimal
 * native id equals the row's process id. It changes the dump's threads in place and always returns
 * null. The dump is flagged as having top stats only when at least one row matched.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Puts the CPU and memory of each `top -H` row on the thread whose native id (in decimal) is the
 * row's id, and marks the dump as carrying top statistics.
 */
public class CPUMemoryDecorator extends BaseFastThreadAnalyzer {
	private static final Logger s_logger = LogManager.getLogger(CPUMemoryDecorator.class);
	private TopAnalysisResult topHAnalysisResult;

	public CPUMemoryDecorator(TopAnalysisResult topHAnalysisResult) {
		this.topHAnalysisResult = topHAnalysisResult;
	}

	@Override
	public Object doAnalyze(ThreadDump threadDump) {
		// With no top result there is nothing to copy, and the dump's flag stays unset.
		if (topHAnalysisResult == null || topHAnalysisResult.getTable() == null) {
			return null;
		}
		boolean matched = false;
		for (TaskTableRow row : topHAnalysisResult.getTable()) {
			// A failure on one row is logged, and the loop moves on to the next row.
			try {
				FThread thread = selectByNativeIdDecimal(threadDump, row.getProcessId());
				if (thread != null) {
					thread.setAvgCPU(row.getCpu());
					thread.setAvgMemory(row.getMemory());
					thread.setCpuStats(row.getCpuStats());
					matched = true;
				}
			} catch (Exception e) {
				s_logger.error("Failed to decorate thread " + row.getProcessId() + ": " + ExceptionUtil.getDetails(e));
			}
		}
		if (matched) {
			threadDump.setTopStatsPresent(true);
		}
		return null;
	}

	private static FThread selectByNativeIdDecimal(ThreadDump threadDump, long nativeId) {
		for (FThread thread : threadDump.getThreads()) {
			// Each row does a linear scan that compares ids as decimal strings, so row id 12345
			// matches a thread whose decimal native id is "12345". The first match wins.
			if (String.valueOf(nativeId).equals(thread.getNativeIdDecimal())) {
				return thread;
			}
		}
		return null;
	}
}
