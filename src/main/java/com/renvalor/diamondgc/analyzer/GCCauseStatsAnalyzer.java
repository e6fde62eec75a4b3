/*
 * Turns the per-cause GC counts and times held in a GCLog into sorted table rows and, when times
 * are known, into tuning recommendations. doAnalyze rejects logs with no cause entries, then picks
 * the timed or count-only builder depending on whether any cause recorded a time above zero. The
 * timed builder reads the GCStats given to setGCStats, so that setter must be called before
 * doAnalyze. Recommendations are kept in a field that only the timed path writes, and
 * getRecommendations reads it afterwards.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.entity.GCCauseData;
import com.renvalor.diamondgc.entity.GCCauseDisplayData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.reporter.GCCauseHTMLBuilder;
import com.renvalor.diamondgc.solution.RecommendationBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCCauseStatsAnalyzer extends BaseDiamondGCAnalyzer {
	private static final  Logger s_logger = LogManager.getLogger(GCCauseStatsAnalyzer.class);
	/**
	 * Read outside any catch in buildGCCauseDisplayData, so it must be set before a timed analysis
	 * or doAnalyze throws.
	 */
	private GCStats gcStats;
	/**
	 * Written only by the timed path of doAnalyze; a count-only run leaves whatever an earlier run
	 * stored, or null.
	 */
	private List<Recommendation> recommendations;
	
	/**
	 * Minimum share of total GC time, in percent, for a cause that has a solution to be
	 * recommended.
	 */
	public static final int GC_PERCENT_THRESHOLD = 3;
	public static final String NOT_APPLICABLE = "n/a";
	
	public List<Recommendation> getRecommendations() {
		return recommendations;
	}

	public void setGCStats(com.renvalor.diamondgc.entity.GCStats gcStats) {
		this.gcStats = gcStats;
	}

	public static boolean noFailures(GCLog gcLog) {
		return (gcLog == null || gcLog.getFailuresCount() == null || gcLog.getFailuresCount().size() == 0);
	}
	
	/**
	 * Any exception while scanning, such as a null map or a null entry, counts as no time present.
	 */
	public static boolean isTimePresent(GCLog gcLog) {
		try{
			for(GCCauseType key : gcLog.getFailuresCount().keySet()){
				if(gcLog.getFailuresCount().get(key).getTotalTime() > 0){
					return Boolean.TRUE;
				}
			}
		} catch(Exception e){
			return Boolean.FALSE;
		}
		return Boolean.FALSE;
	}
	
	
	@Override
	public List<GCCauseDisplayData> doAnalyze(GCLog gcLog) {
		if (noFailures(gcLog)) {
			return null;
		}
		if(isTimePresent(gcLog)){
			List<GCCauseDisplayData> gcCauseStats = buildGCCauseDisplayData(gcLog,this.gcStats);
			recommendations = gcCauseRecommendations(gcCauseStats,gcLog);
			return gcCauseStats;
		} else{
			return buildGCCauseDisplayDataNoTimes(gcLog,this.gcStats);
		}
		
	}

	/**
	 * Metadata GC threshold and System GC causes are recommended at any share. Other causes need a
	 * solution for this log and at least 3 percent of GC time, so a cause at 2.5 percent is
	 * skipped. A row that throws, such as one whose cause object is null when getSolution is
	 * called, is logged and left out.
	 */
	public static List<Recommendation> gcCauseRecommendations(List<GCCauseDisplayData> gcCauseStats,GCLog gcLog) {
		List<Recommendation> recommendations = new ArrayList<Recommendation>();
		if(gcCauseStats == null || gcCauseStats.size() == 0){
			return recommendations;
		}
		for (GCCauseDisplayData gcCauseData : gcCauseStats) {
			try {
				// Skips the synthetic Others and Total rows added by the builders below.
				if("Others".equals(gcCauseData.getGcCauseType())){
					continue;
				}
				if("Total".equals(gcCauseData.getGcCauseType())){
					continue;
				}
				boolean isRecommend = Boolean.FALSE;
				GCCauseType gcCauseType = gcCauseData.getoGCCauseType();
				String solution = gcCauseType.getSolution(gcLog);
				if(gcCauseType == GCCauseType.METADATA_GC_THRESHOLD || gcCauseType == GCCauseType.SYSTEM_GC){
					isRecommend = Boolean.TRUE;
				} else if(gcCauseType!=null && solution!= null && gcCauseData.getPercentage() >=GC_PERCENT_THRESHOLD){
						isRecommend = Boolean.TRUE;
				}
				if(isRecommend){
					Recommendation recommendation = RecommendationBuilder
						.buildGCCauseRecommendation(gcCauseData,gcCauseType,solution);
					recommendations.add(recommendation);
				}
			} catch (Exception e) {
				s_logger.error("Failed to build the recommendation: " + gcCauseData);
			}
		}
		return recommendations;
	}
	
	/**
	 * A formatted time of exactly "0" is shown as "n/a".
	 */
	public static String readableTime(String actual){
		if("0".equals(actual)){
			return "n/a";
		}
		return actual;
	}
	
	/**
	 * Makes two passes over the cause map. The first sums the cause times, and the second builds
	 * one row per cause with its share of the larger of that sum and the cumulative GC time.
	 * Example: causes total 8 s against 10 s cumulative, so a 4 s cause gets 40 percent and an
	 * Others row takes the missing 2 s as 20 percent.
	 */
	public static List<GCCauseDisplayData> buildGCCauseDisplayData(GCLog gcLog,GCStats gcStats) {
		Iterator<GCCauseType> iterator = gcLog.getFailuresCount().keySet().iterator();
		GCCauseType key;
		long totalCountGCCauseData = 0;
		long grandTotal = 0;
		float totalTotalTimeInGCCauseParsing = 0;
		float totalTotalTime = 0;
		float totalAvgTime = 0;
		float maxMaxTime = 0;
		float totalPercentage = 0;
		while (iterator.hasNext()) {
			key = iterator.next();
			GCCauseData gcCauseData = gcLog.getFailuresCount().get(key);
			totalTotalTimeInGCCauseParsing += gcCauseData.getTotalTime();
		}
		// Cumulative time counts only when GC events were seen; it can exceed the cause sum when
		// some collections carry no recorded cause.
		float totalTimeInRegularParsing = gcStats.getGcCount() > 0 ? gcStats.getGcCumulativeTime() : 0;
		totalTotalTime = Math.max(totalTotalTimeInGCCauseParsing, totalTimeInRegularParsing);
		List<GCCauseDisplayData> displayDatas = new ArrayList<GCCauseDisplayData>();
		iterator = gcLog.getFailuresCount().keySet().iterator();
		while (iterator.hasNext()) {
			// An exception drops this cause's row silently; totals already added before the
			// failing step stay counted.
			try{
				key = iterator.next();
				GCCauseData gcCauseData = gcLog.getFailuresCount().get(key);
				float avgTime = gcCauseData.computeAvgTime();
				totalCountGCCauseData += gcCauseData.getCount();
				totalAvgTime += avgTime;
				if (maxMaxTime < gcCauseData.getMaxTime()) {
					maxMaxTime = gcCauseData.getMaxTime();
				}
				float percentage = DataFormatter.decimalFormat((gcCauseData.getTotalTime() * 100) / totalTotalTime);
				totalPercentage += percentage;
				GCCauseDisplayData aDisplayData = new GCCauseDisplayData(key,key.getDisplayText(), key.getDescription(),
						gcCauseData.getCount(),
						readableTime(DataFormatter.prettyTime(avgTime * 1000)),
						readableTime(DataFormatter.prettyTime(gcCauseData.getMaxTime() * 1000)),
						readableTime(DataFormatter.prettyTime(gcCauseData.getTotalTime() * 1000)),
						percentage);
				displayDatas.add(aDisplayData);
			} catch(Exception e){
			}
		}
		try {
			if (totalTimeInRegularParsing > totalTotalTimeInGCCauseParsing) {
				float otherTime = totalTimeInRegularParsing - totalTotalTimeInGCCauseParsing;
				float percentage = DataFormatter.decimalFormat((otherTime * 100) / totalTotalTime);
				totalPercentage += percentage;
				// Young plus full GC count minus the counts already attributed to causes; a
				// negative difference is shown as 0 and adds nothing to the grand total.
				long diffCount = gcStats.getYoungGCCount() + gcStats.getFullGCCount() - totalCountGCCauseData;
				if(diffCount > 0){
					grandTotal += diffCount;
					
				}
				GCCauseDisplayData aDisplayData = new GCCauseDisplayData(null,
						"Others",
						null,
						diffCount >= 0 ? diffCount : 0,
						"n/a",
						"n/a",
						gcStats.getGcCount() > 0 ? DataFormatter.prettyTime(otherTime * 1000):"n/a",
						percentage);
				displayDatas.add(aDisplayData);
			}
			grandTotal += totalCountGCCauseData;
			
			// Sorting before the Total row is appended keeps Total last.
			displayDatas = GCCauseHTMLBuilder.sort(displayDatas);
			
			// The total percentage sums the rounded row percentages, so it can differ slightly
			// from 100.
			GCCauseDisplayData totalDisplayData = new GCCauseDisplayData(null, 
					"Total",
					null,
					grandTotal,
					"n/a",
					"n/a",
					DataFormatter.prettyTime(totalTotalTime * 1000),
					DataFormatter.decimalFormat(totalPercentage));
			displayDatas.add(totalDisplayData);
			return displayDatas;
		} catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Count-only variant: one row per cause with just its count, sorted by sortNoTime, then a
	 * Total row with the summed count; any failure after the loop returns null.
	 */
	public static List<GCCauseDisplayData> buildGCCauseDisplayDataNoTimes(GCLog gcLog,GCStats gcStats) {
		Iterator<GCCauseType> iterator = gcLog.getFailuresCount().keySet().iterator();
		GCCauseType key;
		long totalCountGCCauseData = 0;
		List<GCCauseDisplayData> displayDatas = new ArrayList<GCCauseDisplayData>();
		iterator = gcLog.getFailuresCount().keySet().iterator();
		while (iterator.hasNext()) {
			try{
				key = iterator.next();
				GCCauseData gcCauseData = gcLog.getFailuresCount().get(key);
				gcCauseData.computeAvgTime();
				totalCountGCCauseData += gcCauseData.getCount();
				GCCauseDisplayData aDisplayData = new GCCauseDisplayData(key,key.getDisplayText(), key.getDescription(),
						gcCauseData.getCount());
				displayDatas.add(aDisplayData);
			} catch(Exception e){
			}
		}
		try {
			displayDatas = GCCauseHTMLBuilder.sortNoTime(displayDatas);
			
			GCCauseDisplayData totalDisplayData = new GCCauseDisplayData(null, 
					"Total",
					null,
					totalCountGCCauseData);
			displayDatas.add(totalDisplayData);
			return displayDatas;
		} catch(Exception e){
			return null;
		}
	}

}
