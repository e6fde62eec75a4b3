/*
 * Turns a finished GC log analysis (GCAnalysisResult) into the API's GCEasyJSONResponse and
 * serializes it according to the caller's AcceptType. buildResponse fills one response section per
 * static builder: problems, heap sizes, statistics, KPIs, duration groups, causes, flags, tips and
 * allocation stalls. It then hands off to buildSaveOnlyResponse, which sets the shared URLs and
 * picks the output format. Most section builders catch their own exceptions, log them and return
 * null or a partly filled object, so one broken section does not stop the others. The problem list
 * and the KPIs both come from reporter HTML builders; their HTML text is reduced to plain text
 * where the API needs it.
 */
package com.renvalor.diamondgc.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.analyzer.GCCauseStatsAnalyzer;
import com.renvalor.diamondgc.api.pojo.AllocationStall;
import com.renvalor.diamondgc.api.pojo.GCCause;
import com.renvalor.diamondgc.api.pojo.GCDurationSummary;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.diamondgc.api.pojo.GCStatistics;
import com.renvalor.diamondgc.api.pojo.GenSize;
import com.renvalor.diamondgc.api.pojo.Graphs;
import com.renvalor.diamondgc.api.pojo.Group;
import com.renvalor.diamondgc.api.pojo.JVMHeapSize;
import com.renvalor.diamondgc.api.pojo.KPI;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCCauseData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCDurationGroup;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDateFormat;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.reporter.AllocationStallHTMLBuilder;
import com.renvalor.diamondgc.reporter.ApplicationWaitingHTMLBuilder;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.ConsecutiveFullGCHTMLBuilder;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.reporter.EvacuationFailureIntelligence;
import com.renvalor.diamondgc.reporter.GCDurationHTMLBuilder;
import com.renvalor.diamondgc.reporter.KPIHTMLBuilder;
import com.renvalor.diamondgc.reporter.MetadataThresholdHTMLBuilder;
import com.renvalor.diamondgc.reporter.SafePointHTMLBuilder;
import com.renvalor.diamondgc.reporter.SysMoreUserTimeHTMLBuilder;
import com.renvalor.diamondgc.reporter.ThroughputHTMLBuilder;
import com.renvalor.diamondgc.reporter.WebJSONBuilder;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.entity.GCThreshold;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.json.XML;
import org.jsoup.Jsoup;

public class APIResponseBuilder extends BaseAPIResponseBuilder {
	private static final Logger s_logger = LogManager.getLogger(APIResponseBuilder.class);
	
	/**
	 * Used when only the shared report links are wanted: the result and response start empty, so
	 * every section except the two URLs stays unset.
	 */
	public static Object buildSaveOnlyResponse(String sharedURL, AcceptType acceptType) {
		GCAnalysisResult result = new GCAnalysisResult();
		GCEasyJSONResponse response = new GCEasyJSONResponse();
		return buildSaveOnlyResponse(result, response, sharedURL, acceptType);
	}
	
	public static Object buildSaveOnlyResponse(GCAnalysisResult result, 
			GCEasyJSONResponse response, String sharedURL, AcceptType acceptType) {
		// The graph URL and the web report URL both get the same sharedURL.
		response.setGraphURL(sharedURL);
		response.setWebReport(sharedURL);
		switch(acceptType) {
			// OBJECT yields a Pair of the analysis result and its JSON, built with a default Gson,
			// which keeps HTML escaping and rejects NaN or infinite floats.
			case OBJECT:
				String json = new Gson().toJson(response);
				return new Pair<GCAnalysisResult, String>(result, json);
			case XML:
				// JSONObject builds its keys from the response bean's getters, and XML.toString
				// wraps the output in a gceasyResponse root element.
				JSONObject obj = new JSONObject(response);
				return XML.toString(obj, "gceasyResponse");
			default:
				// Every other accept type gets JSON from a Gson that leaves characters such as <
				// and & unescaped and writes NaN or Infinity floats instead of throwing, which
				// matters because KPI and throughput values are Floats.
				Gson gson = new GsonBuilder().disableHtmlEscaping().serializeSpecialFloatingPointValues().create();
				return gson.toJson(response);
		}				
	}
	
