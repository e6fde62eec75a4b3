/*
 * Compares two disk-usage lists by building one table row per entry. When only one list exists,
 * each row holds that entry with null on the other side. When both exist, entries are paired by
 * list position. Two null lists yield null.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.df.DFData;

import java.util.List;

public class StorageComparator {
	public static CompareTable compare(List<DFData> baselineStorageResult, List<DFData> benchMarkStorageResult){
		if( baselineStorageResult == null && benchMarkStorageResult == null ){
			return null;
		}
		
		CompareTable table = new CompareTable();
		
		if( baselineStorageResult != null && benchMarkStorageResult == null ){
			for (DFData data : baselineStorageResult) {	
				CompareRow row = new CompareRow();
				row.setData( new CompareData(data, null) );
				table.addRow(row);
			}
		}
		
		if( baselineStorageResult == null && benchMarkStorageResult != null ){
			for (DFData data : benchMarkStorageResult) {
				CompareRow row = new CompareRow();
				row.setData( new CompareData(null, data) );
				table.addRow(row);
			}
		}
		
		if( baselineStorageResult != null && benchMarkStorageResult != null ){
			
			// The row count is the longer length, and the shorter list is padded with null. For
			// example, three baseline entries against two benchmark entries give three rows, and
			// the third row's benchmark is null. Two empty lists give an empty table, not null.
			int size = ( baselineStorageResult.size() > benchMarkStorageResult.size()) ? baselineStorageResult.size() : benchMarkStorageResult.size();
			for (int i = 0; i < size; ++i ) {
				CompareRow row = new CompareRow();
				row.setData( 
						new CompareData( 
								(baselineStorageResult.size() > i) ? baselineStorageResult.get(i) : null,
								(benchMarkStorageResult.size() > i) ? benchMarkStorageResult.get(i) : null 
			) );
				table.addRow(row);
			}
			
		}
		
		return table;
	}
}
