/*
 * Builds a JVMHeapStats summary from a parsed GC log. Generation sizes start from the command-line
 * flags. The events are then walked in order: each one can raise the allocated and peak sizes per
 * area, add to the GC counts and times, and add to the running sums of created and promoted bytes.
 * After the loop, averages and pause/concurrent time stats are derived from those totals, then
 * tenuring averages, allocation stall stats, the pause-graph flag and a G1 old-gen fallback. When
 * the log carries jstat metrics, GC counts and cumulative times come from jstat, and events only
 * add their times.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.CommandLineFlags;
import com.renvalor.diamondgc.entity.CumulativeAgeData;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.JStatMetrics;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.SimpleEvent;
import com.renvalor.diamondgc.entity.TenuringSummaryData;
import com.renvalor.diamondgc.entity.UCCR;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no state between runs except one long field that no shown method reads, so all results
 * live in the JVMHeapStats built per doAnalyze call.
 */
public class HeapStatsComputer extends BaseDiamondGCAnalyzer {

	private static final Logger s_logger = LogManager.getLogger(HeapStatsComputer.class);
	
	public HeapStatsComputer() {
	}
	
	@Override
	public JVMHeapStats doAnalyze(GCLog gcLog) {		
		JVMHeapStats         jvmHeapStats        = new JVMHeapStats();
		
		// Runs before the empty-log check, so a log with flags but no events still returns the
		// configured sizes; it also sets the baseline that computeAllocatedAndPeakSize later only
		// raises.
		initializeConfiguredHeapSizes(gcLog, jvmHeapStats);
				
		if ((gcLog == null) || (gcLog.getGcEvents() == null) || (gcLog.getGcEvents().size() == 0)) {
			return jvmHeapStats;
		}
		
		Long                 totalCreatedObjectsSize  = new Long(0L);
		Long                 promotedObjectSize       = new Long(0L);
		List<GCEvent>        gcEvents                 = null;
		boolean              useMetaspaceUCCR         = gcLog.isMetaspaceUCCRPresent();

		// Index of the current event in gcEvents. It picks out the first event and lets
		// createdSize look back at earlier events; it is advanced in the finally block so it stays
		// aligned even when an event throws.
		int counter = 0;
		 
		for (GCEvent gcEvent : gcEvents = gcLog.getGcEvents()) {
			try {
				computeAllocatedAndPeakSize(gcEvent, jvmHeapStats, useMetaspaceUCCR);
				
				computeGCStats(gcLog, gcEvent, jvmHeapStats);
				
				// Everything in the heap before the first event counts as created, e.g. a first
				// start size of 200 MB seeds the total with 200 MB; this event gets no
				// createdObjectsSize of its own.
				if (counter == 0)
				{
					if (gcEvent.getOverallSize().getStartHeapSize() != null)
						totalCreatedObjectsSize    = gcEvent.getOverallSize().getStartHeapSize();

				} else {
					Long createdObjects = 0L;
					
					// Null or negative gaps are dropped, e.g. when the heap looks smaller at this
					// event's start than after the previous one.
					Long createdBetweenEvents = createdSize(gcEvents, gcEvent, counter);
					if ((createdBetweenEvents != null) && (createdBetweenEvents > 0))
					{
						createdObjects += createdBetweenEvents;
					}
					
					// Adds growth during the event itself. For example, a previous end of 300, a
					// start of 500 and an end of 520 give 200 + 20 = 220 created for this event.
					Long createdInCurrentEvents = createdSize(gcEvent);
					if ((createdInCurrentEvents != null) && (createdInCurrentEvents > 0)){
						createdObjects += createdInCurrentEvents;
					}
					
					totalCreatedObjectsSize += createdObjects;
					
					gcEvent.setCreatedObjectsSize(createdObjects);
				}
				// Unlike created size, promotion is counted for the first event too; null, zero or
				// negative values are not added and leave the event's promoted size unset.
				Long pSize = promotedSize(gcEvent);
				if ((pSize != null) &&( pSize > 0)) {
					promotedObjectSize += pSize;
					
					gcEvent.setPromotedObjectsSize(pSize);	
				}
			} catch (Exception e) {
				s_logger.error("Failed in heap stats computer: " +gcEvent+", because: "+ExceptionUtil.getBriefDetails(e));
			} finally
			{
				counter++;
			}
		}
		
		// Prefer the total created bytes reported by the log itself, when present
		if (gcLog.getTotalCreatedBytes()>0)
			jvmHeapStats.setTotalCreatedObjectsSize(gcLog.getTotalCreatedBytes());
		else
			jvmHeapStats.setTotalCreatedObjectsSize(totalCreatedObjectsSize);
		
		jvmHeapStats.setTotalPromotedObjectsSize(promotedObjectSize);
	
		// Must follow the loop because averages divide the finished cumulative times by the
		// finished counts.
		computeGCAverageTime(jvmHeapStats);
		
		computeTenuringDistributionData(gcLog);
		
		computeAllocationStallStats(gcLog, jvmHeapStats);
		
		// Runs after computeGCAverageTime, which replaces the pause stats with ones recomputed
		// from their times; this check reads their count and average.
		determinGCDurationPauseGraphs(gcLog, jvmHeapStats);

		/*
		 * Calculate G1GC oldgen if oldgen is zero
		 */
		if (gcLog.isG1GCLog() && 
				jvmHeapStats.getOverallSize()!=0 && 
				jvmHeapStats.getYoungGenSize()!=0 && 
				jvmHeapStats.getOldGenSize()==0) {
			// G1 fallback, e.g. an overall size of 4096 and a young size of 1024 give an old gen
			// of 3072.
			jvmHeapStats.setOldGenSize(jvmHeapStats.getOverallSize()-jvmHeapStats.getYoungGenSize());
		}

		CommandLineFlags flags = gcLog.getCommandLineFlags();
		// Unlike other areas, a configured metaspace size overrides any larger committed or
		// allocated size seen in events.
		if (flags !=null && flags.getConfiguredMetaSpaceSize()!=null) {
			jvmHeapStats.setMetaSpaceSize(flags.getConfiguredMetaSpaceSize());
		}

		return jvmHeapStats;
	}

