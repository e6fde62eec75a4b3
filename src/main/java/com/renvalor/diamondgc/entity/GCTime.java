/*
 * Holds the CPU and wall-clock times of one GC event, in seconds and in parallel millisecond
 * fields, plus optional stop-the-world and concurrent times. The seconds-based user, sys and real
 * times are primitives that start at 0, while the STW and concurrent times are nullable Floats
 * that stay null unless a constructor or setter supplies them. addGCTime folds another instance
 * into this one, for example when combining generation-level times. equals, hashCode and toString
 * cover only the five seconds-based values, so the millisecond fields and the phase list never
 * affect comparison.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;

public class GCTime {

	private float userTime;
	/**
	 * The millisecond fields start at -1.0F rather than 0, so a value that was never set reads as
	 * -1.0F; addGCTime does not sum them.
	 */
	private float userTimems = -1.0F;
	private float sysTime;
	private float sysTimems = -1.0F;
	private float realTime;	
	private float realTimems = -1.0F;
	/**
	 * Null means the value was not given, which addGCTime and equals treat differently from 0.
	 */
	private Float STWTime; // stop the world pauses
	private Float STWTimems; 
	private Float concurrentTime;
	private Float concurrentTimems;
	/**
	 * Stays null until the first addPhaseSTWTimes call and is neither merged by addGCTime nor
	 * compared by equals.
	 */
	private List<Float> phaseSTWTimes;
	
	public GCTime() {
		
	}
	public GCTime(float realTime) {
		this.realTime = realTime;
	}
	public GCTime(float userTime, float sysTime, float realTime) {
		this.userTime = userTime;
		this.sysTime = sysTime;
		this.realTime = realTime;
	}
	public GCTime(float userTime, float sysTime, float realTime, Float stwTime, Float concurrentTime) {
		this(userTime, sysTime, realTime);
		this.STWTime = stwTime;
		this.concurrentTime = concurrentTime;
	}
	
	/**
	 * Adds user, sys and real outright; for STW and concurrent, a null on the incoming side leaves
	 * this value unchanged, and a null on this side is replaced by the incoming value.
	 */
	public void addGCTime(GCTime newGCTime) {
		// simple addition at a per generation level
		if (newGCTime == null) {
			return;
		}
		this.userTime = this.userTime+newGCTime.getUserTime();
		this.sysTime = this.sysTime+newGCTime.getSysTime();
		this.realTime = this.realTime+newGCTime.getRealTime();
		if (newGCTime.getConcurrentTime() !=null) {
			// Example: concurrentTime null plus 0.5 gives 0.5, then plus 0.25 gives 0.75.
			this.concurrentTime = this.concurrentTime == null ? newGCTime.getConcurrentTime()
					: this.concurrentTime+newGCTime.getConcurrentTime();
		}
		if (newGCTime.getSTWTime() != null) {
			this.STWTime = this.STWTime == null ? newGCTime.getSTWTime()
					: this.STWTime+newGCTime.getSTWTime();
		} 
	}
	
	public void addPhaseSTWTimes(Float phasePauseTime) {
		if (this.phaseSTWTimes == null) {
			this.phaseSTWTimes = new ArrayList<Float>();
		}
		this.phaseSTWTimes.add(phasePauseTime);
	}
	
	/**
	 * Counts how many of user, sys and real are strictly positive, giving 0 to 3; user 0.02, sys
	 * 0, real 0.01 gives 2.
	 */
	public int howManyFieldsSet() {
		int counter = 0;
		try {
			if (this.userTime > 0) counter++;
			if (this.sysTime > 0) counter++;
			if (this.realTime > 0) counter++;
		}catch(Exception ex) {
			// ignore
		}
		return counter;
	}
	
	
	@Override
	public String toString() {
		return "GCTime [user=" + userTime + ", sys=" + sysTime + ", real=" + realTime + ", STW=" + STWTime
				+ ", concurrent=" + concurrentTime + "]";
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((STWTime == null) ? 0 : STWTime.hashCode());
		result = prime * result + ((concurrentTime == null) ? 0 : concurrentTime.hashCode());
		result = prime * result + Float.floatToIntBits(realTime);
		result = prime * result + Float.floatToIntBits(sysTime);
		result = prime * result + Float.floatToIntBits(userTime);
		return result;
	}

	/**
	 * Compares the same five fields hashCode uses; floatToIntBits makes NaN equal to NaN and keeps
	 * 0.0 and -0.0 distinct, matching hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GCTime other = (GCTime) obj;
		if (STWTime == null) {
			if (other.STWTime != null)
				return false;
		} else if (!STWTime.equals(other.STWTime))
			return false;
		if (concurrentTime == null) {
			if (other.concurrentTime != null)
				return false;
		} else if (!concurrentTime.equals(other.concurrentTime))
			return false;
		if (Float.floatToIntBits(realTime) != Float.floatToIntBits(other.realTime))
			return false;
		if (Float.floatToIntBits(sysTime) != Float.floatToIntBits(other.sysTime))
			return false;
		if (Float.floatToIntBits(userTime) != Float.floatToIntBits(other.userTime))
			return false;
		return true;
	}
	public float getUserTime() {
		return userTime;
	}

	public void setUserTime(float userTime) {
		this.userTime = userTime;
	}

	public float getSysTime() {
		return sysTime;
	}

	public void setSysTime(float sysTime) {
		this.sysTime = sysTime;
	}

	public float getRealTime() {
		return realTime;
	}

	public void setRealTime(float realTime) {
		this.realTime = realTime;
	}

	public Float getSTWTime() {
		return STWTime;
	}

	public void setSTWTime(Float stwTime) {
		this.STWTime = stwTime;
	}
	
	/**
	 * Overwrites both values together, and either may be null.
	 */
	public void setSTWConcurrentTime(Float stwTime, Float concurrentTime) {
		this.STWTime = stwTime;
		this.concurrentTime = concurrentTime;
	}

	public Float getConcurrentTime() {
		return concurrentTime;
	}

	public void setConcurrentTime(Float concurrentTime) {
		this.concurrentTime = concurrentTime;
	}

	public List<Float> getPhaseSTWTimes() {
		return phaseSTWTimes;
	}
	public void setPhaseSTWTimes(List<Float> phaseSTWTimes) {
		this.phaseSTWTimes = phaseSTWTimes;
	}
	public float getUserTimems() {
		return userTimems;
	}
	public void setUserTimems(float userTimems) {
		this.userTimems = userTimems;
	}
	public float getSysTimems() {
		return sysTimems;
	}
	public void setSysTimems(float sysTimems) {
		this.sysTimems = sysTimems;
	}
	public float getRealTimems() {
		return realTimems;
	}
	public void setRealTimems(float realTimems) {
		this.realTimems = realTimems;
	}
	public Float getSTWTimems() {
		return STWTimems;
	}
	public void setSTWTimems(Float sTWTimems) {
		STWTimems = sTWTimems;
	}
	public Float getConcurrentTimems() {
		return concurrentTimems;
	}
	public void setConcurrentTimems(Float concurrentTimems) {
		this.concurrentTimems = concurrentTimems;
	}
	
	
	
}
