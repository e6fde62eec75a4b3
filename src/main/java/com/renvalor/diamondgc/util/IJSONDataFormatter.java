/*
 * Common contract for the GC data formatters: init receives the event total, the allowed count and
 * the heap stats, maskEvent decides whether to skip an event, and the build methods render dates
 * and points.
 */
package com.renvalor.diamondgc.util;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.JVMHeapStats;

import java.util.Calendar;

public interface IJSONDataFormatter {
	public String buildDateString(Calendar when, Boolean isAbsolute);
	
	public String buildDataPoint(String dateString, String yValue, String formatType);
	
	public boolean maskEvent(GCEvent gcEvent);
	
	public void init(int totalGCEvents, int allowedEvents, JVMHeapStats heapStats);
}
