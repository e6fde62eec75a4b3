/*
 * Common contract: each analyzer takes a parsed GC log and returns an untyped result.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCLog;

public interface DiamondGCAnalyzer {
	public Object analyze(GCLog gcLog);
	
}
