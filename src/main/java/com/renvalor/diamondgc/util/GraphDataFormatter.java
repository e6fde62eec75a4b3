/*
 * Renders chart points as JavaScript object literals whose x value is a new Date(...) call, and
 * thins young GC events on large logs. init must run first, because it sets the event total, the
 * heap stats and the keep-one-in-N interval that maskEvent reads. When more than 10000 events were
 * counted, maskEvent keeps events that report a metaspace or perm gen size. It also keeps young
 * events at or above the 80 percent young GC time figure and every maskCount-th remaining young
 * event. All non-young events are kept.
 */
package com.renvalor.diamondgc.util;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.util.ExceptionUtil;

import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GraphDataFormatter implements IJSONDataFormatter {
	private static final Logger s_logger = LogManager.getLogger( GraphDataFormatter.class );
	
	public static final int GC_EVENTS_THRESHOLD = 10000;
	private int totalGCEvents;
	private int  maskCount;
	private long youngGCEventCount;
	private JVMHeapStats heapStats;
	public static final int RECLAIMED_PERCENTAGE = 10; 
	
	/**
	 * Integer division runs before Math.round, so the fraction is already gone: 25000 events with
	 * 10000 allowed give 2, not 3. A zero allowedEvents throws ArithmeticException, which is
	 * logged and turned into 1.
	 */
	public int computeMaskEventCount(int totalEventCount, int allowedEvents) {
		try {
			return (Math.round( totalEventCount / allowedEvents));
		} catch ( Exception e ) {
			s_logger.error( "Failed to computeMaskEventCount: " + ExceptionUtil.getDetails( e ) );
		}
		
		return 1;
	}
	
	
	@Override
	public void init(int totalGCEvents, int allowedEvents, JVMHeapStats heapStats) {
		this.totalGCEvents = totalGCEvents;
		this.maskCount = computeMaskEventCount(totalGCEvents, allowedEvents);
		this.heapStats = heapStats;
		this.youngGCEventCount = 0;
	}
	
	@Override
	public boolean maskEvent(GCEvent gcEvent) {
		if (totalGCEvents > GC_EVENTS_THRESHOLD) {
			if ( isPermOrMetaSpaceReported( gcEvent ) ) {
				return Boolean.FALSE;
			}
			
			if ( gcEvent.getGcType() == GCEventType.YOUNG) {
				try	{
					if (gcEvent.getGcTime().getRealTime() >= heapStats.getGCStats().getYoungGCMaxTime80Percent()) {
						return Boolean.FALSE;
					}
				} catch (Exception e) {
					// timing data unavailable: fall through to regular masking
				}
				
				// The counter is pre-incremented and carries over between calls: with maskCount 3,
				// two young events are masked, the third is kept and the counter resets. A
				// maskCount of 1 or less keeps every young event.
				if (++youngGCEventCount < this.maskCount) {
					return Boolean.TRUE;
				}
				youngGCEventCount = 0;
			}
		}
		return Boolean.FALSE;
	}
	
	public boolean isPermOrMetaSpaceReported(GCEvent gcEvent) {
		if (gcEvent == null) {
			return Boolean.FALSE;
		}
		if (gcEvent.getMetaSpaceSize() != null) {
			return Boolean.TRUE;
		}
		if (gcEvent.getPermGenSize() != null) {
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
	}
	
	@Override
	public String buildDateString(Calendar when, Boolean isAbsolute) {
		StringBuilder dateString = new StringBuilder();
		if (when == null) {
			return dateString.toString();
		}
		// The month is left zero-based as Calendar returns it, which matches the JavaScript Date
		// constructor; milliseconds are dropped.
		dateString.append("new Date(").append(when.get(Calendar.YEAR)).append(',')
		.append(when.get(Calendar.MONTH)).append(',')
		.append(when.get(Calendar.DATE)).append(',')
		.append(when.get(Calendar.HOUR_OF_DAY)).append(',')
		.append(when.get(Calendar.MINUTE)).append(',')
		.append(when.get(Calendar.SECOND)).append(')');
		return dateString.toString();
	}
	
	@Override
	public String buildDataPoint(String dateString, String yValue, String formatType) {
		StringBuilder builder = new StringBuilder();
		// { x: <dateString>, y: <yValue><formatType> },
		builder.append( "{ x: ").append(dateString)
		.append(", y: ")
		.append(yValue).append(formatType).append(" },");
		return builder.toString();
	}
	
}
