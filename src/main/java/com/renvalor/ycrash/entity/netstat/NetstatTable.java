/*
 * Keeps connection rows in the order they are added. The getter returns the live list, so callers
 * see later additions and can change it.
 */
package com.renvalor.ycrash.entity.netstat;

import java.util.ArrayList;
import java.util.List;

/**
 * The connection rows of one netstat section.
 */
public class NetstatTable {
	private List<NetstatRow> netstatRows = new ArrayList<NetstatRow>();

	public void addNetstatRow(NetstatRow row) {
		netstatRows.add(row);
	}

	public List<NetstatRow> getNetstatRows() {
		return netstatRows;
	}
}
