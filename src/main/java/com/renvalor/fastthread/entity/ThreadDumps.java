/*
 * This object is itself the list of dumps, so getThreadDumps returns this object. The top data is
 * kept separately and can be replaced with setTopDatas or added to with addTopDatas.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.ycrash.entity.top.TopData;

import java.util.ArrayList;
import java.util.List;

/**
 * The dumps read from one file, with any top data found beside them.
 */
public class ThreadDumps extends ArrayList<ThreadDump> {
	private static final long serialVersionUID = 1L;
	private List<TopData> topDatas;

	public List<ThreadDump> getThreadDumps() {
		return this;
	}

	public List<TopData> getTopDatas() {
		return topDatas;
	}

	public void setTopDatas(List<TopData> topDatas) {
		this.topDatas = topDatas;
	}

	/**
	 * Ignores null, creates the list on first use and appends, keeping the order of arrival.
	 */
	public void addTopDatas(List<TopData> newTopDatas) {
		if (newTopDatas == null) {
			return;
		}
		if (topDatas == null) {
			topDatas = new ArrayList<TopData>();
		}
		topDatas.addAll(newTopDatas);
	}
}
