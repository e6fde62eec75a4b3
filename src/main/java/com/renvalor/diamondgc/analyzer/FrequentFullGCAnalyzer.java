/*
 * Flags a GC log as having frequent full GCs by counting its FULL events and dividing that count
 * by the run time in whole hours, taken from GCUtil's duration text. It answers TRUE only when the
 * rate is above one per hour. A null log or event list gives null, and any failure gives FALSE.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//detect frequent full GCs
public class FrequentFullGCAnalyzer extends BaseDiamondGCAnalyzer {
	private final static Logger s_logger = LogManager.getLogger(FrequentFullGCAnalyzer.class);
	
	/**
	 * The comparison is strict, so 6 full GCs over 6 hours (exactly 1.0 per hour) is not flagged.
	 */
	public final static float FREQUENT_FULL_GC_THRESHOLD_PER_HR = 1.0f;
	
	@Override
	public Boolean doAnalyze(GCLog gcLog) {
		if (gcLog == null) {
			return null;
		}
		
		List<GCEvent> gcEvents = gcLog.getGcEvents();
		// An empty list passes this check and counts zero full GCs, which gives FALSE rather than
		// null.
		if (gcEvents == null) {
			return null;
		}
		
		return isFrequentGCHappening(gcLog);
	}
	
	//frequency: The number of full GCs in one hour exceeds certain threshold
	protected Boolean isFrequentGCHappening(GCLog gcLog) {
		List<GCEvent> gcEvents = gcLog.getGcEvents();
		int totalFullGC=0;
		try{
			for (GCEvent gcEvent:gcEvents) {
				if (gcEvent.getGcEventType() == GCEventType.FULL) {
		    		totalFullGC++;
		    	}
		    }
		    
			// Only durations ending in " hrs" are rated, using the number before the first space;
			// any other form falls through to FALSE.
			String duration = GCUtil.toJVMDuration(gcLog);
		    if (duration.endsWith(" hrs")){
		    	int endIndex=duration.indexOf(" ");
		    	int durationInHours=Integer.valueOf(duration.substring(0,endIndex));
		    	// Logs under 6 hours are skipped: 11 full GCs over 6 hrs is 1.8 per hour, which is flagged.
		    	if (durationInHours>=JVM_RUN_TIME_DURATION_THRESHOLD_HR && ((float) totalFullGC/durationInHours)>FREQUENT_FULL_GC_THRESHOLD_PER_HR) {
		    		return Boolean.TRUE;
		    	}
		    }
		}catch(Exception e) {
				s_logger.error("FrequentFullGCAnalyzer failed because of: "+ExceptionUtil.getDetails(e));
		}
	    
	    return Boolean.FALSE;
	}
}