	public static Object buildResponse(GCAnalysisResult result, String sharedURL, 
			GCThreshold threshold, AcceptType acceptType, boolean isNormalizedUnits,
			Graphs graphs, String PDFReport, HttpServletRequest request) {		
		GCEasyJSONResponse response = new  GCEasyJSONResponse();
		response.setResponseId(UserErrorUtil.getIncidentId());
		response.setProblem(buildProblems(result, threshold, request));
		// True exactly when buildProblems returned a list, and it only returns one that holds at
		// least one problem.
		response.setIsProblem(response.getProblem() != null);
		response.setJvmHeapSize(buildJVMHeapSize(result, isNormalizedUnits));
		response.setGcStatistics(buildGCStatistics(result, isNormalizedUnits));
		// Must run before retrieveThroughput below, which reads the throughput back out of this
		// KPI object instead of computing it again.
		response.setGcKPI(buildGCKPI(result, request));
		response.setGcDurationSummary(buildGCDurationSummary(result));
		response.setGcCauses(buildGCCauses(result));
		response.setCommandLineFlags(buildCommandLineFlags(result));
		response.setHeapTuningTips(buildHeapTuningTips(result));
		response.setTipsToReduceGCTime(buildGCTimeReductionTips(result));
		response.setThroughputPercentage(retrieveThroughput(response));
		response.setAllocationStall(buildAllocationStall(result, isNormalizedUnits));
		response.setGraphs(graphs);
		response.setPDFReport(PDFReport);		
		// Reuses the save-only path so that URLs and serialization are handled in one place for
		// both kinds of response.
		return buildSaveOnlyResponse(result, response, sharedURL, acceptType);
	}	
		