	/**
	 * Only ever sets the flag to true: when the overall GC average differs from the pause average
	 * (exact float comparison), or when more GCs were counted than pause samples. With no pause
	 * stats, a zero count or a zero average it leaves the flag as it was.
	 */
	public static void determinGCDurationPauseGraphs(GCLog gcLog, JVMHeapStats jvmHeapStats) {
		GCStats gcStats= jvmHeapStats.getGCStats();
		if (gcStats.getPauseGCTimeStats()==null || gcStats.getPauseGCTimeStats().getCount()==0 ||
				gcStats.getPauseGCTimeStats().getAvgTime()==0) {
			return;
		}
			
		if (gcStats.getGcAvgTime()!=gcStats.getPauseGCTimeStats().getAvgTime()) {
			jvmHeapStats.getGCStats().setPauseGCDurationGraph(Boolean.TRUE);
			return;
		}
		
		if(	gcStats.getGcCount()>gcStats.getPauseGCTimeStats().getCount()) {
			jvmHeapStats.getGCStats().setPauseGCDurationGraph(Boolean.TRUE);
			return;
		}
		
	}	
	
	/**
	 * A missing flag becomes 0, so the first observed size from any event wins the later max
	 * comparisons.
	 */
	protected void initializeConfiguredHeapSizes(GCLog gcLog, JVMHeapStats jvmHeapStats) {
		
		// set the configured heap sizes - if defined in command line flags 
		if ((gcLog == null) || (gcLog.getCommandLineFlags() == null)) {
			return;
		}
		
		CommandLineFlags flags = gcLog.getCommandLineFlags();
		
		jvmHeapStats.setYoungGenSize(flags.getConfiguredYoungGenSize() != null ? flags.getConfiguredYoungGenSize() : 0);
		jvmHeapStats.setOldGenSize(flags.getConfiguredOldGenSize() != null ? flags.getConfiguredOldGenSize() : 0);
		jvmHeapStats.setOverallSize(flags.getConfiguredOverallSize() != null ? flags.getConfiguredOverallSize() : 0);
		jvmHeapStats.setPermGenSize(flags.getConfiguredPermGenSize() != null ? flags.getConfiguredPermGenSize() : 0);
		jvmHeapStats.setMetaSpaceSize(flags.getConfiguredMetaSpaceSize() != null ? flags.getConfiguredMetaSpaceSize(): 0);
	}
	
