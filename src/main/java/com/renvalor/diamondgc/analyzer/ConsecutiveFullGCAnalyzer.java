/*
 * Scans a GC log in order for streaks of costly full GCs, reporting each streak of at least
 * MAX_REPEATED_FULL_GC_COUNT such events and whether a reported streak reaches the last event. A
 * full GC counts only if its real time exceeds FULL_GC_THRESHOLD_SEC. A long enough gap to the
 * previous costly full GC closes a streak, and in some cases young events do too.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.ConsecutiveFullGCStats;
import com.renvalor.diamondgc.entity.ConsecutiveGCEvent;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.util.GCUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConsecutiveFullGCAnalyzer extends BaseDiamondGCAnalyzer {
	
	public static final int MAX_REPEATED_FULL_GC_COUNT = 6;
	
	public static final int GAP_BETWEEN_FULL_GC = 600000; // 10 MIN
	public static final int G1_GAP_BETWEEN_FULL_GC = 60000; //1 MIN
	public static final float FULL_GC_THRESHOLD_SEC = 0.05f;
	
	/**
	 * G1 and IBM logs get a one-minute window, all others ten minutes; the value is in
	 * milliseconds, compared against GCUtil.timeDiffInMs.
	 */
	public int getAcceptableWindowBetweenFullGC(GCLog gcLog) {
		return gcLog.isG1GCLog() || gcLog.isIBMGCLog() ? G1_GAP_BETWEEN_FULL_GC : GAP_BETWEEN_FULL_GC;
	}
	
	/**
	 * Returns false for a null event or one with no time, and true only when the real time is
	 * strictly above 0.05 s, so exactly 0.05 does not count.
	 */
	public static boolean isGCTimeGreaterThanThreshold(GCEvent gcEvent) {
		if (gcEvent == null)
			return Boolean.FALSE;
		
		float gcTime = gcEvent.getGcTime() != null ? gcEvent.getGcTime().getRealTime() : 0 ;
		
		if (gcTime > FULL_GC_THRESHOLD_SEC)
			return Boolean.TRUE;
		else
			return Boolean.FALSE;
	}

	@Override
	public ConsecutiveFullGCStats doAnalyze(GCLog gcLog) {
		if (gcLog == null){
			return null;
		}
		
		List<GCEvent> gcEvents = gcLog.getGcEvents();
		if (gcEvents == null) {
			return null;
		}
		
		int consecutiveFullGCCount = 0;
		int consecutiveYoungGCCount = 0;		
		List<GCEvent> consecutiveFullGCEvents = new ArrayList<GCEvent>();
		
		GCEvent startEvent = null;
		GCEvent prevFullGCEvent = null;
		
		Boolean isProblemAtEnd = Boolean.FALSE;
		
		List<ConsecutiveGCEvent> repeatedFullGCEvents = new ArrayList<ConsecutiveGCEvent>();
		
		Iterator<GCEvent> iterator = gcEvents.iterator();
		boolean isLastEvent = Boolean.FALSE;
		while (iterator.hasNext()) {
			GCEvent gcEvent = iterator.next();
			
			isLastEvent = (!iterator.hasNext());
			
			if (gcEvent.getGcEventType() == GCEventType.FULL && isGCTimeGreaterThanThreshold(gcEvent)) { 
				// A gap of at least the window closes the current streak: it is recorded if long
				// enough, then reset, and this event only becomes the reference point for the next
				// gap.
				if (prevFullGCEvent != null && GCUtil.timeDiffInMs(prevFullGCEvent, gcEvent) >= getAcceptableWindowBetweenFullGC(gcLog)) {
					if (consecutiveFullGCCount >= MAX_REPEATED_FULL_GC_COUNT) {
						repeatedFullGCEvents.add(new ConsecutiveGCEvent(startEvent, consecutiveFullGCEvents, consecutiveFullGCCount));
					}
						
					consecutiveFullGCCount = 0;				
					consecutiveFullGCEvents.clear();
					

					prevFullGCEvent = gcEvent; 
					continue;
				} 
					
				consecutiveFullGCCount ++;
				consecutiveYoungGCCount = 0;
				consecutiveFullGCEvents.add(gcEvent);

				if (consecutiveFullGCCount == 1) {
					startEvent = gcEvent;
				} 
				
				// A streak still open at the final event is recorded here, since the loop gives no
				// later chance, and isProblemAtEnd marks it.
				if (isLastEvent && consecutiveFullGCCount >= MAX_REPEATED_FULL_GC_COUNT) {
					repeatedFullGCEvents.add(new ConsecutiveGCEvent(startEvent, consecutiveFullGCEvents, consecutiveFullGCCount));
					isProblemAtEnd = Boolean.TRUE;
				}
					
				prevFullGCEvent = gcEvent;		
				continue;
				
			} 
			
			// Full GCs at or below the threshold are skipped entirely: they neither count nor
			// break a streak.
			if (gcEvent.getGcEventType() == GCEventType.FULL) {
				continue;
			}
			
			
			// Recording resets the count and the event list, so the next run starts empty.
			if (consecutiveFullGCCount >= MAX_REPEATED_FULL_GC_COUNT) {
				repeatedFullGCEvents.add(new ConsecutiveGCEvent(startEvent, consecutiveFullGCEvents, consecutiveFullGCCount));
				consecutiveFullGCCount = 0;
				consecutiveFullGCEvents.clear();
			} 

			consecutiveYoungGCCount ++;
			// For G1 and IBM logs young events never reset a shorter streak; for other logs two
			// young events since the last counted full GC reset it. So full, full, young, young,
			// full leaves a count of 1 on a CMS log but 3 on a G1 log.
			if (gcLog.isG1GCLog() || gcLog.isIBMGCLog()) {
				continue;
			}
			
			if (consecutiveYoungGCCount < 2) {
				continue;
			}
			
			consecutiveFullGCCount = 0;				
			consecutiveFullGCEvents.clear();
		}
		
		return new ConsecutiveFullGCStats(repeatedFullGCEvents, isProblemAtEnd);
	}

}
