/*
 * Collects the GC events whose pause reaches a limit. The limit comes from the configured
 * GCThreshold when it is positive; otherwise Threshold.GC_MAX_PAUSE_TIME is looked up by the
 * request's app name. The values passed to setGCStats and setThreshold are read inside doAnalyze,
 * so they take effect only if set before it runs.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.entity.GCThreshold;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.ycrash.util.YCUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class LongPauseAnalyzer extends BaseDiamondGCAnalyzer {
	public static long PAUSE_TIME_LIMIT_DANGER_SEC = 60;

	private GCStats gcStats;
	private GCThreshold threshold;
	private HttpServletRequest request;

	public LongPauseAnalyzer() {

	}

	public LongPauseAnalyzer(HttpServletRequest request) {
		this.request = request;
	}

	@Override
	public List<GCEvent> doAnalyze(GCLog gcLog) {
		if (gcLog == null) {
			return null;
		}
		List<GCEvent> gcEvents = gcLog.getGcEvents();
		if (gcEvents == null) {
			return null;
		}

		// STW time is used only when pause statistics exist with a positive count; otherwise each
		// event's real time is compared. An event with a null STW time counts as 0.
		boolean useSTWTime = Boolean.FALSE;
		if (gcStats != null && gcStats.getPauseGCTimeStats() != null && gcStats.getPauseGCTimeStats().getCount() > 0) {
			useSTWTime = Boolean.TRUE;
		}

		List<GCEvent> longPauses = new ArrayList<GCEvent>();
		float pauseTimeLimit = getPauseTimeLimit(gcLog, threshold, YCUtil.appName(request));
		for (GCEvent gcEvent : gcEvents) {

			GCTime gcTime = gcEvent.getGcTime();
			if (gcTime == null) {
				continue;
			}
			float actualTime = 0;
			if (useSTWTime) {
				actualTime = gcTime.getSTWTime() != null ? gcTime.getSTWTime() : 0;
			} else {
				actualTime = gcTime.getRealTime();
			}

			// The comparison is inclusive: with a limit of 5, an event taking exactly 5.0 is
			// reported.
			if (actualTime >= pauseTimeLimit) {
				longPauses.add(gcEvent);
			}
		}
		return longPauses;
	}

	public static float getPauseTimeLimit(GCLog gcLog, GCThreshold gcThreshold, String appName) {
		if (gcThreshold != null && gcThreshold.getPauseTimeLimit() > 0) {
			return gcThreshold.getPauseTimeLimit();
		}

		// Both remaining branches return the same threshold value.
		if (gcLog != null && gcLog.isSingleGeneration()) {
			return Threshold.GC_MAX_PAUSE_TIME.value(appName);
		}

		return Threshold.GC_MAX_PAUSE_TIME.value(appName);
	}

	public void setGCStats(GCStats gcStats) {
		this.gcStats = gcStats;

	}

	public void setThreshold(GCThreshold threshold) {
		this.threshold = threshold;
	}
}