	/**
	 * Returns null when the current start size or the previous valid size is missing or not
	 * positive, and also when anything throws. The result can be negative; the caller discards it
	 * then. Example: previous after-GC 300 MB, current before-GC 500 MB gives 200 MB.
	 */
	protected Long createdSize(List<GCEvent> gcEvents, GCEvent gcEvent, int counter)
	{
		Long createdObjectsSize = null;
		
		try
		{
			Long previousOverallSize                 = GCUtil.previousValidOverallHeapSize(gcEvents, counter);
			
			// Created Size = Event m, Before GC Overall HeapSize - Event m-1, After GC Overall HeapSize		
			if (((gcEvent.getOverallSize()                   != null)                    &&
				 (gcEvent.getOverallSize().getStartHeapSize() != null)                    &&
		     	 (gcEvent.getOverallSize().getStartHeapSize()  > 0))                      && 
			     ((previousOverallSize                        != null)                    &&
			      (previousOverallSize                         > 0)))
				{
					createdObjectsSize  = gcEvent.getOverallSize().getStartHeapSize() - previousOverallSize;
				}			
		}
		catch(Exception e)
		{
		}
		
		return createdObjectsSize;
	}
	
	/**
	 * Never returns null: it yields end minus start only when the heap grew during the event (e.g.
	 * 500 to 520 gives 20), and 0 for shrinkage, missing sizes or errors.
	 */
	protected Long createdSize(GCEvent gcEvent)
	{
		try
		{
			if (gcEvent == null || gcEvent.getOverallSize() == null) {
				return 0L;
			}
			
			if ( gcEvent.getOverallSize().getStartHeapSize() == null ||  gcEvent.getOverallSize().getEndHeapSize() == null)
			{
				return 0L;
			}
			
			if ( gcEvent.getOverallSize().getEndHeapSize()> gcEvent.getOverallSize().getStartHeapSize()) {
				return  gcEvent.getOverallSize().getEndHeapSize() - gcEvent.getOverallSize().getStartHeapSize() ;
			}
			
		} catch (Exception e) {
			s_logger.error("Failed to computed created objects size in current event: "+ExceptionUtil.getDetails(e));
		}
		
		return 0L;		
	}
	/**
	 * YOUNG: bytes that left young gen but did not leave the heap went to old gen. For example,
	 * young 600 to 100 (500) with overall 900 to 600 (300) gives 200. FULL also needs old-gen
	 * sizes and nets the old-gen reduction out of the overall reduction. Missing overall or young
	 * sizes, a missing old gen on FULL, UNKNOWN events, null start/end values (unboxing throws) or
	 * a null event type all yield null.
	 */
	protected Long promotedSize(GCEvent gcEvent) {
		try
		{
			EventHeapSize overallSize      = gcEvent.getOverallSize();
			EventHeapSize youngGenSize     = gcEvent.getYoungGenSize();

			if ((overallSize == null) || (youngGenSize == null)) {
				return null;
			}
			
			EventHeapSize oldGenSize       = gcEvent.getOldGenSize();
			
			Long promotedSizeValue       = null;
			switch (gcEvent.getGcEventType()) {
			case YOUNG: {
				Long youngGenSizeReduction   = youngGenSize.getStartHeapSize() - youngGenSize.getEndHeapSize();
				Long overallSizeReduction    = overallSize.getStartHeapSize()  - overallSize.getEndHeapSize();
				promotedSizeValue        = youngGenSizeReduction - overallSizeReduction;
				break;
			}
			case FULL: {
				if (oldGenSize == null) {
					return null;
				}		
				Long youngGenSizeReduction   = youngGenSize.getStartHeapSize() - youngGenSize.getEndHeapSize();
				Long oldGenSizeReduction     = oldGenSize.getStartHeapSize() - oldGenSize.getEndHeapSize();
				Long overallSizeReduction    = overallSize.getStartHeapSize()  - overallSize.getEndHeapSize();
				promotedSizeValue            = youngGenSizeReduction - (overallSizeReduction - oldGenSizeReduction);
				break;
			}
			case UNKNOWN:
			default:
				return null;
			}
			
			return promotedSizeValue;
		}
		catch(Exception e)
		{
			s_logger.error(  "Failed in Promoted Size Computation: " +gcEvent+", because: "+ExceptionUtil.getBriefDetails(e));
		}
		
		return null;
	}
	
