/*
 * Holds one parsed thread dump: source file name, capture time, JVM type string, deadlock and
 * forced flags, heap stats, a top-data flag and the thread list. Threads arrive through addThread
 * or addThreads, which create the list lazily, or through setThreads. selectByNativeIdDecimal
 * searches that list, and the timestamp formatters and toString render the capture time as text.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ThreadDump {
	private String fileName; // file name of source text file
	private Calendar timestamp;
	private String JVMType;
	private boolean isDeadlock;
	private List<FThread> threads;
	private boolean isForcedThreadDump;
	private JVMHeapStats heapStats;
	private boolean isTopStatsPresent;

	/**
	 * Compares each thread's decimal native id string with String.valueOf(nativeId), so 4321 must
	 * match "4321" exactly, and returns the first match or null. The thread list must already
	 * exist.
	 */
	public FThread selectByNativeIdDecimal(long nativeId) {
		for (FThread fThread : this.threads) {
			if (fThread.getNativeIdDecimal().equals(String.valueOf(nativeId))) {
				return fThread;
			}
		}
		return null;
	}
	
	/**
	 * True whenever the list exists, even if empty: a single addThread(null), or addThreads with
	 * an empty list, creates it and turns this true.
	 */
	public boolean hasAnyContent() {
		if(this.threads != null) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Each present part gets a "; " prefix, so the output starts with a separator, and it is empty
	 * when both the timestamp and the JVM type are missing.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		String dateString = getTimestampPrettyString();
		if (StringUtil.isValid(dateString)) {
			builder.append("; ").append(dateString);
		}
		if (StringUtil.isValid(JVMType)) {
			builder.append("; ").append(JVMType);
		}
		return builder.toString();
	}

	public void addThread(FThread thread) {
		if (threads == null) {
			threads = new ArrayList<FThread>();
		}
		if (thread == null) {
			return;
		}
		threads.add(thread);
	}

	public void addThreads(List<FThread> newThreads) {
		if (threads == null) {
			threads = new ArrayList<FThread>();
		}
		if (newThreads == null || newThreads.size() == 0) {
			return;
		}
		threads.addAll(newThreads);
	}

	/**
	 * A new formatter on each call uses the JVM's default time zone rather than the Calendar's own
	 * zone, and the method returns null when no timestamp is set.
	 */
	public String getTimestampPrettyString() {
		if (timestamp == null) {
			return null;
		}
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format1.format(timestamp.getTime());
	}

	public String getTimestampShortString() {
		try {
			if (timestamp == null) {
				return null;
			}
			SimpleDateFormat format1 = new SimpleDateFormat("HH:mm:ss");
			return format1.format(timestamp.getTime());
		} catch (Exception e) {
			// Any formatting failure is also reported as null, the same as a missing timestamp.
			return null;
		}
	}

	public Calendar getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Calendar timestamp) {
		this.timestamp = timestamp;
	}

	public String getJVMType() {
		return JVMType;
	}

	public void setJVMType(String jVMType) {
		JVMType = jVMType;
	}

	public boolean isDeadlock() {
		return isDeadlock;
	}

	public void setDeadlock(boolean isDeadlock) {
		this.isDeadlock = isDeadlock;
	}

	public List<FThread> getThreads() {
		return threads;
	}

	public void setThreads(List<FThread> threads) {
		this.threads = threads;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isForcedThreadDump() {
		return isForcedThreadDump;
	}

	public void setForcedThreadDump(boolean isForcedThreadDump) {
		this.isForcedThreadDump = isForcedThreadDump;
	}

	public JVMHeapStats getHeapStats() {
		return heapStats;
	}

	public void setHeapStats(JVMHeapStats heapStats) {
		this.heapStats = heapStats;
	}

	public boolean isTopStatsPresent() {
		return isTopStatsPresent;
	}

	public void setTopStatsPresent(boolean isTopStatsPresent) {
		this.isTopStatsPresent = isTopStatsPresent;
	}
}
