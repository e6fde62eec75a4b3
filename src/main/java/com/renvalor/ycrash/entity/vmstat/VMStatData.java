package com.renvalor.ycrash.entity.vmstat;

import java.util.ArrayList;
import java.util.List;

/**
 * vmstat output as text: the column header and the rows whose size matches it.
 */
public class VMStatData {
	/**
	 * Columns vmstat prints; a header word outside these is the time zone of "vmstat -t".
	 */
	public static final List<String> COLUMNS = List.of("r", "b", "swpd", "free", "buff", "cache", "inact", "active",
			"si", "so", "bi", "bo", "in", "cs", "us", "sy", "id", "wa", "st", "gu");

	private List<String> headerElements;
	private List<List<String>> rows;

	/**
	 * Number of tokens a row has: one per column, and with "vmstat -t" the time zone word of the header
	 * stands for two row tokens (date and time). 0 without a header.
	 */
	public int headerElementsSize() {
		if (headerElements == null) {
			return 0;
		}
		int size = headerElements.size();
		for (String element : headerElements) {
			if (!COLUMNS.contains(element)) {
				size++;
			}
		}
		return size;
	}

	public void addRow(List<String> row) {
		if (rows == null) {
			rows = new ArrayList<List<String>>();
		}
		rows.add(row);
	}

	public List<String> getHeaderElements() {
		return headerElements;
	}

	public void setHeaderElements(List<String> headerElements) {
		this.headerElements = headerElements;
	}

	public List<List<String>> getRows() {
		return rows;
	}
}