	/**
	 * Each average is cumulative time divided by count and is only set when the cumulative time is
	 * positive. Pause and concurrent stats are rebuilt from their collected time lists, replacing
	 * the objects that only gathered times during the loop.
	 */
	protected void computeGCAverageTime(JVMHeapStats jvmHeapStats) {
		try {
			GCStats gcStats = jvmHeapStats.getGCStats();
			float   avgTime = 0;
			
			if (gcStats.getGcCumulativeTime() > 0) {
				avgTime = gcStats.getGcCumulativeTime()/gcStats.getGcCount();
				gcStats.setGcAvgTime(avgTime);
			}
			
			if (gcStats.getFullGCCumulativeTime() > 0) {
				avgTime = gcStats.getFullGCCumulativeTime()/gcStats.getFullGCCount();
				gcStats.setFullGCAvgTime(avgTime);
			}
			
			if (gcStats.getYoungGCCumulativeTime() > 0) {
				avgTime = gcStats.getYoungGCCumulativeTime()/gcStats.getYoungGCCount();
				gcStats.setYoungGCAvgTime(avgTime);
			}
			
			if ((gcStats.getPauseGCTimeStats() != null) && (gcStats.getPauseGCTimeStats().getGcTimes() != null)) {
				GCTimeStats pauseTimeStats = GCTimeStatsComputer.computeGCTimeStatsInFloat(gcStats.getPauseGCTimeStats().getGcTimes());
				gcStats.setPauseGCTimeStats(pauseTimeStats);
			}
			
			if ((gcStats.getConcurrentGCTimeStats() != null) && (gcStats.getConcurrentGCTimeStats().getGcTimes() != null)) {
				GCTimeStats concurrentTimeStats = GCTimeStatsComputer.computeGCTimeStatsInFloat(gcStats.getConcurrentGCTimeStats().getGcTimes());
				gcStats.setConcurrentGCTimeStats(concurrentTimeStats);
			}

		} catch (Exception e) {
			s_logger.error("Failed to computeGCAverageTime"+ExceptionUtil.getDetails(e));
		} 
		
	}

