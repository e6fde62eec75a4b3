package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.cms.CMSDetail;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the one FULL event of a CMS old-generation cycle from its phases: it starts at the first phase, its pause
 * (STW) time is the initial mark plus the remark, its concurrent time the sum of the concurrent phases, and its real
 * time both together; the heap goes from the first phase's start size to the last phase's end size.
 */
public class CMSParserHelper {

	/** Attaches the "[Times: user=.. sys=.. real=..]" that follows a phase line; a time already parsed from the phase line keeps its more precise real time. */
	public static void addGCTime(GCPhaseDetail phase, GCTime gcTime) {
		if (phase == null || gcTime == null) {
			return;
		}
		GCTime current = phase.getGcTime();
		if (current == null) {
			phase.setGcTime(gcTime);
			return;
		}
		current.setUserTime(gcTime.getUserTime());
		current.setSysTime(gcTime.getSysTime());
		if (current.getRealTime() <= 0) {
			current.setRealTime(gcTime.getRealTime());
		}
	}

	public static void calibrateFromPhases(GCEvent gcEvent) {
		if (calibrate(gcEvent, true)) {
			gcEvent.setGcEventType(GCEventType.FULL);
		}
	}

	/** The unified-logging form: values the event already got from its own lines are kept. */
	public static void calibrateFromPhasesJava9(GCEvent gcEvent) {
		calibrate(gcEvent, false);
	}

	private static boolean calibrate(GCEvent gcEvent, boolean override) {
		if (gcEvent == null || gcEvent.getCMSDetail() == null) {
			return false;
		}
		CMSDetail detail = gcEvent.getCMSDetail();
		List<GCPhaseDetail> pauses = Arrays.asList(detail.getPauseInitMark(), detail.getPauseFinalReMark());
		float user = 0, sys = 0, stw = 0, concurrent = 0;
		boolean anyTime = false;
		GCPhaseDetail first = null, last = null;
		for (GCPhaseDetail phase : detail.getAllPhases()) {
			if (phase == null) {
				continue;
			}
			if (first == null || (first.getWhen() == null && phase.getWhen() != null)) {
				first = phase;
			}
			if (phase.getOverallSize() != null && phase.getOverallSize().getEndHeapSize() != null) {
				last = phase;
			}
			GCTime time = phase.getGcTime();
			if (time == null) {
				continue;
			}
			anyTime = true;
			user += time.getUserTime();
			sys += time.getSysTime();
			if (pauses.contains(phase)) {
				stw += time.getRealTime();
			} else {
				concurrent += time.getRealTime();
			}
		}
		if (first == null) {
			return false;
		}
		if (anyTime && (override || gcEvent.getGcTime() == null)) {
			GCTime gcTime = new GCTime(user, sys, stw + concurrent);
			gcTime.setSTWConcurrentTime(stw, concurrent);
			gcEvent.setGcTime(gcTime);
		}
		if (first.getWhen() != null && (override || gcEvent.getWhen() == null)) {
			gcEvent.setWhen(first.getWhen());
		}
		if (override || gcEvent.getOverallSize() == null) {
			Long start = detail.getFirstAvailableStartHeapSize();
			EventHeapSize end = last != null ? last.getOverallSize() : null;
			if (start != null || end != null) {
				gcEvent.setOverallSize(new EventHeapSize(start != null ? start : end.getStartHeapSize(),
						end != null ? end.getEndHeapSize() : null, end != null ? end.getAllocatedSize() : null));
			}
		}
		GCPhaseDetail remark = detail.getPauseFinalReMark();
		if (remark != null && remark.getOldGenSize() != null && (override || gcEvent.getOldGenSize() == null)) {
			gcEvent.setOldGenSize(remark.getOldGenSize());
		}
		return true;
	}
}
