package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.DataPoint;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;

/**
 * One thread of a dump: identity, state, stack and locks, plus CPU/memory from top -H data and
 * search matches.
 */
public class FThread {
	private String name;
	private String tId;
	private String nativeId;
	private String addressSpace;
	private String priority;
	private Boolean daemon;
	private ThreadState state;
	private StackTrace stackTrace;
	private List<Lock> heldLocks;
	private List<Lock> waitingLocks;
	private Float avgCPU;
	private Float avgMemory;
	private List<DataPoint<Float>> cpuStats;
	private List<Match> matches;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Display name: the name, or the id when the dump gave no name. */
	public String getSmartName() {
		return StringUtil.isValid(name) ? name : tId;
	}

	public String getTId() {
		return tId;
	}

	public void setThreadId(String tId) {
		this.tId = tId;
	}

	public String getNativeId() {
		return nativeId;
	}

	public void setNativeId(String nativeId) {
		this.nativeId = nativeId;
	}

	/** The native id in decimal ("0x1a" gives "26"), as top -H prints thread ids; null if unknown. */
	public String getNativeIdDecimal() {
		if (!StringUtil.isValid(nativeId)) {
			return null;
		}
		try {
			String id = nativeId.trim();
			if (id.startsWith("0x") || id.startsWith("0X")) {
				return String.valueOf(Long.parseLong(id.substring(2), 16));
			}
			return String.valueOf(Long.parseLong(id));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String getAddressSpace() {
		return addressSpace;
	}

	public void setAddressSpace(String addressSpace) {
		this.addressSpace = addressSpace;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public Boolean getDaemon() {
		return daemon;
	}

	public void setDaemon(Boolean daemon) {
		this.daemon = daemon;
	}

	public ThreadState getState() {
		return state;
	}

	public void setState(ThreadState state) {
		this.state = state;
	}

	public StackTrace getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(StackTrace stackTrace) {
		this.stackTrace = stackTrace;
	}

	public void addStackTraceLine(String line) {
		if (stackTrace == null) {
			stackTrace = new StackTrace();
		}
		stackTrace.addLine(line);
	}

	public List<Lock> getHeldLocks() {
		return heldLocks;
	}

	public void setHeldLocks(List<Lock> heldLocks) {
		this.heldLocks = heldLocks;
	}

	public void addheldLock(Lock lock) {
		if (heldLocks == null) {
			heldLocks = new ArrayList<Lock>();
		}
		heldLocks.add(lock);
	}

	public void addHeldLocks(List<Lock> locks) {
		if (locks != null) {
			for (Lock lock : locks) {
				addheldLock(lock);
			}
		}
	}

	public List<Lock> getWaitingLocks() {
		return waitingLocks;
	}

	public void setWaitingLocks(List<Lock> waitingLocks) {
		this.waitingLocks = waitingLocks;
	}

	public void addWaitingLock(Lock lock) {
		if (waitingLocks == null) {
			waitingLocks = new ArrayList<Lock>();
		}
		waitingLocks.add(lock);
	}

	public Float getAvgCPU() {
		return avgCPU;
	}

	public void setAvgCPU(Float avgCPU) {
		this.avgCPU = avgCPU;
	}

	public Float getAvgMemory() {
		return avgMemory;
	}

	public void setAvgMemory(Float avgMemory) {
		this.avgMemory = avgMemory;
	}

	public List<DataPoint<Float>> getCpuStats() {
		return cpuStats;
	}

	public void setCpuStats(List<DataPoint<Float>> cpuStats) {
		this.cpuStats = cpuStats;
	}

	public List<Match> getMatches() {
		return matches;
	}

	public void setMatches(List<Match> matches) {
		this.matches = matches;
	}

	public String getCurrentMethodName() {
		return ThreadUtil.getCurrentMethodName(this);
	}

	/** The thread's current line, method and class as plain text; its callers escape it for HTML. */
	public String getUICurrentMethodName() {
		return Jsoup.parse(ThreadUtil.getUICurrentMethodName(this)).text();
	}

	/** jstack -F prints frames as "- x.y() @bci=..". */
	public boolean isForcedFormatted() {
		if (stackTrace == null) {
			return false;
		}
		for (String line : stackTrace.getStackLines()) {
			if (line.trim().startsWith("- ") && line.contains("@bci=")) {
				return true;
			}
		}
		return false;
	}

	/** The key that names the same thread across dumps and in links: its id, else its name. */
	public String uniqueId() {
		return StringUtil.isValid(tId) ? tId : name;
	}

	public String toVerboseString() {
		return "name=" + name + ", tId=" + tId + ", nativeId=" + nativeId + ", state=" + state + ", stackTrace=" + stackTrace;
	}

	@Override
	public String toString() {
		return name;
	}
}