	private long pauseTimeLessThanRealTime = 0;
    /*
     * Compute GC Statistics
     */
    protected void computeGCStats(GCLog gcLog, GCEvent gcEvent, JVMHeapStats jvmHeapStats) {
    	try {
			//if there is jstat metrics, use it instead of event
    		if (gcLog.getJstatMetrics()!=null) {
    			computeGCStatsFromJstats(gcLog, gcEvent, jvmHeapStats);
    			return;
    		}
    		
    		
    		GCStats       GCStats          = jvmHeapStats.getGCStats();
			Long          reclaimedSize    = 0L;

			if ((gcEvent.getOverallSize() != null) && 
				(gcEvent.getOverallSize().getStartHeapSize() != null) &&
				(gcEvent.getOverallSize().getEndHeapSize()   != null)) {

				// Can be negative when the heap grew during the event, which lowers the reclaimed
				// total.
				reclaimedSize = gcEvent.getOverallSize().getStartHeapSize() - gcEvent.getOverallSize().getEndHeapSize();	
			}

			GCStats.addTotalReclaimedSize(reclaimedSize);

			if (gcEvent.getGcTime() == null) {
				return;
			}

			// Wall-clock time drives counts, totals and min/max; stop-the-world and concurrent
			// times go to their own stats below.
			float gcTime       = gcEvent.getGcTime().getRealTime();

			GCStats.incrementGCCount();
			GCStats.addTimeSpentInGC(gcTime);
			if (gcTime < GCStats.getRawGCMinTime()) {
				GCStats.setGCMinTime(gcTime);
			}
			if (gcTime > GCStats.getRawGCMaxTime()) {
				GCStats.setGCMaxTime(gcTime);
			}
			GCStats.addGCInterval(gcEvent.getWhen());

			//pauseGCTimeStats need *** stw *** time, if no stw time skip
			if (gcEvent.getGcTime() != null && gcEvent.getGcTime().getSTWTime() != null) {
				if (GCStats.getPauseGCTimeStats() == null) {
					GCStats.setPauseGCTimeStats(new GCTimeStats());
				}
				GCStats.getPauseGCTimeStats().addGCTime(gcEvent.getGcTime().getSTWTime());
			}

			if (gcEvent.getGcTime() != null && gcEvent.getGcTime().getConcurrentTime() != null) {
				if (GCStats.getConcurrentGCTimeStats() == null) {
					GCStats.setConcurrentGCTimeStats(new GCTimeStats());
				}
				jvmHeapStats.getGCStats().getConcurrentGCTimeStats().addGCTime(gcEvent.getGcTime().getConcurrentTime());
			}

			// UNKNOWN events stay in the overall count and time but in neither the young nor the
			// full category.
			switch (gcEvent.getGcEventType()) {
			case YOUNG:
				GCStats.incrementYoungGCCount();
				GCStats.addTimeSpentInYoungGC(gcTime);
				if (gcTime < GCStats.getRawYoungGCMinTime()) {
					GCStats.setYoungGCMinTime(gcTime);
				}
				if (gcTime > GCStats.getRawYoungGCMaxTime()) {
					GCStats.setYoungGCMaxTime(gcTime);
				}
				GCStats.addYoungGCReclaimedSize(reclaimedSize);
				GCStats.addYoungGCInterval(gcEvent.getWhen());
				break;
			case FULL:
				GCStats.incrementFullGCCount();
				GCStats.addTimeSpentInFullGC(gcTime);
				if (gcTime < GCStats.getRawFullGCMinTime()) {
					GCStats.setFullGCMinTime(gcTime);
				}
				if (gcTime > GCStats.getRawFullGCMaxTime()) {
					GCStats.setFullGCMaxTime(gcTime);
				}
				GCStats.addFullGCReclaimedSize(reclaimedSize);
				GCStats.addFullGCInterval(gcEvent.getWhen());
				break;
			case UNKNOWN:
			default:
				break;
			}

    	} catch (Exception e) {
			s_logger.error("Failed to compute GCStats: "+ExceptionUtil.getBriefDetails(e));

    	}
    	
    } 
    
