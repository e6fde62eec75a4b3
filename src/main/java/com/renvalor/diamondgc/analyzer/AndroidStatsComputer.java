/*
 * Groups the GC events of an Android log by their Android GC type and summarises each group's real
 * times as total, average, minimum, maximum, the list of times and a count. doAnalyze returns null
 * for a null, empty or non-Android log. Otherwise computeStatistics builds a type-to-times map
 * through addGCTime and hands it to computeEventsGCTimeStats, which makes one GCTimeStats per
 * type.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AndroidStatsComputer extends BaseDiamondGCAnalyzer{

	private static final Logger s_logger = LogManager.getLogger(AndroidStatsComputer.class);

	@Override
	public Object doAnalyze(GCLog gcLog) {
		if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
			return null;
		}

		if (!gcLog.isAndroidGCLog()) {
			return null;
		}

		return computeStatistics(gcLog);
	}

	public Map<String, GCTimeStats> computeStatistics(GCLog gcLog) {
		Map<String, List<GCTime>> androidEventsGCTimes = new HashMap<String, List<GCTime>>();
		
		for (GCEvent gcEvent : gcLog.getGcEvents()){
			String androidEventType = gcEvent.getAndroidGCType();
			// Events with no usable Android type, or with no GC time, are left out, so they count
			// toward no group.
			if (!StringUtil.isValid(androidEventType)) {
				continue;
			}
			
			GCTime gcTime = gcEvent.getGcTime();
			if (gcTime != null) {
				addGCTime(androidEventsGCTimes, androidEventType, gcTime);				
			} 
		}
		
		return computeEventsGCTimeStats(androidEventsGCTimes);
	}

	/**
	 * Public and static, so a caller that already holds a type-to-times map can get summaries
	 * without a GCLog; the result has one entry per key of the input map.
	 */
	public static Map<String, GCTimeStats> computeEventsGCTimeStats(Map<String, List<GCTime>> androidEventsGCTimes) {
		Map<String, GCTimeStats> result = new HashMap<String, GCTimeStats>();
		
		Iterator<String> iterator = androidEventsGCTimes.keySet().iterator();
		while (iterator.hasNext()) {
			String eventType= iterator.next();
			List<GCTime> gcTimes = androidEventsGCTimes.get(eventType);
			
			result.put(eventType, computeGCTimeStats(gcTimes));
		}

		return result;
	}


	private static GCTimeStats computeGCTimeStats(List<GCTime> gcTimes) {
		float totalTime = 0;
		float avgTime = 0;
		float stdDevTime = 0;
		// Min starts at the largest float so the first time replaces it; times are never negative,
		// so max starts at 0.
		float minTime = Float.MAX_VALUE;
		float maxTime = 0f;
		List<Float> allTimes =  new ArrayList<Float>();


		for (GCTime gcTime : gcTimes) {
			allTimes.add(gcTime.getRealTime());
			totalTime += gcTime.getRealTime();

			if (gcTime.getRealTime() < minTime) {
				minTime = gcTime.getRealTime();
			}

			if (gcTime.getRealTime() > maxTime) {
				maxTime = gcTime.getRealTime();
			}
		}

		// No list here is empty, because addGCTime only creates a list when it adds a time, so the
		// size is at least one. For real times 0.1 and 0.3: total 0.4, average 0.2, minimum 0.1,
		// maximum 0.3.
		avgTime = totalTime / gcTimes.size();

		GCTimeStats gcTimeStats = new GCTimeStats(totalTime, avgTime, stdDevTime, minTime, maxTime, allTimes, gcTimes.size());
		return gcTimeStats;
	}
	
	private static void addGCTime(Map<String, List<GCTime>> androidEventsGCTimes, String androidEventType,
			GCTime gcTime) {
		List<GCTime> gcTimes = androidEventsGCTimes.get(androidEventType);
		if (gcTimes == null) {
			gcTimes = new ArrayList<GCTime>();
			androidEventsGCTimes.put(androidEventType, gcTimes);
		}
		
		gcTimes.add(gcTime);
	}


}
