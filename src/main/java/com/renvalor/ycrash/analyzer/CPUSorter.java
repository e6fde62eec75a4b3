package com.renvalor.ycrash.analyzer;

import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;

import java.util.Comparator;

/**
 * Orders top table rows by CPU, highest first.
 */
public class CPUSorter implements Comparator<TaskTableRow> {

	@Override
	public int compare(TaskTableRow first, TaskTableRow second) {
		return Float.compare(second.getCpu(), first.getCpu());
	}
}