    /**
     * The jstat totals are copied on the first event; each event with a non-zero real time then
     * only adds to the time lists and updates min/max. Events with zero real time are skipped
     * entirely.
     */
    protected void computeGCStatsFromJstats(GCLog gcLog, GCEvent gcEvent, JVMHeapStats jvmHeapStats) {		
    	try {
			GCStats GCStats = jvmHeapStats.getGCStats();
			
			transformJstatsToGCStats(gcLog, GCStats);
			

			if (gcEvent.getGcTime() == null || gcEvent.getGcTime().getRealTime()==0.0f) {
				return;
			}
			
			float gcTime = gcEvent.getGcTime().getRealTime();
			// Counts and cumulative times are not added here. They come from jstat, so averages use
			// the jstat totals; each event's time only joins the list of times.
			GCStats.getGCTimes().add(gcTime);
			
			if (gcTime < GCStats.getRawGCMinTime()) {
				GCStats.setGCMinTime(gcTime);
			}
	
			if (gcTime > GCStats.getRawGCMaxTime()) {
				GCStats.setGCMaxTime(gcTime);
			}
			
			switch (gcEvent.getGcEventType()) {
			case YOUNG:
				GCStats.getYoungGCTimes().add(gcTime);
				if (gcTime < GCStats.getRawYoungGCMinTime()) {
					GCStats.setYoungGCMinTime(gcTime);
				}
				if (gcTime > GCStats.getRawYoungGCMaxTime()) {
					GCStats.setYoungGCMaxTime(gcTime);
				}
				break;
			case FULL:
				GCStats.getFullGCTimes().add(gcTime);
				if (gcTime < GCStats.getRawFullGCMinTime()) {
					GCStats.setFullGCMinTime(gcTime);
				}
				if (gcTime > GCStats.getRawFullGCMaxTime()) {
					GCStats.setFullGCMaxTime(gcTime);
				}
				break;
			case UNKNOWN:
			default:
				break;
			}
    	} catch (Exception e) {
			s_logger.error("Failed to compute GCStats from JStats: "+ExceptionUtil.getDetails(e));
    	}
    	
    } 
   
    protected void transformJstatsToGCStats(GCLog gcLog, GCStats GCStats) {
    	
    	JStatMetrics jstatMetrics = gcLog.getJstatMetrics();
   	
    	// The first call sees a count of 0 and copies the totals; later calls skip once jstat has
    	// set a non-zero count. If jstat reports no GCs, the copy repeats on every event with the
    	// same values.
    	if (GCStats.getGcCount()>0) //if there is GC by event already, skip
    		return;
    	
    	if (jstatMetrics.getFullGCCount()>0) {
			GCStats.setFullGCCount(jstatMetrics.getFullGCCount());
			GCStats.setFullGCCumulativeTime(jstatMetrics.getTotalFullGCTime());
			GCStats.setFullGCAvgTime(jstatMetrics.getTotalFullGCTime()/jstatMetrics.getFullGCCount());
			// The cast binds to getTimestamp() alone, so the timestamp is truncated before it is
			// divided, e.g. 60000 over 30 full GCs gives an interval of 2000.
			GCStats.setTotalFullGCInterval((long) jstatMetrics.getTimestamp()/jstatMetrics.getFullGCCount()); 
    	}

    	if (jstatMetrics.getYoungGCCount()>0) {
			GCStats.setYoungGCCount(jstatMetrics.getYoungGCCount());
			GCStats.setYoungGCCumulativeTime(jstatMetrics.getTotalYoungGCTime());
			GCStats.setYoungGCAvgTime(jstatMetrics.getTotalYoungGCTime()/jstatMetrics.getYoungGCCount());
			GCStats.setTotalYoungGCInterval((long) jstatMetrics.getTimestamp()/jstatMetrics.getYoungGCCount());
		}
    	
    	// Set last from jstat's combined count and time, so the overall figures do not depend on
    	// the young and full branches above.
    	if (jstatMetrics.computeTotalGCCount()>0) {
    		GCStats.setGcCount(jstatMetrics.computeTotalGCCount());
    		GCStats.setGcCumulativeTime(jstatMetrics.computeTotalGCTime());
    		GCStats.setGcAvgTime(jstatMetrics.computeTotalGCTime()/jstatMetrics.computeTotalGCCount()); 
    		GCStats.setTotalGCInterval((long)jstatMetrics.getTimestamp()/jstatMetrics.computeTotalGCCount());
    	}
				
	}

