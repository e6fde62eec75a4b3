package com.renvalor.ycrash.entity.compare;

/**
 * A row of a comparison table.
 */
public class CompareRow {
	private CompareData data;

	public CompareData getData() {
		return data;
	}

	public void setData(CompareData data) {
		this.data = data;
	}
}
