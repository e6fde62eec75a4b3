/*
 * Builds a TopAnalysisResult from a series of top -H snapshots. TopAnalyzer's builders fill the
 * header figures on the same result object, and the per-thread table is built here by merging
 * every snapshot's tasks by id. An exception in any step skips the later steps, but the partly
 * filled result is still returned.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Analyses "top -H" output (one row per thread) that comes with thread dumps: the header figures as
 * TopAnalyzer builds them, and one table row per thread id with its CPU/memory samples and averages.
 * No problems are reported. Null or empty input gives null.
 */
public class TopHAnalyzer {
	private static final Logger s_logger = LogManager.getLogger(TopHAnalyzer.class);

	public static TopAnalysisResult analyze(List<TopData> topDatas) {
		if (topDatas == null || topDatas.isEmpty()) {
			return null;
		}
		TopAnalysisResult result = new TopAnalysisResult();
		// One try covers every step, so a failure in an earlier builder also leaves the table
		// unset.
		try {
			TopAnalyzer.buildTime(result, topDatas);
			TopAnalyzer.buildUpTime(result, topDatas);
			TopAnalyzer.buildTaskStats(result, topDatas);
			TopAnalyzer.buildUserStats(result, topDatas);
			TopAnalyzer.buildLoadAverages(result, topDatas);
			TopAnalyzer.buildOverallCPUStats(result, topDatas);
			TopAnalyzer.buildOverallMemStats(result, topDatas);
			TopAnalyzer.buildOverallSwapStats(result, topDatas);
			result.setTable(buildThreadTable(topDatas));
		} catch (Exception e) {
			s_logger.error("Failed to analyze top -H data: " + ExceptionUtil.getDetails(e));
		}
		return result;
	}

	private static List<TaskTableRow> buildThreadTable(List<TopData> topDatas) {
		// LinkedHashMap keeps the rows in the order in which each id first appears across the
		// snapshots.
		Map<Long, TaskTableRow> rows = new LinkedHashMap<Long, TaskTableRow>();
		for (TopData topData : topDatas) {
			if (topData.getTopTasks() == null) {
				continue;
			}
			for (TopTask task : topData.getTopTasks()) {
				if (task == null) {
					continue;
				}
				// In top -H output the pid column holds the thread id, so one row collects every
				// sample of one thread.
				TaskTableRow row = rows.computeIfAbsent(task.getPid(), id -> new TaskTableRow());
				// These fields are overwritten on every sample, so the last snapshot that lists
				// the id decides them.
				row.setProcessId(task.getPid());
				row.setProcessStatus(task.getTaskType());
				row.setUser(task.getUser());
				row.setRoot(TopAnalyzer.ROOT.equals(task.getUser()));
				row.setCommand(task.getCommand());
				row.setDuration(task.getTime());
				// CPU and memory samples accumulate one per snapshot, each stamped with that
				// snapshot's timestamp text.
				row.addCPUStat(new DataPoint<>(topData.getTimestampString(), task.getCpu()));
				row.addMemoryStat(new DataPoint<>(topData.getTimestampString(), task.getMem()));
			}
		}
		for (TaskTableRow row : rows.values()) {
			row.setCpu(average(row.getCpuStats()));
			row.setMemory(average(row.getMemoryStats()));
			// The duration is the time text of the last sample, converted to milliseconds by
			// DataFormatter.
			double timeInMs = DataFormatter.topFormatTimeInMs(row.getDuration());
			row.setDurationInms(timeInMs);
		}
		return new ArrayList<TaskTableRow>(rows.values());
	}

	/**
	 * The loop above gave every row a sample in each snapshot that lists it, so the list is not
	 * empty. Samples 10, 20 and 45 give 75 / 3 = 25 before TopAnalyzer.round.
	 */
	private static float average(List<DataPoint<Float>> dataPoints) {
		float sum = 0f;
		for (DataPoint<Float> dataPoint : dataPoints) {
			sum += dataPoint.getData();
		}
		return TopAnalyzer.round(sum / dataPoints.size());
	}
}
