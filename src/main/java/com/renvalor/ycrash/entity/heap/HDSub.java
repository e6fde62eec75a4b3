/*
 * Holds the parts read from jcmd output. Each part is set separately and stays null if never set,
 * and the given collections are stored as passed.
 */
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

	public void setHeapClassHistogram(List<ObjectStatistics> heapClassHistogram) {
		this.heapClassHistogram = heapClassHistogram;
	}

	public void setSystemProperties(Map<String, String> systemProperties) {
		this.systemProperties = systemProperties;
	}

	public void setHeapInfo(JVMHeapStats heapInfo) {
		this.heapInfo = heapInfo;
	}

	public void setFlags(List<String> flags) {
		this.flags = flags;
	}
}
