package com.renvalor.fastthread.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each thread (by unique id) with its name and state in every dump; a null cell means the thread
 * is absent from that dump.
 */
public class TableView {
	private Map<String, TVAttributes[]> data = new LinkedHashMap<String, TVAttributes[]>();

	public Map<String, TVAttributes[]> getData() {
		return data;
	}
}
