/*
 * Thins events without formatting anything: both build methods return null. After init sets the
 * interval, maskEvent keeps one event in every maskCount, regardless of event type or total.
 */
package com.renvalor.diamondgc.util;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.util.ExceptionUtil;

import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JustMaskDataFormatter implements IJSONDataFormatter {
	private static final Logger s_logger = LogManager.getLogger( JustMaskDataFormatter.class );
	
	private int totalGCEvents;
	private int  maskCount;
	private long eventsCount;
	private JVMHeapStats heapStats;
	
	
	/**
	 * Integer division happens before rounding: 9500 events with 1000 allowed give 9, and zero
	 * allowed is logged and gives 1.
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
		this.eventsCount = 0;
	}
	
	@Override
	public String buildDateString(Calendar calObject, Boolean isAbsolute) {
		return null;
	}

	@Override
	public String buildDataPoint(String dateString, String yValue, String formatType) {
		return null;
	}

	@Override
	public boolean maskEvent(GCEvent gcEvent) {
		// With maskCount 9, eight events are masked and the ninth is kept. The counter resets only
		// here and in init, so init must run again before a new event stream.
		if (++eventsCount < this.maskCount) {
			return Boolean.TRUE;
		}
		eventsCount = 0;
		return Boolean.FALSE;
	}
	
}