    /*
     * Compute JVM Heap Stats (Allocated and Peak Sizes) from the sizes reported in a GC Event.
     */
    protected void computeAllocatedAndPeakSize(GCEvent gcEvent, JVMHeapStats jvmHeapStats, boolean useMetaspaceUCCR) {
    	
		EventHeapSize               youngGenSize     = gcEvent.getYoungGenSize();		
		EventHeapSize               oldGenSize       = gcEvent.getOldGenSize();
		EventHeapSize               humongousGenSize = gcEvent.getHumongousSize();
		EventHeapSize               permGenSize      = gcEvent.getPermGenSize();
		EventHeapSize               metaSpaceSize    = gcEvent.getMetaSpaceSize();		
		EventHeapSize               overallSize      = gcEvent.getOverallSize();	

		//Young Gen
		if (youngGenSize != null) {

			if ((youngGenSize.getAllocatedSize() != null) && 
					(jvmHeapStats.getYoungGenSize() < youngGenSize.getAllocatedSize() )) {
				jvmHeapStats.setYoungGenSize(youngGenSize.getAllocatedSize());
			}
			
			if ((youngGenSize.getStartHeapSize() != null)&&  
					(jvmHeapStats.getPeakYoungGenSize() < youngGenSize.getStartHeapSize() )) {
				jvmHeapStats.setPeakYoungGenSize(youngGenSize.getStartHeapSize());
			} 
		}

		// Old Generation
		if (oldGenSize != null) {
			if ((oldGenSize.getAllocatedSize() != null) && 
					(jvmHeapStats.getOldGenSize() <  oldGenSize.getAllocatedSize())) {
				jvmHeapStats.setOldGenSize(oldGenSize.getAllocatedSize()); 
			}

			if ((oldGenSize.getStartHeapSize() != null) && 
					(jvmHeapStats.getPeakOldGenSize() <  oldGenSize.getStartHeapSize())) {
				jvmHeapStats.setPeakOldGenSize(oldGenSize.getStartHeapSize());
			}

		}

		// Humongous Generation
		if (humongousGenSize != null) {
			if ((humongousGenSize.getAllocatedSize() != null) && 
					(jvmHeapStats.getHumongousGenSize() <  humongousGenSize.getAllocatedSize() )) {
				jvmHeapStats.setHumongousGenSize(humongousGenSize.getAllocatedSize());
			}

			if ((humongousGenSize.getStartHeapSize() != null) && 
					(jvmHeapStats.getPeakHumongousGenSize() <  humongousGenSize.getStartHeapSize() )) {
				jvmHeapStats.setPeakHumongousGenSize(humongousGenSize.getStartHeapSize());
			}
		}

		// Perm Generation
		if (permGenSize != null) {

			if ((permGenSize.getAllocatedSize() != null) && 
					(jvmHeapStats.getPermGenSize() <  permGenSize.getAllocatedSize())) {
				jvmHeapStats.setPermGenSize(permGenSize.getAllocatedSize());
			}
			
			if ((permGenSize.getStartHeapSize() != null) && 
					(jvmHeapStats.getPeakPermGenSize() <  permGenSize.getStartHeapSize())) {
				jvmHeapStats.setPeakPermGenSize(permGenSize.getStartHeapSize());
			} else if ((permGenSize.getEndHeapSize() != null) && 
					(jvmHeapStats.getPeakPermGenSize() <  permGenSize.getEndHeapSize())) {
				jvmHeapStats.setPeakPermGenSize(permGenSize.getEndHeapSize());
			}
		}
		
		// The choice is made once for the whole log, so when it is true an event with a metaspace
		// size but no UCCR adds nothing to metaspace.
		if (useMetaspaceUCCR) {
			UCCR metaSpaceUCCR  = gcEvent.getMetaSpaceUCCR();
			
			if (metaSpaceUCCR  != null) {
				
				// Committed metaspace stands in for the allocated size and used metaspace for the
				// peak.
				if (jvmHeapStats.getMetaSpaceSize() <  metaSpaceUCCR.getCommitted()) {
					jvmHeapStats.setMetaSpaceSize(metaSpaceUCCR.getCommitted());
				}
				
				if (jvmHeapStats.getPeakMetaSpaceSize() <  metaSpaceUCCR.getUsed()) {
					jvmHeapStats.setPeakMetaSpaceSize(metaSpaceUCCR.getUsed());
				}
				
			}
			
		} else {
			
			if (metaSpaceSize != null) {
				if ((metaSpaceSize.getAllocatedSize() != null) && 
						(jvmHeapStats.getMetaSpaceSize() <  metaSpaceSize.getAllocatedSize() )) {
					jvmHeapStats.setMetaSpaceSize(metaSpaceSize.getAllocatedSize());
				}
				
				if ((metaSpaceSize.getStartHeapSize() != null) && 
						(jvmHeapStats.getPeakMetaSpaceSize() <  metaSpaceSize.getStartHeapSize())) {
					jvmHeapStats.setPeakMetaSpaceSize(metaSpaceSize.getStartHeapSize());
				}
				
			}
		}

		/*
		 * Overall gen
		 */
		if (overallSize != null) {

			if ((overallSize.getAllocatedSize() != null) && 
					(jvmHeapStats.getOverallSize() <  overallSize.getAllocatedSize() )) {
				jvmHeapStats.setOverallSize(overallSize.getAllocatedSize());
			}

			if ((overallSize.getStartHeapSize() != null) && 
					(jvmHeapStats.getPeakOverallSize() <  overallSize.getStartHeapSize() )) {
				jvmHeapStats.setPeakOverallSize(overallSize.getStartHeapSize());
			} 
		}
    }
    	
