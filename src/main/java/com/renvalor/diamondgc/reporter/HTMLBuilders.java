/*
 * Collects the results of a GC analysis for the HTML report: build runs each problem-specific
 * builder on the result, then processErrors turns each builder's output into a flag and a
 * GCProblemType entry, and finally a happy-face verdict is computed. The order in build matters:
 * the throughput builder runs before the three builders that take it as input, every builder is
 * processed before processErrors reads it, and processErrors runs before the premium builder reads
 * gcProblems. GraphDataBuilder reads an instance from the session under HTML_BUILDERS to reuse its
 * time unit.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.entity.GCThreshold;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class HTMLBuilders {
	/**
	 * Session attribute name under which an instance is stored; GraphDataBuilder looks it up by
	 * this key.
	 */
	public static final String HTML_BUILDERS = "HTML_BUILDERS";

	/**
	 * Icon markup strings that differ only in icon class and size (fa-2x, fa-3x, fa-5x), each with
	 * bottom-placed tooltip attributes.
	 */
	public static final String HAPPY_FACE_2X = "<i class=\"fa fa-smile-o fa-2x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
	
	public static final String FROWN_FACE_2X = "<i class=\"fa fa-frown-o fa-2x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
	
	public static final String WARNING_2X = "<i class=\"fa fa-exclamation-triangle fa-2x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";

	public static final String HAPPY_FACE = "<i class=\"fa fa-smile-o fa-3x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
	
	public static final String FROWN_FACE = "<i class=\"fa fa-frown-o fa-3x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
	
	public static final String FROWN_FACE_5X = "<i class=\"fa fa-frown-o fa-5x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";

	public static final String LIGHTBULB_5X = "<i class=\"fa fa-lightbulb-o fa-5x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";

	public GCDurationHTMLBuilder gcDurationHTMLBuilder;
	
	public ConsecutiveFullGCHTMLBuilder consecutiveFullGCHTMLBuilder;
	
	public ThroughputHTMLBuilder throughputHTMLBuilder;
	
	public ApplicationWaitingHTMLBuilder appWaitingHTMLBuilder;

	public SysMoreUserTimeHTMLBuilder sysMoreUserTimeHTMLBuilder;
	
	public MetadataThresholdHTMLBuilder metadataThresholdHTMLBuilder;
	
	public EvacuationFailureIntelligence evacuationFailureIntelligence;
	
	public SafePointHTMLBuilder safePointIntelligence;
	
	public AllocationStallHTMLBuilder allocationStallHTMLBuilder;
	
	public GCCauseHTMLBuilder gcCauseHTMLBuilder;
	
	public PremiumFeatureHTMLBuilder premirumFeatureHTMLBuilder;
	
	/**
	 * Filled only by processErrors and never cleared, so running build twice on one instance adds
	 * the same problems again.
	 */
	public List<GCProblemType> gcProblems = new ArrayList<GCProblemType>();
	
	public boolean isMemoryLeak;

	public boolean isConsecutiveFullGC;

	public boolean isLongPause;

	public boolean isThroughputSuffering;

	public boolean isAppWaitingForResources;

	public boolean isSysMoreThanUserTime;

	public boolean isMetadataGCThresholdHit;

	public boolean isEvacuationFailure;
	
	public boolean isSafePointFailure;

	public boolean isAllocationStall;

	/**
	 * Stays null until processErrors runs.
	 */
	public Boolean isHappyFace;

	/**
	 * Set at the start of build and read back by the duration graphs.
	 */
	public TimeUnitType tu;
	
	public void build(GCAnalysisResult result, GCThreshold threshold, HttpServletRequest request) {
		// Computed first because the GC duration builder is the only one that takes the time unit.
		tu = WebJSONBuilder.durationTimeUnit(result);

		gcDurationHTMLBuilder = new GCDurationHTMLBuilder();
		gcDurationHTMLBuilder.process(result, threshold, tu, request);
		
		consecutiveFullGCHTMLBuilder = new ConsecutiveFullGCHTMLBuilder();
		consecutiveFullGCHTMLBuilder.process(result, request);
		
		throughputHTMLBuilder = new ThroughputHTMLBuilder();
		throughputHTMLBuilder.process(result, request);

		appWaitingHTMLBuilder = new ApplicationWaitingHTMLBuilder();
		// This builder, the sys-more-than-user builder and the safe-point builder all take the
		// processed throughput builder, so it must run before them.
		appWaitingHTMLBuilder.process(result, throughputHTMLBuilder, request);

		sysMoreUserTimeHTMLBuilder = new SysMoreUserTimeHTMLBuilder();
		sysMoreUserTimeHTMLBuilder.process(result, throughputHTMLBuilder, request);

		metadataThresholdHTMLBuilder = new MetadataThresholdHTMLBuilder();
		metadataThresholdHTMLBuilder.process(result);

		evacuationFailureIntelligence = new EvacuationFailureIntelligence();
		evacuationFailureIntelligence.process(result);
		
		safePointIntelligence = new SafePointHTMLBuilder();
		safePointIntelligence.process(result, throughputHTMLBuilder, request);

		allocationStallHTMLBuilder = new AllocationStallHTMLBuilder();
		allocationStallHTMLBuilder.process(result);
		
		gcCauseHTMLBuilder = new GCCauseHTMLBuilder();
		
		// Must run after every builder above has processed the result, because it reads their
		// icons.
		processErrors(result);
		
		premirumFeatureHTMLBuilder = new PremiumFeatureHTMLBuilder();
		premirumFeatureHTMLBuilder.process(gcProblems, result);
	}
	
	/**
	 * Each flag is true when the builder's icon string passes StringUtil.isValid, and problems are
	 * appended in check order; for example, if only a long pause and an allocation stall are
	 * found, gcProblems becomes [LONG_PAUSE, ALLOCATION_STALL].
	 */
	public void processErrors(GCAnalysisResult result) {
		// The memory leak flag comes straight from the analysis result rather than from a builder.
		isMemoryLeak = result.isMemoryLeak();
		if (isMemoryLeak) {
			gcProblems.add(GCProblemType.MEMORY_LEAK);
		}
		
		isConsecutiveFullGC = StringUtil.isValid(consecutiveFullGCHTMLBuilder.fireDrillIcon());
		if (isConsecutiveFullGC) {
			gcProblems.add(GCProblemType.CONS_FULL_GC);
		}
		
		// Long pauses are detected through toLongPauseIcon instead of fireDrillIcon.
		isLongPause = StringUtil.isValid(gcDurationHTMLBuilder.toLongPauseIcon());
		if (isLongPause) {
			gcProblems.add(GCProblemType.LONG_PAUSE);
		}
		
		isThroughputSuffering = StringUtil.isValid(throughputHTMLBuilder.fireDrillIcon());
		if (isThroughputSuffering) {
			gcProblems.add(GCProblemType.THROUGHPUT_SUFFERING);
		}
		
		isAppWaitingForResources = StringUtil.isValid(appWaitingHTMLBuilder.fireDrillIcon());
		if (isAppWaitingForResources) {
			gcProblems.add(GCProblemType.APP_WAITING_RESOURCES);
		}

		isSysMoreThanUserTime = StringUtil.isValid(sysMoreUserTimeHTMLBuilder.fireDrillIcon());
		if (isSysMoreThanUserTime) {
			gcProblems.add(GCProblemType.SYS_MORE_USER_TIME);
		}
		
		isMetadataGCThresholdHit = StringUtil.isValid(metadataThresholdHTMLBuilder.fireDrillIcon());
		if (isMetadataGCThresholdHit) {
			gcProblems.add(GCProblemType.METADATA_THRESHOLD);
		}
		
		isEvacuationFailure = StringUtil.isValid(evacuationFailureIntelligence.fireDrillIcon());
		if (isEvacuationFailure) {
			gcProblems.add(GCProblemType.EVACUATION_FAILURE);
		}

		isSafePointFailure = StringUtil.isValid(safePointIntelligence.fireDrillIcon());
		if (isSafePointFailure) {
			gcProblems.add(GCProblemType.SAFE_POINT_FAILURE);
		}
		
		isAllocationStall = StringUtil.isValid(allocationStallHTMLBuilder.fireDrillIcon());
		if (isAllocationStall) {
			gcProblems.add(GCProblemType.ALLOCATION_STALL);
		}		
		
		// The flags are passed by position and not in the order they were computed (metadata
		// before app-waiting, evacuation before sys-more-than-user), so any edit here must keep
		// GCUtil.isHappyFace's parameter order.
		isHappyFace = GCUtil.isHappyFace(result, throughputHTMLBuilder, isMemoryLeak, isConsecutiveFullGC, isLongPause, isThroughputSuffering, 
				isMetadataGCThresholdHit, isAppWaitingForResources, isEvacuationFailure, isSysMoreThanUserTime, isSafePointFailure, isAllocationStall);
	}
}
