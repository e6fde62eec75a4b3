/*
 * Builds JVM tuning recommendations from the collector type, command-line flags, heap peaks and GC
 * cause rows of a parsed log. Flag- and collector-based advice is always evaluated. Sizing advice
 * is added only when the log spans at least JVM_RUN_TIME_DURATION_THRESHOLD_HR hours, and then
 * each region whose peak stays under 60 percent of its size is suggested for lowering. Heap stats,
 * cause rows and the request must be set before doAnalyze: the heap stats are read directly once
 * the duration check passes, and the request is handed to the recommendation builders.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.entity.CommandLineFlags;
import com.renvalor.diamondgc.entity.GCCauseDisplayData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.solution.RecommendationBuilder;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.framework.BusinessOppurtunity;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JVMSettingsAnalyzer extends BaseDiamondGCAnalyzer{

	private final static Logger s_logger = LogManager.getLogger(JVMSettingsAnalyzer.class);
	
	private JVMHeapStats heapStats;
	/**
	 * Used only to withhold the Metaspace advice when a Metadata GC threshold cause is present.
	 */
	private List<GCCauseDisplayData> gcCauseStats;
	/**
	 * Passed through to RecommendationBuilder for the flag and G1 recommendations.
	 */
	private HttpServletRequest request;

	/**
	 * A region is a lowering candidate when its peak use is below this percentage of its size.
	 */
	public static final int PEAK_LIMIT_PERCENTAGE = 60;
	public static final String YOUNG_GENERATION = "Young Generation";
	public static final String OLD_GENERATION = "Old Generation";
	public static final String PERM_GENERATION = "Perm Generation";
	public static final String METASPACE = "Metaspace";
	public static final String OVERALL_HEAP = "Heap";
	
	public static final String USE_STRING_DEDUPLICATION = "UseStringDeduplication";
	public static final String USE_GCLOG_FILE_ROTATION = "UseGCLogFileRotation";
	public static final String USE_CMS = "UseConcMarkSweepGC";
	public static final String USE_COMPRESSED_OOPS = "UseCompressedOops";

	/**
	 * A null size means the region is absent, and a percentage of -1 is treated as not computable;
	 * both give false. Example: a reported peak share of 30 is below 60 and returns true, while 70
	 * returns false.
	 */
	public boolean canLower(Long genSize,Long peakSize){
		if(genSize == null){
			return Boolean.FALSE;
		}
		float peakPercentage = DataFormatter.percentage(peakSize, genSize);
		if(peakPercentage == -1){
			return Boolean.FALSE;
		}
		return (peakPercentage < JVMSettingsAnalyzer.PEAK_LIMIT_PERCENTAGE);
	}
	
	@Override
	public Object doAnalyze(GCLog gcLog) {
		List<Recommendation> recommendations = new ArrayList<Recommendation>();
		
		if(gcLog.isG1GCLog()){
			if(!CommandLineFlags.contains(gcLog.getCommandLineFlags(), USE_STRING_DEDUPLICATION)){
				recommendations.add(RecommendationBuilder.stringDeDup(request));
				s_logger.info(BusinessOppurtunity.STRING_DEDUPLICATION.logMessage());
			}
			recommendations.add(RecommendationBuilder.importantG1arguments(request));
			s_logger.info(BusinessOppurtunity.IMPORTANT_G1_ARGUMENTS.logMessage());
		}
		if(CommandLineFlags.contains(gcLog.getCommandLineFlags(), USE_CMS) || gcLog.isCMSGCLog()){
			recommendations.add(RecommendationBuilder.cmsDeprecated(request));
			s_logger.info(BusinessOppurtunity.CMS_DEPRECATED.logMessage());
		}
		if(CommandLineFlags.contains(gcLog.getCommandLineFlags(), USE_GCLOG_FILE_ROTATION)){
			recommendations.add(RecommendationBuilder.gcLogFileRotation(request));
			s_logger.info(BusinessOppurtunity.USE_GCLOG_FILE_ROTATION.logMessage());
		}
		if(CommandLineFlags.contains(gcLog.getCommandLineFlags(), USE_COMPRESSED_OOPS)){
			recommendations.add(RecommendationBuilder.compressedOOps(request));
			s_logger.info(BusinessOppurtunity.USE_COMPRESSED_OOPS.logMessage());
		}
		
		// Sizing advice needs a long run. A duration such as "26 hrs" passes and is parsed to 26
		// from the text before the first space. Any other unit ends the analysis with the flag
		// advice only.
		String duration = GCUtil.toJVMDuration(gcLog);
		if (!duration.endsWith(" hrs")) {
			return recommendations;
		}
		int endIndex = duration.indexOf(" ");
		int durationInHours = Integer.valueOf(duration.substring(0,endIndex));
		if(durationInHours < JVM_RUN_TIME_DURATION_THRESHOLD_HR){
			return recommendations;
		}
		
		// Young and old generation lowering is skipped for G1, which instead gets one note if a
		// young or old size was configured explicitly.
		if(!gcLog.isG1GCLog()){
			if(canLower(heapStats.getYoungGenSize(), heapStats.getPeakYoungGenSize()))	{		
				float youngPeakPercentage = DataFormatter.percentage(heapStats.getPeakYoungGenSize(),
						heapStats.getYoungGenSize());
				recommendations.add(RecommendationBuilder.buildHeapRecommendation(YOUNG_GENERATION,youngPeakPercentage));
				s_logger.info(BusinessOppurtunity.LOWER_GEN_SIZE.logMessage());
			}
			if(canLower(heapStats.getOldGenSize(),heapStats.getPeakOldGenSize())){
				float oldGenPeakPercentage = DataFormatter.percentage(heapStats.getPeakOldGenSize(),
						heapStats.getOldGenSize());
				recommendations.add(RecommendationBuilder.buildHeapRecommendation(OLD_GENERATION,oldGenPeakPercentage));
				s_logger.info(BusinessOppurtunity.LOWER_GEN_SIZE.logMessage());
			}
		} 
		if(gcLog.isG1GCLog()){
			CommandLineFlags cmdLineFlags = gcLog.getCommandLineFlags();
			if((cmdLineFlags != null) && (cmdLineFlags.getConfiguredYoungGenSize() != null 
					|| cmdLineFlags.getConfiguredOldGenSize() != null)){
				recommendations.add(RecommendationBuilder.G1_GEN_CONFIGURED);
				s_logger.info(BusinessOppurtunity.G1_GENERATIONAL_SPACE_CONFIGURED.logMessage());
			}
		}
		
		// The perm, Metaspace and overall heap checks run for every collector.
		if(canLower(heapStats.getPermGenSize(),heapStats.getPeakPermGenSize())){
			float permGenPeakPercentage = DataFormatter.percentage(heapStats.getPeakPermGenSize(),
					heapStats.getPermGenSize());
			recommendations.add(RecommendationBuilder.buildHeapRecommendation(PERM_GENERATION,permGenPeakPercentage));
			s_logger.info(BusinessOppurtunity.LOWER_GEN_SIZE.logMessage());
		}
		
		// Metaspace lowering is withheld whenever any cause row is a Metadata GC threshold.
		if(canLower(heapStats.getMetaSpaceSize(),heapStats.getPeakMetaSpaceSize())
				&& !isMetaDataGCThreshold()){
			float metaSpacePercentage = DataFormatter.percentage(heapStats.getPeakMetaSpaceSize(),
					heapStats.getMetaSpaceSize());
			recommendations.add(RecommendationBuilder.buildHeapRecommendation(METASPACE,metaSpacePercentage));
			s_logger.info(BusinessOppurtunity.LOWER_GEN_SIZE.logMessage());
		}
		
		if(canLower(heapStats.getOverallSize(),heapStats.getPeakOverallSize())){
			float overallPeakPercentage = DataFormatter.percentage(heapStats.getPeakOverallSize(),
					heapStats.getOverallSize());
			recommendations.add(RecommendationBuilder.buildHeapRecommendation(OVERALL_HEAP,overallPeakPercentage));
			s_logger.info(BusinessOppurtunity.LOWER_GEN_SIZE.logMessage());
		}
		
		return recommendations;
	}



	/**
	 * Null or empty rows give false. The synthetic Others and Total rows carry no cause object and
	 * never match.
	 */
	private boolean isMetaDataGCThreshold() {
		if(gcCauseStats == null || gcCauseStats.size() == 0){
			return Boolean.FALSE;
		}
		for(GCCauseDisplayData gcCauseDisplayData : gcCauseStats){
			if(gcCauseDisplayData.getoGCCauseType() == GCCauseType.METADATA_GC_THRESHOLD){
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
	
	public JVMHeapStats getHeapStats() {
		return heapStats;
	}

	public void setHeapStats(JVMHeapStats heapStats) {
		this.heapStats = heapStats;
	}


	public void setGCCauseStats(List<GCCauseDisplayData> gcCauseStats) {
		this.gcCauseStats = gcCauseStats;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

}