	/**
	 * Updates the log's age data in place; doAnalyze calls it after the event loop and ignores any
	 * result.
	 */
	protected void computeTenuringDistributionData(GCLog gcLog) {
		
		TenuringSummaryData tenuringData = gcLog.getTenuringSummaryData();
		
		if ((tenuringData == null) || (tenuringData.getCumulativeAgeDatas() == null)) {
			return;
		}
		
		for (Integer ageInt : tenuringData.getCumulativeAgeDatas().keySet()) {
			
			CumulativeAgeData ageData = tenuringData.getCumulativeAgeDatas().get(ageInt);
			
			ageData.computeAverage();
		}
		
	}
	
    /**
     * Null stall events are skipped. A null or empty list leaves the stall stats unset, and any
     * failure is logged, with the stats likewise left unset.
     */
    protected void computeAllocationStallStats(GCLog gcLog, JVMHeapStats jvmHeapStats) {
    	
    	try {
    		List<SimpleEvent> allocationStallEvents = gcLog.getAllocationStalls();
    		
    		if ((allocationStallEvents == null) || (allocationStallEvents.size() == 0)) {
    			return;
    		}
    		
    		List<GCTime> gcTimes = new ArrayList<GCTime>();
    		
    		for (SimpleEvent event : allocationStallEvents) {
    			if (event == null) {
    				continue;
    			}
    			
    			// Only the GCTime is kept; the stats are built from these times alone.
    			gcTimes.add(event.getGCTime());
    		}
    		
    		GCTimeStats allocationStallStats = GCTimeStatsComputer.computeGCTimeStats(gcTimes);
    		
    		jvmHeapStats.setAllocationStallStats(allocationStallStats);
    		
    	} catch (Exception e) {
			s_logger.error("Failed to computeAllocationStallStats: "+ExceptionUtil.getDetails(e));
    	}
    	
    	
    }  
   
}
