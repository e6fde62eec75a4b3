/*
 * Collects parsed netstat tables in the order they are added. The list is created up front and has
 * no setter, so it is never null.
 */
package com.renvalor.ycrash.entity.netstat;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsed netstat output: one table per section.
 */
public class NetstatData {
	private List<NetstatTable> netstatTables = new ArrayList<NetstatTable>();

	public void addNetstatTable(NetstatTable table) {
		netstatTables.add(table);
	}

	public List<NetstatTable> getNetstatTables() {
		return netstatTables;
	}
}
