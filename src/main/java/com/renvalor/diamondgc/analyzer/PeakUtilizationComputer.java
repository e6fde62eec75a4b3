/*
 * Plugs into the analyzer base with a doAnalyze that returns null for any log.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCLog;

public class PeakUtilizationComputer extends BaseDiamondGCAnalyzer {

	@Override
	public Object doAnalyze(GCLog gcLog) {
		return null;
	}
}
