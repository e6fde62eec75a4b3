/*
 * Turns GC events into summary statistics. The list overload takes each event's real time,
 * skipping a null list and null entries, and passes the floats to computeGCTimeStatsInFloat. The
 * Shenandoah and Z overloads run the same path, then stamp the phase onto the result through
 * withPhase, which changes and returns that same object.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCPhase;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.shenandoah.ShenandoahPhase;
import com.renvalor.diamondgc.entity.z.ZPhase;

import java.util.ArrayList;
import java.util.List;

/** Total, average, standard deviation (population), min and max of GC times in seconds; empty stats for no times. */
public class GCTimeStatsComputer {

	public static GCTimeStats computeGCTimeStats(List<GCTime> gcTimes) {
		List<Float> times = new ArrayList<>();
		if (gcTimes != null) {
			for (GCTime gcTime : gcTimes) {
				if (gcTime != null) {
					times.add(gcTime.getRealTime());
				}
			}
		}
		return computeGCTimeStatsInFloat(times);
	}

	public static GCTimeStats computeGCTimeStats(ShenandoahPhase phase, List<GCTime> gcTimes) {
		return withPhase(computeGCTimeStats(gcTimes), phase);
	}

	public static GCTimeStats computeGCTimeStats(ZPhase phase, List<GCTime> gcTimes) {
		return withPhase(computeGCTimeStats(gcTimes), phase);
	}

	public static GCTimeStats computeGCTimeStatsInFloat(List<Float> times) {
		if (times == null || times.isEmpty()) {
			return new GCTimeStats();
		}
		// min starts at Float.MAX_VALUE so the first time replaces it; max starts at 0, so it
		// stays 0 when every time is negative.
		float total = 0, min = Float.MAX_VALUE, max = 0;
		for (Float time : times) {
			total += time;
			min = Math.min(min, time);
			max = Math.max(max, time);
		}
		float avg = total / times.size();
		// Example: times 1 and 3 give avg 2, squares 1 + 1 = 2, and stdDev sqrt(2 / 2) = 1.
		double squares = 0;
		for (Float time : times) {
			squares += (time - avg) * (time - avg);
		}
		float stdDev = (float) Math.sqrt(squares / times.size());
		return new GCTimeStats(total, avg, stdDev, min, max, new ArrayList<>(times), times.size());
	}

	static GCTimeStats withPhase(GCTimeStats stats, GCPhase phase) {
		stats.setGCPhase(phase);
		return stats;
	}
}
