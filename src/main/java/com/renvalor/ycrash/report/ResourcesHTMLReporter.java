/*
 * Static helpers turn parsed top, vmstat and user results into chart pieces: CanvasJS x-axis
 * format strings, a byte unit picked from the first used-memory sample, a bracketed y-axis label,
 * and series text made of "{x:..., y: ...}" point literals. The unit returned by memoryYaxisFormat
 * can be passed to memYAxisLabel and to the top-memory builders, so that the label and the values
 * share one unit. Failures inside these helpers are caught and turned into a hidden-axis format,
 * null or an empty string, so the page still renders.
 */
package com.renvalor.ycrash.report;

import com.renvalor.diamondgc.entity.DateFormat;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.util.GraphDataFormatter;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class ResourcesHTMLReporter {
	
	/**
	 * The time format is used only when the vmstat result has timestamps. Otherwise, and on any
	 * exception, the hidden-values format is returned.
	 */
	public static String VMStatXaxisFormat(VMStatAnalysisResult aResult) {
		
		try {
		
			if (aResult == null || aResult.getTimestamps() == null) {
				return DateFormat.HIDE_VALUES.getCanvasJSFormat();
			}
			
			return com.renvalor.diamondgc.entity.DateFormat.hh_mm_ss.getCanvasJSFormat();
		} catch (Exception e) {
			
		}
		
		return DateFormat.HIDE_VALUES.getCanvasJSFormat();
	}
	
	
	/**
	 * This follows the same rule as VMStatXaxisFormat, but it keys on the used-memory series of
	 * the top result.
	 */
	public static String memoryXaxisFormat(YCrashResult aResult) {
		
		try {
		
			if (aResult == null || aResult.getTopResult() == null || aResult.getTopResult().getUsedMemoryStats() == null) {
				return DateFormat.HIDE_VALUES.getCanvasJSFormat();
			}
			
			return com.renvalor.diamondgc.entity.DateFormat.hh_mm_ss.getCanvasJSFormat();
		} catch (Exception e) {
			
		}
		
		return DateFormat.HIDE_VALUES.getCanvasJSFormat();
	}


	/**
	 * A null return means the memory builders emit raw byte values and memYAxisLabel emits an
	 * empty label.
	 */
	public static BytesFormatter.Format memoryYaxisFormat(YCrashResult aResult) {
		
		try {
			if (aResult == null || aResult.getTopResult() == null || aResult.getTopResult().getUsedMemoryStats() == null) {
				return null;
			}
			
			// The unit comes from the first sample only. An empty list throws
			// IndexOutOfBoundsException, which is caught, and the method returns null.
			double data = aResult.getTopResult().getUsedMemoryStats().get(0).getData();
			
			return BytesFormatter.preferedFormatInputInBytes((float) data);
		} catch (Exception e) {
			
		}
		
		return null;
		
	}
	
	
	public static String memYAxisLabel(BytesFormatter.Format memYAxisFormat) {
		// A missing format yields no label at all, rather than an empty "()".
		if (memYAxisFormat == null) {
			return "";
		}
		
		return new StringBuilder().append("(").append(memYAxisFormat.toString()).append(")").toString();
	}

	
	public static String buildVMStatJSON(List<Calendar> timeStamps, List<Integer> vmStatData) {
		
		// No unit is passed, so each y value is written as the raw integer.
		return buildVMStatJSON(timeStamps, vmStatData, null);
	}
	
	public static String buildTopTotalMemJSON(YCrashResult ycResult, BytesFormatter.Format format) {
		// A null stats list under a present top result is handled later, by buildTopMemJSON
		// returning an empty string.
		if (ycResult == null || ycResult.getTopResult() == null) {
			return new String();
		}
		
		return buildTopMemJSON(ycResult.getTopResult().getTotalMemoryStats(), format);
	}
	
	
	public static String buildTopUsedMemJSON(YCrashResult ycResult, BytesFormatter.Format format) {
		if (ycResult == null || ycResult.getTopResult() == null) {
			return new String();
		}
		
		return buildTopMemJSON(ycResult.getTopResult().getUsedMemoryStats(), format);
	}
	
	/**
	 * Each point becomes "{x:<x>, y: <y>}, " followed by a newline, and the last entry keeps its
	 * trailing comma too. JavaScript array literals accept that trailing comma.
	 */
	public static String buildTopMemJSON(List<DataPoint<Double>> memStats, BytesFormatter.Format perferredFormat) {
		
		if (memStats == null) {
			return new String();
		}
		
		StringBuilder jsonBuilder = new StringBuilder();
		
		try {
			
			int i = 0;
			Iterator<DataPoint<Double>> statIterator = memStats.iterator();
			GraphDataFormatter graphDataFormatter = new GraphDataFormatter();
			
			while (statIterator.hasNext()) {
				DataPoint<Double> dataPoint = statIterator.next();
				
				String xValue;
				Calendar cal = dataPoint.getTimeCalendar();
				
				// A point without a calendar falls back to its position (0, 1, 2...), so one
				// series can mix date strings and indexes.
				if (cal != null) {
					xValue = graphDataFormatter.buildDateString(cal, Boolean.TRUE);
				} else {
					xValue = String.valueOf(i);
				}
				
				double yRawValue = dataPoint.getData();
				String yValue = String.valueOf(yRawValue);
				
				// The stored values are taken to be bytes (Format.b) and converted to the chosen
				// unit. With no unit, the raw double text is used.
				if (perferredFormat != null) {
					yValue = String.valueOf(
							BytesFormatter.convertTo(
									(float) yRawValue,
									BytesFormatter.Format.b,
									perferredFormat
									)
							);
				}
				
				jsonBuilder.append("{x:" + xValue + ", y: " + yValue + "}, \n");
				
				i++;
			}
			
		} catch (Exception e) {
			
			// Any failure discards the points built so far, so callers get an empty series rather
			// than a truncated one.
			return new String();
		}
		
		return jsonBuilder.toString();
	}

	
	/**
	 * Timestamps are matched to data by position. If timeStamps is shorter than vmStatData, get(i)
	 * throws and the whole result becomes an empty string.
	 */
	public static String buildVMStatJSON(List<Calendar> timeStamps, List<Integer> vmStatData, BytesFormatter.Format format) {
		
		if (vmStatData == null || vmStatData.isEmpty()) {
			return new String();
		}
		
		StringBuilder vmStatJSONBuilder = new StringBuilder();
		
		try {
			
			int i = 0;
			Iterator<Integer> vmStatItr = vmStatData.iterator();
			GraphDataFormatter graphDataFormatter = new GraphDataFormatter();
			
			while (vmStatItr.hasNext()) {
				
				String xValue;
				
				// With no timestamp list, x is the index: 0, 1, 2 and so on.
				if (timeStamps != null) {
					Calendar cal = timeStamps.get(i);
					xValue = graphDataFormatter.buildDateString(cal, Boolean.TRUE);
				} else {
					xValue = String.valueOf(i);
				}
				
				Integer yRawValue = vmStatItr.next();
				String yValue = String.valueOf(yRawValue);
				
				if (format != null) {
					// Unboxing a null element throws NullPointerException here, which the catch
					// turns into an empty string.
					yValue = String.valueOf(BytesFormatter.convertTo((int) yRawValue, format));
				}
				
				vmStatJSONBuilder.append("{x:" + xValue + ", y: " + yValue + "}, \n");
				
				i++;
			}
		} catch (Exception e) {
			
			return new String();
		}
		
		return vmStatJSONBuilder.toString();
	}
	
	
	/**
	 * Here x is always the position index and the point's time goes into a quoted label. A null
	 * list throws on iterator() and yields an empty string.
	 */
	public static String buildUsersJSON(List<DataPoint<Integer>> usersStats) {
		
		StringBuilder usersJSONBuilder = new StringBuilder();
		
		try {
			
			int i = 0;
			Iterator<DataPoint<Integer>> userStatItr = usersStats.iterator();
			
			while (userStatItr.hasNext()) {
				
				DataPoint<Integer> data = userStatItr.next();
				
				usersJSONBuilder.append("{x: " + i + ", y: " + data.getData() + ", label: '" + data.getTime() + "' }, \n");
				i++;
			}
		} catch (Exception e) {
			
			return new String();
		}
		
		return usersJSONBuilder.toString();
	}
}
