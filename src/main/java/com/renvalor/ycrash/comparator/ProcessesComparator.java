/*
 * Compares two top-command analysis results by placing them in a single row of a comparison table.
 * A missing side is null in the row's data. If neither result exists it returns null, not an empty
 * table.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

public class ProcessesComparator {
	public static CompareTable compare(TopAnalysisResult baselineTopResult, TopAnalysisResult benchMarkTopResult){
		if( baselineTopResult == null && benchMarkTopResult == null ){
			return null;
		}
		
		CompareTable table = new CompareTable();
		// The three conditions below cannot both hold, so this shared row is set and added only
		// once.
		CompareRow row = new CompareRow();
		
		if( baselineTopResult != null && benchMarkTopResult == null ){
			row.setData( new CompareData(baselineTopResult, null) );
			table.addRow(row);
		}
		
		if( baselineTopResult == null && benchMarkTopResult != null ){
			row.setData( new CompareData(null, benchMarkTopResult) );
			table.addRow(row);
		}
		
		if( baselineTopResult != null && benchMarkTopResult != null ){
			row.setData( new CompareData(baselineTopResult, benchMarkTopResult) );
			table.addRow(row);
		}
		
		return table;
	}
}