	public static List<GCCause> buildGCCauses(GCAnalysisResult result) {		
		try {			
			GCLog gcLog = result.getGcLog();
			// With no recorded failures the section is null, not an empty list, so it can be
			// omitted from the output.
			if (GCCauseStatsAnalyzer.noFailures(gcLog)) {
				return null;
			}			
			List<GCCause> gcCauses = new ArrayList<>();
		    // One GCCause per map key, pairing the cause type's display text with its count as a
		    // long; list order follows the map's iteration order.
		    Iterator<GCCauseType> iterator = gcLog.getFailuresCount().keySet().iterator();
		    while (iterator.hasNext()) {
		    	GCCauseType key = iterator.next();
		        gcCauses.add(new GCCause(key.getDisplayText(), 
		        		gcLog.getFailuresCount().get(key).getCount().longValue()));		        
		    }
		    // Guards the case where the failures map exists but is empty.
		    if (gcCauses.size() <= 0) {
		    	return null;
		    }
			return gcCauses;
		} catch(Exception e) {
			s_logger.error("Failed to buildGCCauses: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	 	
	public static GCDurationSummary buildGCDurationSummary(GCAnalysisResult result) {		
		try {			
			// A null heap stats or GC stats in this chain throws, which the catch turns into a
			// null section.
			List<GCDurationGroup> gcDurationGroups = result.getJVMHeapStats().getGCStats().getGcDurationGroups();			
			if (gcDurationGroups == null) {
				return null;
			}
			GCDurationSummary target = new GCDurationSummary();
			
			// Each duration group keeps its count as is; its start and end bounds become decimal
			// strings through DataFormatter.
			for (GCDurationGroup source: gcDurationGroups) {
				Group group = new Group(
					DataFormatter.decimalFormatAsString(source.getStart()),
					DataFormatter.decimalFormatAsString(source.getEnd()),
					source.getCount()
				);
				target.addGroup(group);
			}
			return target;
		} catch(Exception e) {
			s_logger.error("Failed to get command line Flags : " + ExceptionUtil.getDetails(e));
			return null;
		}	
	}
	
	public static String buildCommandLineFlags(GCAnalysisResult result) {		
		try {
			// A log without parsed command line flags yields null; otherwise the unparsed raw flag
			// string is returned.
			if (result.getGcLog().getCommandLineFlags() == null) {
				return null;
			}
			return result.getGcLog().getCommandLineFlags().getRawString();
		} catch(Exception e) {
			s_logger.error("Failed to get command line Flags : " + ExceptionUtil.getDetails(e));
			return null;
		}		
	}
	
	/**
	 * Keeps only the problem statement text of each heap size recommendation; a null or empty
	 * recommendation list gives null.
	 */
	private static List<String> buildHeapTuningTips(GCAnalysisResult result) {
		try {
			List<String> recStrings = new ArrayList<>();
			if (result.getJvmHeapSizeRecommendations() == null || 
					result.getJvmHeapSizeRecommendations().size() <= 0) {
				return null;
			}
			for (Recommendation recommendation : result.getJvmHeapSizeRecommendations()) {
				recStrings.add(recommendation.getProblemStatement());
			}
			return recStrings;			
		} catch(Exception e) {
			s_logger.error("Failed to buildHeapTuningTips: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * Unlike the heap tips, these recommendations go out as whole objects, returned as the list
	 * the result holds; null or empty gives null.
	 */
	private static List<Recommendation> buildGCTimeReductionTips(GCAnalysisResult result) {
		try {			
			if (result.getGCCauseRecommendations() == null || 
					result.getGCCauseRecommendations().size() <= 0) {
				return null;
			}
			return result.getGCCauseRecommendations();
		} catch(Exception e) {
			s_logger.error("Failed to buildHeapTuningTips: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}	
	
	/**
	 * Null when the KPI is missing or its throughput could not be computed.
	 */
	private static Float retrieveThroughput(GCEasyJSONResponse response) {
		 try {
			 return response.getGcKPI().getThroughputPercentage();
		 } catch(Exception e) {
			 s_logger.error("Failed to buildThroughput: " + ExceptionUtil.getDetails(e));
			 return null;
		 }			
	}
	
	/**
	 * Runs a fixed series of detectors over the result: each is processed first, and a non-blank
	 * icon from it (StringUtil.isValid) means its problem was found. Problem text is plain text,
	 * with Jsoup stripping HTML from most builders. An exception stops the remaining detectors but
	 * keeps the problems already collected.
	 */
	public static List<String> buildProblems(GCAnalysisResult result, GCThreshold threshold, 
			HttpServletRequest request) {
		List<String> problems = new ArrayList<>();
		try {
			// The only fixed-text problem after this one is the consecutive full GC message; it
			// comes straight from the result's leak flag.
			if (result.isMemoryLeak()) {
				problems.add("Our analysis tells that your application is suffering from memory leak."
						+ " It can cause OutOfMemoryError, JVM to freeze, poor response time and"
						+ " high CPU consumption.");
			}
			ConsecutiveFullGCHTMLBuilder consecutiveFullGCHTMLBuilder = new ConsecutiveFullGCHTMLBuilder();
			consecutiveFullGCHTMLBuilder.process(result, request);
			
			boolean isConsecutiveFullGC = StringUtil.isValid(consecutiveFullGCHTMLBuilder.fireDrillIcon());
			if (isConsecutiveFullGC) {
				problems.add("Our analysis tells that Full GCs are consecutively running in your application."
						+ " It might cause intermittent OutOfMemoryErrors or degradation in response time or"
						+ " high CPU consumption or even make application unresponsive.");
			}
			
			// The duration builder is given a time unit chosen from the result, plus the caller's
			// threshold, to decide whether a pause counts as long.
			TimeUnitType tu = WebJSONBuilder.durationTimeUnit(result);			
			GCDurationHTMLBuilder gcDurationHTMLBuilder = new GCDurationHTMLBuilder();
			gcDurationHTMLBuilder.process(result, threshold, tu, request);
			boolean isLongPause = StringUtil.isValid(gcDurationHTMLBuilder.toLongPauseIcon());
			if (isLongPause) {
				String htmlContent = gcDurationHTMLBuilder.getTextLongPauseContent();
				// Jsoup.parse(...).text() returns only the visible text, with tags removed and
				// whitespace collapsed, so the API carries no markup.
				String textContent = Jsoup.parse(htmlContent).text();
				problems.add(textContent);
			}
			
			ThroughputHTMLBuilder throughputHTMLBuilder = new ThroughputHTMLBuilder();
			// This processed throughput builder is passed on to the application waiting, system
			// time and safepoint checks below, so it must be processed before them.
			throughputHTMLBuilder.process(result, request);
			boolean isThroughputSuffering = StringUtil.isValid(throughputHTMLBuilder.fireDrillIcon());
			if (isThroughputSuffering) {
				String htmlContent = throughputHTMLBuilder.toThroughputContent();
				String textContent = Jsoup.parse(htmlContent).text();
				problems.add(textContent);
			}
						
			ApplicationWaitingHTMLBuilder appWaitingHTMLBuilder = new ApplicationWaitingHTMLBuilder();
			appWaitingHTMLBuilder.process(result, throughputHTMLBuilder, request, false);
			boolean isAppWaiting = StringUtil.isValid(appWaitingHTMLBuilder.fireDrillIcon());			
			if (isAppWaiting) {
				String htmlContent = appWaitingHTMLBuilder.toTimeAnalysisContent();
				String textContent = Jsoup.parse(htmlContent).text();
				problems.add(textContent);
			}
			
			SysMoreUserTimeHTMLBuilder sysMoreUserTimeHTMLBuilder = new SysMoreUserTimeHTMLBuilder();
			sysMoreUserTimeHTMLBuilder.process(result, throughputHTMLBuilder, request, false);
			boolean isSysTimeGreater = StringUtil.isValid(sysMoreUserTimeHTMLBuilder.fireDrillIcon());
			if (isSysTimeGreater) {
				String htmlContent = sysMoreUserTimeHTMLBuilder.toTimeAnalysisContent();
				String textContent = Jsoup.parse(htmlContent).text();
				problems.add(textContent);
			}
			
			MetadataThresholdHTMLBuilder metadataThresholdHTMLBuilder = new MetadataThresholdHTMLBuilder();
			metadataThresholdHTMLBuilder.process(result);
			boolean isMetadataThersholdHit = StringUtil.isValid(metadataThresholdHTMLBuilder.fireDrillIcon());
			if (isMetadataThersholdHit) {
				// Metadata and evacuation failure content is added as returned, without the Jsoup
				// step.
				problems.add(metadataThresholdHTMLBuilder.toContent());
			}
			
			EvacuationFailureIntelligence evacuationFailureIntelligence = new EvacuationFailureIntelligence();
			evacuationFailureIntelligence.process(result);			
			boolean isEvacuationFailure = StringUtil.isValid(evacuationFailureIntelligence.fireDrillIcon());
			if (isEvacuationFailure) {
				problems.add(evacuationFailureIntelligence.toContent());				
			}
			
			SafePointHTMLBuilder safePointIntelligence = new SafePointHTMLBuilder();
			safePointIntelligence.process(result, throughputHTMLBuilder, request);			
			boolean isSafePointFailure = StringUtil.isValid(safePointIntelligence.fireDrillIcon());
			if (isSafePointFailure) {
				// The trimmed safepoint content is turned into a string before being stripped of
				// HTML.
				String htmlContent = safePointIntelligence.toTrimmedErrorContent().toString();
				String textContent = Jsoup.parse(htmlContent).text();
				problems.add(textContent);	
			}
			
			AllocationStallHTMLBuilder allocationStallHTMLBuilder = new AllocationStallHTMLBuilder();
			allocationStallHTMLBuilder.process(result);
			boolean isAllocationStall = StringUtil.isValid(allocationStallHTMLBuilder.fireDrillIcon());
			if (isAllocationStall) {
				// The allocation stall content is added through toString with no HTML stripping.
				String htmlContent = allocationStallHTMLBuilder.getTrimmedContent().toString();
				problems.add(htmlContent);
			}			
		} catch(Exception e) {
			s_logger.error("Failed to buildProblems : " + ExceptionUtil.getDetails(e));
		}
		// An empty list becomes null so that buildResponse reports isProblem as false.
		if (problems.size() > 0) {
			return problems;
		}
		return null;
	}	
	
	/**
	 * Returns null for a missing result or missing heap stats; otherwise every region is optional.
	 */
	public static JVMHeapSize buildJVMHeapSize(GCAnalysisResult result, boolean isNormalizedUnits) {
		if (result == null) {
			return null;
		}
		JVMHeapSize heapSize = new JVMHeapSize(); 
		try {		
			JVMHeapStats heapStats = result.getJVMHeapStats();
			if (heapStats == null) {
				return null;
			}
			// A region is set only when its allocated size is present and positive, e.g. a 0 or
			// null young gen size leaves youngGen unset. Its peak size is formatted next to it
			// with the same unit setting.
			if (heapStats.getYoungGenSize() != null && heapStats.getYoungGenSize() > 0) {
				String allocatedSize = BytesFormatter.toString(heapStats.getYoungGenSize(), isNormalizedUnits);
				String peakSize = BytesFormatter.toString(heapStats.getPeakYoungGenSize(), isNormalizedUnits);
				heapSize.setYoungGen(new GenSize(allocatedSize, peakSize));
			}
			if (heapStats.getOldGenSize() != null && heapStats.getOldGenSize() > 0) {
				String allocatedSize = BytesFormatter.toString(heapStats.getOldGenSize(), isNormalizedUnits);
				String peakSize = BytesFormatter.toString(heapStats.getPeakOldGenSize(), isNormalizedUnits);
				heapSize.setOldGen(new GenSize(allocatedSize, peakSize));
			}
			if (heapStats.getPermGenSize() != null && heapStats.getPermGenSize() > 0) {				
				String allocatedSize = BytesFormatter.toString(heapStats.getPermGenSize(), isNormalizedUnits);
				String peakSize = BytesFormatter.toString(heapStats.getPeakPermGenSize(), isNormalizedUnits);
				heapSize.setPermGen(new GenSize(allocatedSize, peakSize));
			}
			if (heapStats.getMetaSpaceSize() != null && heapStats.getMetaSpaceSize() > 0) {				
				String allocatedSize = BytesFormatter.toString(heapStats.getMetaSpaceSize(), isNormalizedUnits);
				String peakSize = BytesFormatter.toString(heapStats.getPeakMetaSpaceSize(), isNormalizedUnits);
				heapSize.setMetaSpace(new GenSize(allocatedSize, peakSize));
			}			
			if (heapStats.getOverallSize() != null && heapStats.getOverallSize() > 0) {
				String allocatedSize = BytesFormatter.toString(heapStats.getOverallSize(), isNormalizedUnits);
				String peakSize = BytesFormatter.toString(heapStats.getPeakOverallSize(), isNormalizedUnits);
				heapSize.setTotal(new GenSize(allocatedSize, peakSize));
			}
		} catch(Exception e) {
			// After a failure the object is returned with whatever regions were already set.
			s_logger.error("Failed to buildJVMHeapSize : " + ExceptionUtil.getDetails(e));
		}
		return heapSize;
	}
	
	/**
	 * Fields are filled in stages, each guarded so that a failure in the rate or timestamp step
	 * still lets the rest run. An outer failure, such as missing heap stats, returns the object as
	 * far as it was filled.
	 */
	public static GCStatistics buildGCStatistics(GCAnalysisResult result, boolean isNormalizedUnits) {
		GCStatistics gcStatistics = new GCStatistics();
		
		try {
			float creationRate = 0;
			float promotionRate = 0;
			JVMHeapStats heapStats = result.getJVMHeapStats();
			GCLog gcLog = result.getGcLog();
			GCStats source = heapStats.getGCStats();
			try {
				long rawJVMDuration = GCUtil.rawJVMDuration(gcLog);
				// The rate is bytes times 1000 divided by the raw JVM duration, e.g. 2,000,000
				// bytes over 4000 gives 500,000 per second. An exception here, such as division by
				// a zero duration, is logged and leaves both rates at 0.
				creationRate = heapStats.getTotalCreatedObjectsSize() * 1000 / rawJVMDuration;
				promotionRate = heapStats.getTotalPromotedObjectsSize() * 1000 / rawJVMDuration;
			} catch (Exception e) {
				s_logger.error("Failed to get calculate creation/Promotion Rate: " + 
						ExceptionUtil.getDetails(e));
			}	
			 
			
			try {
				GCEventCalendar startTimestamp = gcLog.getStartTimeStamp();
				// Start and end timestamps are reported only when the log used absolute dates;
				// relative timestamps leave these fields null.
				if (startTimestamp != null && startTimestamp.getDateFormat() == GCEventDateFormat.ABSOLUTE) {
					gcStatistics.setStartTimestamp(startTimestamp.toStringWithTZString());
				}
				GCEventCalendar endTimestamp = gcLog.getEndTimeStamp();
				if (endTimestamp != null && endTimestamp.getDateFormat() == GCEventDateFormat.ABSOLUTE) {
					gcStatistics.setEndTimestamp(endTimestamp.toStringWithTZString());
				}
			} catch (Exception e) {
				s_logger.error("Failed to get calculate creation/Promotion Rate: " + 
						ExceptionUtil.getDetails(e));
			}
			
			// Rates are cut to whole bytes before formatting.
			String avgAllocationRate = BytesFormatter.toString((long)creationRate, isNormalizedUnits);
			String avgPromotionRate = BytesFormatter.toString((long)promotionRate, isNormalizedUnits);
			
			// If BytesFormatter answers "n/a" the rate becomes null; otherwise "/sec" is appended,
			// e.g. a formatted 500,000 bytes becomes that string followed by /sec.
			if (!"n/a".equals(avgAllocationRate)) {
				avgAllocationRate += "/sec";
			} else {
				avgAllocationRate = null;
			}
			if (!"n/a".equals(avgPromotionRate)) {
				avgPromotionRate += "/sec";
			} else {
				avgPromotionRate = null;
			}
			
			gcStatistics.setTotalCreatedBytes(
					BytesFormatter.toString(heapStats.getTotalCreatedObjectsSize(), isNormalizedUnits));
			gcStatistics.setTotalPromotedSize(
					BytesFormatter.toString(heapStats.getTotalPromotedObjectsSize(), isNormalizedUnits));
			gcStatistics.setMeasurementDuration(GCUtil.toJVMDurationPrettyFormat(gcLog, isNormalizedUnits));
			gcStatistics.setAvgAllocationRate(avgAllocationRate);
			gcStatistics.setAvgPromotionRate(avgPromotionRate);
			
			// Detail fields are filled only when at least one minor GC happened. Each time is
			// multiplied by 1000 before DataFormatter.prettyTime, e.g. 0.25 becomes 250, while the
			// standard deviation takes the raw list of GC times.
			if (source.getYoungGCCount() > 0) {
				gcStatistics.setMinorGCCount(String.valueOf(source.getYoungGCCount()));
				gcStatistics.setMinorGCReclaimedSize(
							BytesFormatter.toString(source.getYoungGCReclaimedSize(), isNormalizedUnits));
				gcStatistics.setMinorGCTotalTime(
						DataFormatter.prettyTime(source.getYoungGCCumulativeTime() * 1000, isNormalizedUnits));
				gcStatistics.setMinorGCAvgTime(
						DataFormatter.prettyTime(source.getYoungGCAvgTime() * 1000, isNormalizedUnits));
				gcStatistics.setMinorGCAvgTimeStdDeviation(
						com.renvalor.util.Statistics.computeStdDev(source.getYoungGCTimes(), isNormalizedUnits));
				gcStatistics.setMinorGCMinTIme(
						DataFormatter.prettyTime(source.getYoungGCMinTime() * 1000, isNormalizedUnits));	
				gcStatistics.setMinorGCMaxTime(
						DataFormatter.prettyTime(source.getYoungGCMaxTime() * 1000, isNormalizedUnits));
				// The average interval divides the total young GC interval by the count of valid
				// intervals, not by the GC count.
				gcStatistics.setMinorGCIntervalAvgTime(
						com.renvalor.util.Statistics.computeAvgTime(
								source.getTotalYoungGCInterval(), 
								source.getValidYoungGCIntervalCount(), isNormalizedUnits));
			} else {
				// With no minor GCs only the count "0" is set and the other minor fields stay
				// null.
				gcStatistics.setMinorGCCount("0");
			}
			
			// Full GCs follow the same rules as the minor GC block: details only for a positive
			// count, and times scaled by 1000.
			if (source.getFullGCCount() > 0) {				
				gcStatistics.setFullGCCount(String.valueOf(source.getFullGCCount()));
				gcStatistics.setFullGCReclaimedSize(
					BytesFormatter.toString(source.getFullGCReclaimedSize(), isNormalizedUnits));
				gcStatistics.setFullGCTotalTime(
					DataFormatter.prettyTime(source.getFullGCCumulativeTime() * 1000, 
							isNormalizedUnits));
				gcStatistics.setFullGCAvgTime(
						DataFormatter.prettyTime(source.getFullGCAvgTime() * 1000, isNormalizedUnits));
				gcStatistics.setFullGCAvgTimeStdDeviation(
						com.renvalor.util.Statistics.computeStdDev(source.getFullGCTimes(), isNormalizedUnits));
				gcStatistics.setFullGCMinTIme(
						DataFormatter.prettyTime(source.getFullGCMinTime() * 1000, isNormalizedUnits));
				gcStatistics.setFullGCMaxTime(
						DataFormatter.prettyTime(source.getFullGCMaxTime() * 1000, isNormalizedUnits));
				gcStatistics.setFullGCIntervalAvgTime(
						com.renvalor.util.Statistics.computeAvgTime(
							source.getTotalFullGCInterval(), 
							source.getValidFullGCIntervalCount(), isNormalizedUnits));
			} else {
				gcStatistics.setFullGCCount("0");
			}
		} catch(Exception e) {
			s_logger.error("Failed to buildGCStatistics : " + ExceptionUtil.getDetails(e));			
		}
		return gcStatistics;
	}
	
	/**
	 * Null when the log recorded no allocation stall stats. Times use the same times-1000 scaling
	 * as the GC statistics, and the standard deviation takes the raw stall times.
	 */
	public static AllocationStall buildAllocationStall(GCAnalysisResult result, boolean isNormalizedUnits) {
		try {
			GCTimeStats source = result.getJVMHeapStats().getAllocationStallStats();
			if (source == null) {
				return null;
			}
			AllocationStall target = new AllocationStall();
			target.setTotalTime(DataFormatter.prettyTime(source.getTotalTime() * 1000, isNormalizedUnits));
			target.setAvgTime(DataFormatter.prettyTime(source.getAvgTime() * 1000, isNormalizedUnits));
			target.setMinTime(DataFormatter.prettyTime(source.getMinTime() * 1000, isNormalizedUnits));
			target.setMaxTime(DataFormatter.prettyTime(source.getMaxTime() * 1000, isNormalizedUnits));
			target.setStdDevTime(com.renvalor.util.Statistics.computeStdDev(source.getGcTimes(), isNormalizedUnits));
			return target;
		} catch(Exception e) {
			s_logger.error("Failed to buildAllocationStall: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * Processes its own ThroughputHTMLBuilder, separate from the one in buildProblems, and reads
	 * average and maximum latency directly from the result.
	 */
	public static KPI buildGCKPI(GCAnalysisResult result, HttpServletRequest request) {
		KPI gcKPI = new KPI();
		try {
			ThroughputHTMLBuilder throughputHTMLBuilder = new ThroughputHTMLBuilder();
			throughputHTMLBuilder.process(result, request);
			Float throughput = KPIHTMLBuilder.calculateThroughputFloat(throughputHTMLBuilder);
			Float avgPauseTime = KPIHTMLBuilder.computeAvgLatency(result);
			Float maxPauseTime = KPIHTMLBuilder.computeMaxLatency(result);
			// The setters run only after all three values are computed, so any exception leaves
			// every KPI field unset while a non-null KPI is still returned.
			gcKPI.setThroughputPercentage(throughput);
			gcKPI.setAveragePauseTime(avgPauseTime);
			gcKPI.setMaxPauseTime(maxPauseTime);
		} catch(Exception e) {
			s_logger.error("Failed to buildGCKPI: " + ExceptionUtil.getDetails(e));
		}
		return gcKPI;
	}
	
}
