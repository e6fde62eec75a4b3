/*
 * Gives every analyzer one entry point, analyze, which runs the subclass's doAnalyze, turns any
 * exception into a logged error and a null result, and logs how long the call took in
 * milliseconds.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseDiamondGCAnalyzer implements DiamondGCAnalyzer {
	
	public final static float JVM_RUN_TIME_DURATION_THRESHOLD_HR = 6.0f;
	
	protected static final Logger s_logger = LogManager.getLogger(BaseDiamondGCAnalyzer.class);
	
	/* (non-Javadoc)
	 * @see com.renvalor.diamondgc.analyzer.DiamondGCAnalyzer#analyze(com.renvalor.diamondgc.entity.GCLog)
	 */
	@Override
	public Object analyze(GCLog gcLog) {
		long start = System.currentTimeMillis();
		
		try {
			return doAnalyze(gcLog);
		} catch (Exception e) {
			s_logger.error("Failed to analyze: " + ExceptionUtil.getDetails(e));
			return null;
		} finally {
			// Runs in finally, so the time is logged on success and on failure alike.
			s_logger.info(this.getClass() + " took: " + (System.currentTimeMillis() - start) + " (ms)");	
		}
	}
	
	
	public abstract Object doAnalyze(GCLog gcLog);
	

}
