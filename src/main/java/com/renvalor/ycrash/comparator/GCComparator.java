/*
 * Wraps a baseline and a benchmark GC result into a one-row comparison table. Whichever side is
 * missing is left null in the row's data, and when both inputs are null it returns null rather
 * than an empty table.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.gc.YCrashGCResult;

public class GCComparator {
	public static CompareTable compare(YCrashGCResult baselineGCResult, YCrashGCResult benchmarkGCResult){
		if( baselineGCResult == null && benchmarkGCResult == null ){
			return null;
		}
		
		CompareTable gcTable = new CompareTable();
		// The three branches below exclude each other, so this single row is filled and added at
		// most once.
		CompareRow row = new CompareRow();
		
		if( baselineGCResult != null && benchmarkGCResult == null ){
			row.setData( new CompareData(baselineGCResult, null) );
			gcTable.addRow(row);
		}
		
		if( baselineGCResult == null && benchmarkGCResult != null ){
			row.setData( new CompareData(null, benchmarkGCResult) );
			gcTable.addRow(row);
		}
		
		if( baselineGCResult != null && benchmarkGCResult != null ){
			row.setData( new CompareData(baselineGCResult, benchmarkGCResult) );
			gcTable.addRow(row);
		}
		
		return gcTable;
	}
}
