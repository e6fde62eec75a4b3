/*
 * Decides whether a GC log shows an acute memory leak by fitting a straight line to each event's
 * end heap size against its 1-based position. Events whose size can't be read are skipped, and a
 * slope above 10 returns TRUE, otherwise FALSE.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.framework.ml.LinearRegression;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AcuteMemoryLeakDetector extends BaseDiamondGCAnalyzer {

	private static final Logger s_logger = LogManager.getLogger(AcuteMemoryLeakDetector.class);

	@Override
	public Object doAnalyze(GCLog gcLog) {

		double[] xDataPoints = new double[gcLog.getGcEvents().size()];
		double[] yDataPoints = new double[gcLog.getGcEvents().size()];
		// Serves as both count and next write slot, so skipped events leave no gaps: with three
		// events where the second fails, x becomes [1, 3].
		int validDataPoints = 0;
		for(int i=0; i<gcLog.getGcEvents().size(); i++) {
			double yDataPoint = getYDataPoint(gcLog, i);
			if(yDataPoint != Double.MIN_VALUE) {
				xDataPoints[validDataPoints] = (1+i);
				yDataPoints[validDataPoints] = yDataPoint;
				validDataPoints++;
			}
		}
		
		// Trims unused tail slots so the regression sees only real points.
		double[] x = Arrays.copyOf(xDataPoints, validDataPoints);
		double[] y = Arrays.copyOf(yDataPoints, validDataPoints);
		
		LinearRegression mlAlgorithm = new LinearRegression(x, y);
		s_logger.info("Linear Regression: "+mlAlgorithm);
		
		// Slope is end-heap growth per GC event.
		if(mlAlgorithm.slope() > 10) {
			s_logger.info("Application is suffering acute from MemoryLeak!");
			return Boolean.TRUE;
		} else {
			s_logger.info("Application is NOT suffering acute from MemoryLeak!");
			return Boolean.FALSE;
		}
	}
	
	// Returns Double.MIN_VALUE when the event has no usable end heap size
	public double getYDataPoint(GCLog gcLog, int counter) {
		
		// Any exception while reading the event or its sizes becomes the sentinel.
		try {
			return gcLog.getGcEvents().get(counter).getOverallSize().getEndHeapSize();
		} catch(Exception e) {
			s_logger.error("Not a valid data point");
			return Double.MIN_VALUE;
		}
	}

}
