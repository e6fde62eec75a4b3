package com.renvalor.ycrash.entity.heap;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.heaphero.entity.ObjectStatistics;

import java.util.List;
import java.util.Map;

/**
 * What the heap substitute (jcmd output) holds: class histogram, system properties, heap info and VM flags.
 */
public class HDSub {
	private List<ObjectStatistics> heapClassHistogram;
	private Map<String, String> systemProperties;
	private JVMHeapStats heapInfo;
	private List<String> flags;

	public List<ObjectStatistics> getHeapClassHistogram() {
		return heapClassHistogram;
	}

	public void setHeapClassHistogram(List<ObjectStatistics> heapClassHistogram) {
		this.heapClassHistogram = heapClassHistogram;
	}

	public Map<String, String> getSystemProperties() {
		return systemProperties;
	}

	public void setSystemProperties(Map<String, String> systemProperties) {
		this.systemProperties = systemProperties;
	}

	public JVMHeapStats getHeapInfo() {
		return heapInfo;
	}

	public void setHeapInfo(JVMHeapStats heapInfo) {
		this.heapInfo = heapInfo;
	}

	public List<String> getFlags() {
		return flags;
	}

	public void setFlags(List<String> flags) {
		this.flags = flags;
	}
}
