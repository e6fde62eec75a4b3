package com.renvalor.ycrash.entity.compare;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows comparing one section of two incidents.
 */
public class CompareTable {
	private List<CompareRow> rows = new ArrayList<CompareRow>();

	public void addRow(CompareRow row) {
		rows.add(row);
	}

	public List<CompareRow> getRows() {
		return rows;
	}
}
