/*
 * Puts a baseline and a benchmark heap result side by side in a comparison table with a single
 * row. A missing side becomes null inside that row's data. If both inputs are null, the method
 * returns null instead of a table, so callers must check for it.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.heap.YCrashHeapResult;

public class HeapComparator {
	public static CompareTable compare( YCrashHeapResult baselineHeapResult, YCrashHeapResult benchmarkHeapResult ){
		if( baselineHeapResult == null && benchmarkHeapResult == null ){
			return null;
		}
		
		CompareTable heapTable = new CompareTable();
		// Only one of the three mutually exclusive branches runs, so this row lands in the table
		// exactly once.
		CompareRow row = new CompareRow();
		
		if( baselineHeapResult != null && benchmarkHeapResult == null ){
			row.setData( new CompareData(baselineHeapResult, null) );
			heapTable.addRow(row);
		}
		
		if( baselineHeapResult == null && benchmarkHeapResult != null ){
			row.setData( new CompareData(null, benchmarkHeapResult) );
			heapTable.addRow(row);
		}
		
		if( baselineHeapResult != null && benchmarkHeapResult != null ){
			row.setData( new CompareData(baselineHeapResult, benchmarkHeapResult) );
			heapTable.addRow(row);
		}
		
		return heapTable;
	}
}
