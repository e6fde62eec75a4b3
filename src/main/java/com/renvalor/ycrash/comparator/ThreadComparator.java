/*
 * Places a baseline and a benchmark thread-dump result side by side in a one-row comparison table.
 * Whichever side is missing is stored as null in that row. When both are null the method returns
 * null, which callers need to handle separately from an empty table.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.thread.YCrashThreadResult;

public class ThreadComparator {
	public static CompareTable compare(YCrashThreadResult baselineThreadResult, YCrashThreadResult benchmarkThreadResult){
		if( baselineThreadResult == null && benchmarkThreadResult == null ){
			return null;
		}
		
		CompareTable threadTable = new CompareTable();
		// A single row serves all three branches. Because their null checks exclude one another,
		// the row is added once.
		CompareRow row = new CompareRow();
		
		if( baselineThreadResult != null && benchmarkThreadResult == null ){
			row.setData( new CompareData(baselineThreadResult, null) );
			threadTable.addRow(row);
		}
		
		if( baselineThreadResult == null && benchmarkThreadResult != null ){
			row.setData( new CompareData(null, benchmarkThreadResult) );
			threadTable.addRow(row);
		}
		
		if( baselineThreadResult != null && benchmarkThreadResult != null ){
			row.setData( new CompareData(baselineThreadResult, benchmarkThreadResult) );
			threadTable.addRow(row);
		}
		
		return threadTable;
	}
}
