/*
 * Collects the run times of CMS collector events into three views: per CMS phase with the time
 * each phase occurred, all pause times, and all concurrent times. computeStatistics walks the
 * events and routes each time through addGCTime into a phase map and into the pause or concurrent
 * list. It then stores the summaries in three fields. doAnalyze always returns null, so callers
 * read results through the getters; these stay null until computeStatistics has run on a CMS log,
 * and a later run replaces them.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.GCTimeGCWhen;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.cms.CMSDetail;
import com.renvalor.diamondgc.entity.cms.CMSPhase;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CMSGCStatsComputer	extends BaseDiamondGCAnalyzer {
	

	private static final Logger s_logger = LogManager.getLogger(CMSGCStatsComputer.class);

	/**
	 * Filled by computeStatistics; one entry per phase that had at least one time.
	 */
	private Map<CMSPhase, GCTimeStats> phasesStats;
	private GCTimeStats pauseGCTimeStats;
	private GCTimeStats concurrentGCTimeStats;

	@Override
	public Object doAnalyze(GCLog gcLog) {
		if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
			return null;
		}
		
		if (!gcLog.isCMSGCLog()) {
			return null;
		}
		
		computeStatistics(gcLog);
		
		return null;
	}
	
	public void computeStatistics(GCLog gcLog) {
		Map<CMSPhase, List<GCTimeGCWhen>> CMSPhaseGCTimes = new HashMap<CMSPhase, List<GCTimeGCWhen>>();
		List<GCTime> pauseGCTimes = new ArrayList<GCTime>();
		List<GCTime> concurrentGCTimes = new ArrayList<GCTime>();
		
		for (GCEvent gcEvent : gcLog.getGcEvents()){
			
			// Each event is handled in its own try block, so a failure on one event is logged and
			// the scan moves on; times already added for that event stay in the lists.
			try {

				GCTime gcTime = null;
				Calendar when = null;
				
				// A young GC with a time is a pause and is finished here; a young GC without a
				// time falls through to the detail checks below.
				if (gcEvent.getGcEventType() == GCEventType.YOUNG) {
					gcTime = gcEvent.getGcTime();
					
					if (gcTime != null) {
						pauseGCTimes.add(gcEvent.getGcTime());
						addGCTime(CMSPhaseGCTimes, CMSPhase.YOUNG_GC, gcEvent.getGcTime(), gcEvent.getWhen());
						continue;
					}
				}
				
				// A full GC without CMS detail is counted as one FULL_GC pause; a full GC that has
				// detail is counted only through its phases below, not as FULL_GC.
				CMSDetail detail = gcEvent.getCMSDetail();
				if (gcEvent.getGcEventType() == GCEventType.FULL && detail == null) {
					pauseGCTimes.add(gcEvent.getGcTime());
					addGCTime(CMSPhaseGCTimes, CMSPhase.FULL_GC, gcEvent.getGcTime(), gcEvent.getWhen());
				}
				
				if (detail == null) {
					continue;
				}
				
				// Each phase below is added only when it and its time are present; its timestamp
				// comes from the phase's when wrapper and is null when that is missing. Initial
				// mark and final remark go to the pause list, the other phases to the concurrent
				// list. For an event with an initial mark of 0.01 and a concurrent mark of 0.2,
				// the pause list gains 0.01, the concurrent list gains 0.2, and each of the two
				// phases gets one entry.
				if (detail.getPauseInitMark() != null) {
					gcTime = detail.getPauseInitMark().getGcTime();
					if (gcTime != null) {
						pauseGCTimes.add(gcTime);
						when = detail.getPauseInitMark().getWhen() != null ? detail.getPauseInitMark().getWhen().getWhen() : null ;
						addGCTime(CMSPhaseGCTimes, CMSPhase.PAUSE_INIT_MARK, gcTime, when);
					}
				}	
				
				if (detail.getConcurrentMark() != null) {
					gcTime = detail.getConcurrentMark().getGcTime();
					if (gcTime != null) {
						concurrentGCTimes.add(gcTime);
						when = detail.getConcurrentMark().getWhen() != null ? detail.getConcurrentMark().getWhen().getWhen() : null ;
						addGCTime(CMSPhaseGCTimes, CMSPhase.CONCURRENT_MARK, gcTime, when);
					}
				}	
				
				if (detail.getConcurrentPreclean() != null) {
					gcTime = detail.getConcurrentPreclean().getGcTime();
					if (gcTime != null) {
						concurrentGCTimes.add(gcTime);
						when = detail.getConcurrentPreclean().getWhen() !=  null ? detail.getConcurrentPreclean().getWhen().getWhen() : null ;
						addGCTime(CMSPhaseGCTimes, CMSPhase.CONCURRENT_PRECLEAN, gcTime, when);
					}
				}
				
				if (detail.getConcurrentAbortablePreClean() != null) {
					gcTime = detail.getConcurrentAbortablePreClean().getGcTime();
					if (gcTime != null) {
						concurrentGCTimes.add(gcTime);
						when = detail.getConcurrentAbortablePreClean().getWhen() != null ? detail.getConcurrentAbortablePreClean().getWhen().getWhen() : null ;
						addGCTime(CMSPhaseGCTimes, CMSPhase.CONCURRENT_ABORTABLE_PRECLEAN, gcTime, when);
					}
				}	
				
				if (detail.getPauseFinalReMark() != null) {
					gcTime = detail.getPauseFinalReMark().getGcTime();
					if (gcTime != null) {
						pauseGCTimes.add(gcTime);
						when = detail.getPauseFinalReMark().getWhen() != null ? detail.getPauseFinalReMark().getWhen().getWhen() : null ;
						addGCTime(CMSPhaseGCTimes, CMSPhase.PAUSE_FINAL_REMARK, gcTime, when);
					}
				}
				
				if (detail.getConcurrentSweep() != null) {
					gcTime = detail.getConcurrentSweep().getGcTime();
					if (gcTime != null) {
						concurrentGCTimes.add(gcTime);
						when = detail.getConcurrentSweep().getWhen() !=  null ? detail.getConcurrentSweep().getWhen().getWhen() : null ;
						addGCTime(CMSPhaseGCTimes, CMSPhase.CONCURRENT_SWEEP, gcTime, when);
					}
				}	
				
				if (detail.getConcurrentReset() != null) {
					gcTime = detail.getConcurrentReset().getGcTime();
					if (gcTime != null) {
						concurrentGCTimes.add(gcTime);
						when = detail.getConcurrentReset().getWhen() != null ? detail.getConcurrentReset().getWhen().getWhen() : null ;
						addGCTime(CMSPhaseGCTimes, CMSPhase.CONCURRENT_RESET, gcTime, when);
					}
				}			
			} catch (Exception e) {
				s_logger.error("Failed to handle the event: " + ExceptionUtil.getDetails(e));
			}

		}
		
		// The per-phase summaries keep timestamps through GCTimeGCWhenStatsComputer, while the
		// pause and concurrent summaries use plain times through GCTimeStatsComputer.
		phasesStats = computePhaseGCTimeStats(CMSPhaseGCTimes);
		pauseGCTimeStats = GCTimeStatsComputer.computeGCTimeStats(pauseGCTimes);
		concurrentGCTimeStats = GCTimeStatsComputer.computeGCTimeStats(concurrentGCTimes);
			
		
	}

	/**
	 * Static and public, so it can summarise any phase-to-times map; the result has one entry per
	 * key of the input.
	 */
	public static Map<CMSPhase, GCTimeStats> computePhaseGCTimeStats(Map<CMSPhase, List<GCTimeGCWhen>> CMSPhaseGCTimes) {
		Map<CMSPhase, GCTimeStats> result = new HashMap<CMSPhase, GCTimeStats>();

		Iterator<CMSPhase> iterator = CMSPhaseGCTimes.keySet().iterator();
		while (iterator.hasNext()) {
			CMSPhase phase= iterator.next();
			List<GCTimeGCWhen> gcTimes = CMSPhaseGCTimes.get(phase);

			result.put(phase, GCTimeGCWhenStatsComputer.computeGCTimeStats(phase, gcTimes));
		}

		return result;
	}
	
	/**
	 * Creates a phase's list on first use, so every list in the map holds at least one entry.
	 */
	private static void addGCTime(Map<CMSPhase, List<GCTimeGCWhen>> CMSPhaseGCTimes, CMSPhase phase,
			GCTime gcTime, Calendar gcWhen) {
		List<GCTimeGCWhen> gcTimesGCWhens = CMSPhaseGCTimes.get(phase);
		if (gcTimesGCWhens == null) {
			gcTimesGCWhens = new ArrayList<GCTimeGCWhen>();
			CMSPhaseGCTimes.put(phase, gcTimesGCWhens);
		}
		
		gcTimesGCWhens.add(new GCTimeGCWhen(gcTime, gcWhen));;
	}
	

	
	/**
	 * @return the phasesStats
	 */
	public Map<CMSPhase, GCTimeStats> getPhasesStats() {
		return phasesStats;
	}

	/**
	 * @return the pauseGCTimeStats
	 */
	public GCTimeStats getPauseGCTimeStats() {
		return pauseGCTimeStats;
	}

	/**
	 * @return the concurrentGCTimeStats
	 */
	public GCTimeStats getConcurrentGCTimeStats() {
		return concurrentGCTimeStats;
	}



}
