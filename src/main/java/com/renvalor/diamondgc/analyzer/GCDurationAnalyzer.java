package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCDurationGroup;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Groups the GC durations (seconds) into ranges [n x interval, (n+1) x interval) and counts the GCs of each range;
 * only ranges with GCs are kept. Pause (STW) times are used when the log has them, else the real times.
 */
public class GCDurationAnalyzer {
	private static final Logger s_logger = LogManager.getLogger(GCDurationAnalyzer.class);

	public static final int AUTO_GROUP_COUNT = 10;
	private static final float[] NICE_STEPS = { 1f, 2f, 5f };

	public static void computeGCDurationSummary(JVMHeapStats heapStats, GCLog gcLog) {
		computeGCDurationSummary(heapStats, gcLog, 0f);
	}

	/** An interval of 0 or less picks one that splits the longest duration into about ten ranges. */
	public static void computeGCDurationSummary(JVMHeapStats heapStats, GCLog gcLog, float intervalSeconds) {
		try {
			if (heapStats == null || gcLog == null || gcLog.getGcEvents() == null) {
				return;
			}
			GCStats gcStats = heapStats.getGCStats();
			boolean usePause = gcStats.getPauseGCTimeStats() != null && gcStats.getPauseGCTimeStats().getCount() > 0;
			List<Float> durations = new ArrayList<>();
			float max = 0;
			for (GCEvent gcEvent : gcLog.getGcEvents()) {
				GCTime gcTime = gcEvent.getGcTime();
				if (gcTime == null) {
					continue;
				}
				float duration = usePause && gcTime.getSTWTime() != null ? gcTime.getSTWTime() : gcTime.getRealTime();
				durations.add(duration);
				max = Math.max(max, duration);
			}
			gcStats.setPauseGCDurationSummary(usePause);
			float interval = intervalSeconds > 0 ? intervalSeconds : autoInterval(max);
			TreeMap<Long, Integer> counts = new TreeMap<>();
			for (Float duration : durations) {
				counts.merge((long) Math.floor(duration / interval), 1, Integer::sum);
			}
			List<GCDurationGroup> groups = new ArrayList<>();
			counts.forEach((index, count) -> groups.add(new GCDurationGroup(index * interval, (index + 1) * interval, count)));
			gcStats.setGcDurationGroups(groups);
		} catch (Exception e) {
			s_logger.error("Failed to compute the GC duration summary: " + ExceptionUtil.getDetails(e));
		}
	}

	/** The smallest 1, 2 or 5 x 10^n seconds (at least 1 ms) that cuts max into no more than ten ranges. */
	static float autoInterval(float max) {
		for (double power = 0.001; ; power *= 10) {
			for (float step : NICE_STEPS) {
				float interval = (float) (step * power);
				if (max / interval < AUTO_GROUP_COUNT) {
					return interval;
				}
			}
		}
	}
}
