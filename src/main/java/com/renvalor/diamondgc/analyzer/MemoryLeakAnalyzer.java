/*
 * Decides whether a GC log points to a memory leak, returning TRUE only when the heap stays nearly
 * full and collections free little of it. doAnalyze first rules out short logs, a last event that
 * freed much, and a last event ending below 80% of the heap. It then picks one test: ten-minute
 * reclamation analysis for single-generation logs, the share of low-yield full GCs in a final
 * consecutive run, or the G1/IBM test. Heap statistics must be set before doAnalyze, because the
 * size checks read the heap-wide size from them.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.ConsecutiveFullGCStats;
import com.renvalor.diamondgc.entity.ConsecutiveGCEvent;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

public class MemoryLeakAnalyzer extends BaseDiamondGCAnalyzer {
	public static final int MAX_REPEATED_FULL_GC_COUNT = 5;
	/**
	 * Minimum event count for the G1/IBM path, and the most valid data points
	 * doReclamationAnalysis examines.
	 */
	public static final int G1_MAX_REPEATED_FULL_GC_COUNT = 100;
	// Last 10 mins
	public static final int MINUTES_10 = 10 * 60 * 1000;
	/**
	 * Its overall size is the denominator for every percentage, except where an event carries its
	 * own allocated size.
	 */
	private JVMHeapStats heapStats;
	/**
	 * Optional; when non-null with its problem at the end, doAnalyze decides from the last
	 * consecutive run and never reaches the G1 path.
	 */
	private ConsecutiveFullGCStats consecutiveFullGCStats;

	// Threshold percentages used when checking reclaimed heap
	public static final int THRESHOLD_PERCENTAGE = 5;
	public static final int G1_THRESHOLD_PERCENTAGE = 3;
	public static final int BEST_RECLAIMED_PERCENTAGE = 80;
	/**
	 * Serves both as the minimum end occupancy of the last event and as the minimum share of
	 * low-yield points in doReclamationAnalysis.
	 */
	public static final int EIGHTY_PERCENTAGE = 80;

	@Override
	public Boolean doAnalyze(GCLog gcLog) {

		if (gcLog == null) {
			return Boolean.FALSE;
		}

		List<GCEvent> gcEvents = gcLog.getGcEvents();
		if (gcEvents == null || gcEvents.isEmpty()) {
			return Boolean.FALSE;
		}
		GCEvent firstEvent = gcEvents.get(0);
		GCEvent lastGCEvent = gcEvents.get(gcEvents.size() - 1);

		// Logs spanning less than ten minutes are never flagged.
		if (GCUtil.timeDiffInMs(firstEvent, lastGCEvent) < MINUTES_10) {
			return Boolean.FALSE;
		}
		// Example: with a 1000 MB heap, a last event going from 900 to 50 MB frees 850 MB, past
		// the 800 MB mark, so no leak.
		if (reclaimedBytesGreaterThanThreshold(lastGCEvent, BEST_RECLAIMED_PERCENTAGE, heapStats)) {
			return Boolean.FALSE;
		}
		// If reclaimed percentage is less than BEST_RECLAIMED_PERCENTAGE (80%) in
		// last event occupany percentage
		// should be atleaset 80 percent

		if (!endHeapSizeGreaterThanThreshold(lastGCEvent, EIGHTY_PERCENTAGE, heapStats)) {
			return Boolean.FALSE;
		}

		// Single-generation logs skip the consecutive-run and G1 checks.
		if (gcLog.isSingleGeneration()) {
			return doReclamationAnalysis(gcEvents, heapStats);
		}

		if (consecutiveFullGCStats != null && consecutiveFullGCStats.isProblemAtEnd()) {
			int consecutiveGCEventsCount = consecutiveFullGCStats.getConsecutiveGCEvents().size();
			ConsecutiveGCEvent lastEvent = consecutiveFullGCStats.getConsecutiveGCEvents()
					.get(consecutiveGCEventsCount - 1);
			int totalCount = lastEvent.getConsecutiveOccuranceCount();
			int thresholdCrossedCount = 0;
			for (GCEvent gcEvent : lastEvent.getConsecutiveFullGCEvents()) {
				try {
					// Counts each full GC freeing at most 5% of its allocated size.
					if (reclaimedBytesLessThanThreshold(gcEvent, THRESHOLD_PERCENTAGE, heapStats)) {
						thresholdCrossedCount++;
					}
				} catch (IllegalStateException e) {
					// There are some events where both start heap size and end heap size are set to
					// 0
					// decrease the totalCount due to this error
					totalCount--;
				}
			}
			// Example: a run counted as 10 with one invalid event leaves 9; 5 crossings give about
			// 56%, above 50, so TRUE.
			float thresholdCrossedRatio = (((float) thresholdCrossedCount / (float) totalCount) * 100);
			if (thresholdCrossedRatio > 50) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		}

		// if g1gc rules apply here
		if (gcLog.isG1GCLog() || gcLog.isIBMGCLog()) {
			// need at least G1_MAX_REPEATED_FULL_GC_COUNT events
			int eventStart = gcEvents.size() - G1_MAX_REPEATED_FULL_GC_COUNT;
			// Fewer than 100 events means FALSE; eventStart is used only for this check.
			if (eventStart < 0) {
				return Boolean.FALSE;
			}
			// A heap that grew by no more than 3% overall is not treated as leaking.
			if (isInitialFinalEventHeapSizeSame(gcLog, heapStats)) {
				return Boolean.FALSE;
			}

			return doReclamationAnalysis(gcEvents, heapStats);
		}

		return Boolean.FALSE;

	}

	/**
	 * Walks the last ten minutes newest first, up to 100 valid points. Any point freeing at least
	 * 5% of the heap returns FALSE at once. Points freeing at most 3% count as low-yield, and
	 * points in between count only as data.
	 */
	private static Boolean doReclamationAnalysis(List<GCEvent> gcEvents, JVMHeapStats heapStats) {

		int consecutiveFullGC = 0;
		int validatDataPointsCount = 0;
		List<GCEvent> lastFewMinutesGCEvents = lastFewMinutesEvents(gcEvents);
		for (int counter = lastFewMinutesGCEvents.size() - 1; counter >= 0
				&& validatDataPointsCount != G1_MAX_REPEATED_FULL_GC_COUNT; counter--) {
			try {
				GCEvent gcEvent = lastFewMinutesGCEvents.get(counter);
				if (reclaimedBytesLessThanThreshold(gcEvent, G1_THRESHOLD_PERCENTAGE, heapStats)) {
					consecutiveFullGC++;
				} else if (reclaimedBytesGreaterThanThreshold(gcEvent, THRESHOLD_PERCENTAGE, heapStats)) {
					return Boolean.FALSE;
				}

				// Invalid events throw before this line, so they are not counted at all.
				validatDataPointsCount++;
			} catch (IllegalStateException e) {
				// There are some events where both start heap size and end heap size are set to
				// 0
			}
		}
		// With no valid points, 0/0 gives NaN, the comparison fails and the result is FALSE.
		// Example: 85 low of 100 is 85%, so TRUE.
		float percentage = (consecutiveFullGC / ((float) validatDataPointsCount)) * 100;
		if (percentage >= EIGHTY_PERCENTAGE) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	/**
	 * The events within 10 minutes of the last one, the last one included once. The result runs
	 * from oldest to newest, so callers walking from the tail see the newest first.
	 */
	private static List<GCEvent> lastFewMinutesEvents(List<GCEvent> gcEvents) {
		GCEvent lastEvent = gcEvents.get(gcEvents.size() - 1);
		List<GCEvent> lastFewMinutesEvents = new ArrayList<GCEvent>();
		// Every event is checked, not only the tail; inserting at index 0 keeps the result oldest
		// first.
		for (int counter = gcEvents.size() - 1; counter >= 0; counter--) {
			GCEvent gcEvent = gcEvents.get(counter);
			if (GCUtil.timeDiffInMs(gcEvent, lastEvent) < MINUTES_10) {
				lastFewMinutesEvents.add(0, gcEvent);
			}
		}
		return lastFewMinutesEvents;
	}

	/**
	 * Measured against the last valid size, so a shrinking heap gives a negative percentage and
	 * also TRUE. Example: 950 to 1000 is 5%, so FALSE. Any exception is logged and yields FALSE.
	 */
	public static boolean isInitialFinalEventHeapSizeSame(GCLog gcLog, JVMHeapStats heapStats) {
		try {
			long difference = GCUtil.lastValidOverallHeapSize(gcLog) - GCUtil.firstValidOverallHeapSize(gcLog);
			float differencePercentage = (difference / (float) GCUtil.lastValidOverallHeapSize(gcLog).longValue())
					* 100;
			// Heap Size was not in-decresing
			if (differencePercentage <= G1_THRESHOLD_PERCENTAGE) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute isInitialFinalEventHeapSizeSame(): " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Is the reclaimed percentage is less than threshold
	 */
	public static boolean reclaimedBytesLessThanThreshold(GCEvent gcEvent, int thresholdPercentage,
			JVMHeapStats heapStats) {
		Long reclaimedSize = 0L;
		// Missing sizes throw rather than return, so callers can drop the event from their counts.
		if (gcEvent.getOverallSize() == null || gcEvent.getOverallSize().getStartHeapSize() == null
				|| gcEvent.getOverallSize().getEndHeapSize() == null) {
			throw new IllegalStateException("Invalid Data point");
		}
		reclaimedSize = gcEvent.getOverallSize().getStartHeapSize() - gcEvent.getOverallSize().getEndHeapSize();
		// Prefers the event's own allocated size and falls back to the heap-wide size.
		Long overallSize = gcEvent.getOverallSize().getAllocatedSize() != null
				? gcEvent.getOverallSize().getAllocatedSize()
				: heapStats.getOverallSize();
		// A negative reclaim, where the heap grew, always counts as low. Example: allocated 2000
		// at 3% gives 60, so reclaiming 60 or less is TRUE.
		if (reclaimedSize < 0 || reclaimedSize.longValue() <= ((thresholdPercentage / 100f) * overallSize.longValue())) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Is the reclaimed percentage is more than threshold
	 */
	public static boolean reclaimedBytesGreaterThanThreshold(GCEvent gcEvent, int thresholdPercentage,
			JVMHeapStats heapStats) {
		Long reclaimedSize = 0L;
		if (gcEvent.getOverallSize() == null || gcEvent.getOverallSize().getStartHeapSize() == null
				|| gcEvent.getOverallSize().getEndHeapSize() == null) {
			// Unlike the less-than check, missing sizes give FALSE instead of an exception.
			return Boolean.FALSE;
		}
		reclaimedSize = gcEvent.getOverallSize().getStartHeapSize() - gcEvent.getOverallSize().getEndHeapSize();
		// Always measured against the heap-wide size, never the event's allocated size.
		if (reclaimedSize.longValue() >= ((thresholdPercentage / 100f) * heapStats.getOverallSize().longValue())) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Is the end heapsize in percent is greater than threshold
	 */
	public static boolean endHeapSizeGreaterThanThreshold(GCEvent gcEvent, int thresholdPercentage,
			JVMHeapStats heapStats) {
		if (gcEvent.getOverallSize() == null || gcEvent.getOverallSize().getEndHeapSize() == null) {
			// A missing end size makes doAnalyze report no leak.
			return Boolean.FALSE;
		}

		// Example: heap 1000 at 80% gives 800, so an end size of 850 passes.
		if (gcEvent.getOverallSize().getEndHeapSize().longValue() >= (thresholdPercentage / 100f)
				* heapStats.getOverallSize().longValue()) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public JVMHeapStats getHeapStats() {
		return heapStats;
	}

	public void setHeapStats(JVMHeapStats heapStats) {
		this.heapStats = heapStats;
	}

	public void setConsecutiveFullGCStats(ConsecutiveFullGCStats consecutiveFullGCStats) {
		this.consecutiveFullGCStats = consecutiveFullGCStats;
	}
}
