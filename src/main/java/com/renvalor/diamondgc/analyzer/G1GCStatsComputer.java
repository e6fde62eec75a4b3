/*
 * Builds per-subtype statistics for a G1 GC log. Each event is folded into a GCSubTypeStats keyed
 * by its subtype, and its GCTime goes into either a stop-the-world list or a concurrent list.
 * After the loop, the subtype map is merged into one total, and both time lists are summarized by
 * GCTimeStatsComputer. doAnalyze returns the map and keeps the total and the two time summaries in
 * fields, so the getters show the last call that ran to the end.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCSubTypeStats;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class G1GCStatsComputer extends BaseDiamondGCAnalyzer {
	private final static Logger s_logger = LogManager.getLogger(G1GCStatsComputer.class);
	
	//helper attributes
	private GCSubTypeStats totalStats;
	/**
	 * This field and the two next to it are set only at the end of doAnalyze; the early returns
	 * leave any earlier values in place.
	 */
	private GCTimeStats pauseGCTimeStats;
	private GCTimeStats concurrentGCTimeStats;
	
	public GCSubTypeStats getTotalStats() {
		return totalStats;
	}
	
	@Override
	public Object doAnalyze(GCLog gcLog) {
		Map<GCEventSubType, GCSubTypeStats> g1GCSubtypesStats = new HashMap<GCEventSubType, GCSubTypeStats>();
		
		List<GCTime> pauseGCTimes= new ArrayList<GCTime>();
		List<GCTime> concurrentGCTimes= new ArrayList<GCTime>();
		// An absent or empty log gives an empty map before the G1 check, while a non-G1 or Java 9
		// multi-line log gives null.
		if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
			return g1GCSubtypesStats;
		}
		
		if (!gcLog.isG1GCLog() || gcLog.isJava9MultiLineGCLog()) {
			return null;
		}
		
		for (GCEvent gcEvent:gcLog.getGcEvents()) {
			try {
				GCEventSubType key = gcEvent.getGCEventSubType();
				GCSubTypeStats value = g1GCSubtypesStats.get(key);
				if (value == null) {
					value = new GCSubTypeStats(key);
					g1GCSubtypesStats.put(key, value);
				}
				
				// Events without a GCTime still count, with 0 added as their time, so they can
				// pull the minimum down to 0; they are left out of the pause and concurrent lists
				// below.
				float gcTime = 0f;
				if (gcEvent.getGcTime() != null) {
					gcTime = gcEvent.getGcTime().getRealTime();
				}
	
				value.incrementCount();
				value.addGCTime(gcTime);
				if (gcTime < value.getRawMinTime()) {
					value.setMinTime(gcTime);
				}
				if (gcTime > value.getRawMaxTime()) {
					value.setMaxTime(gcTime);
				}
				value.addGCInterval(gcEvent.getWhen());
				
				if (gcEvent.getGcTime() != null) {
					// The subtype decides the list: stop-the-world phases go to the pause times,
					// and every other subtype goes to the concurrent times.
					if (key.isSTWPhase()) {
						pauseGCTimes.add(gcEvent.getGcTime());
					} else {
						concurrentGCTimes.add(gcEvent.getGcTime());					
					}
				}
			}catch(Exception e) {
				s_logger.error("Failed to compute OneGCTypeStats: "+ExceptionUtil.getBriefDetails(e));
			}
		}
		
		//add total
		totalStats = computeTotalStats(g1GCSubtypesStats);
		
		//compute pauseGCTimeStats and concurrent GCTimeStats
		pauseGCTimeStats = GCTimeStatsComputer.computeGCTimeStats(pauseGCTimes);
		concurrentGCTimeStats = GCTimeStatsComputer.computeGCTimeStats(concurrentGCTimes);
		
		return g1GCSubtypesStats;
	}
	
	//This function depends on the effective attributes of GCSubTypeStats, we need to change if these attributes change.
	public GCSubTypeStats computeTotalStats(Map<GCEventSubType, GCSubTypeStats> g1GCSubtypesStats) {
		// With nothing to merge there is no total, so callers get null rather than an all-zero
		// object.
		if (g1GCSubtypesStats == null || g1GCSubtypesStats.size() == 0) {
			return null;
		}
		
		Iterator<GCEventSubType> iterator = g1GCSubtypesStats.keySet().iterator();
		int totalCount =0;
		long totalInterval=0;
		// Counts, intervals and times are summed, and the maximum keeps the largest; for example,
		// counts 3 and 4 with max times 20 and 35 give a total count of 7 and a max of 35.
		float totalMaxTime=0;
		// Starting at the largest float and keeping the smaller value, this records the lowest
		// per-subtype minimum; minimums of 5 and 12 give 5.
		float totalMinTime=Float.MAX_VALUE;
		long totalGCInterval=0;
		float totalTotalTime=0;
		long totalGCIntervalCount=0; //GC interval count, not count
		// The per-event times of every subtype are concatenated into this one list.
		List<Float> totalGCTimes=new ArrayList<Float>();
		
		while (iterator.hasNext()) {
			GCEventSubType key = iterator.next();
			GCSubTypeStats value = g1GCSubtypesStats.get(key);
			
			totalCount += value.getCount();
			totalInterval += value.getInterval();
			if (totalMaxTime < value.getMaxTime()) {
				totalMaxTime = value.getMaxTime();
			}
			if (totalMinTime > value.getMinTime()) {
				totalMinTime = value.getMinTime();
			}
			totalGCTimes.addAll(value.getGcTimes());
			totalGCInterval += value.getTotalGCInterval();
			totalTotalTime += value.getTotalTime();
			totalGCIntervalCount += value.getValidGCIntervalCount();
		}
		
		// The total is built with the no-argument constructor, so it carries no subtype key.
		GCSubTypeStats totalStats = new GCSubTypeStats();
		totalStats.setCount(totalCount);
		totalStats.setInterval(totalInterval);
		totalStats.setMaxTime(totalMaxTime);
		totalStats.setMinTime(totalMinTime);
		totalStats.setGcTimes(totalGCTimes);
		totalStats.setTotalGCInterval(totalGCInterval);
		totalStats.setTotalTime(totalTotalTime);
		totalStats.setValidGCIntervalCount(totalGCIntervalCount);
		 
		
		return totalStats;
	}
	
	public GCTimeStats getPauseGCTimeStats() {
		
		return pauseGCTimeStats;
	}
	
	public GCTimeStats getConcurrentGCTimeStats() {
		return concurrentGCTimeStats;
	}
}
