/*
 * Computes a phase's time stats from time-and-when pairs. The times go to GCTimeStatsComputer, and
 * the timestamps give the average gap between occurrences. Both public overloads only narrow the
 * accepted phase type and share compute.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCPhase;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.GCTimeGCWhen;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.cms.CMSPhase;
import com.renvalor.diamondgc.entity.g1.G1Phase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The time stats of one phase, plus the average interval (ms) between its occurrences. */
public class GCTimeGCWhenStatsComputer {

	public static GCTimeStats computeGCTimeStats(CMSPhase phase, List<GCTimeGCWhen> gcTimesGCWhens) {
		return compute(phase, gcTimesGCWhens);
	}

	public static GCTimeStats computeGCTimeStats(G1Phase phase, List<GCTimeGCWhen> gcTimesGCWhens) {
		return compute(phase, gcTimesGCWhens);
	}

	private static GCTimeStats compute(GCPhase phase, List<GCTimeGCWhen> gcTimesGCWhens) {
		List<GCTime> times = new ArrayList<>();
		Calendar first = null, last = null;
		int whens = 0;
		if (gcTimesGCWhens != null) {
			for (GCTimeGCWhen timeWhen : gcTimesGCWhens) {
				// Null entries are skipped; an entry with a time but no timestamp still counts
				// toward the times but not toward the interval.
				if (timeWhen == null) {
					continue;
				}
				times.add(timeWhen.getGcTime());
				Calendar when = timeWhen.getGcWhen();
				if (when != null) {
					whens++;
					first = first == null || when.before(first) ? when : first;
					last = last == null || when.after(last) ? when : last;
				}
			}
		}
		GCTimeStats stats = GCTimeStatsComputer.withPhase(GCTimeStatsComputer.computeGCTimeStats(times), phase);
		if (whens > 1) {
			// Only the earliest and latest timestamps matter: for example, timestamps at 0, 1000
			// and 400 ms give (1000 - 0) / 2 = 500 ms, and with 0 or 1 timestamps no interval is
			// set.
			stats.setAvgInterval((float) (last.getTimeInMillis() - first.getTimeInMillis()) / (whens - 1));
		}
		return stats;
	}
}
