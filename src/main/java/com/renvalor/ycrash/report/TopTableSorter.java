/*
 * Sorts process-table rows by one of eight fixed orderings, each enum constant carrying a
 * comparator built once. sort copies the input first, so the caller's list keeps its order.
 */
package com.renvalor.ycrash.report;

import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts the process table by the column the page asks for (parameter orderType).
 */
public class TopTableSorter {

	public enum Order {
		/**
		 * reversed() turns each ascending comparator into its descending twin. Ties keep their
		 * input order, since List.sort is stable.
		 */
		CPU_DESCENDING(Comparator.comparingDouble(TaskTableRow::getCpu).reversed()),
		CPU_ASCENDING(Comparator.comparingDouble(TaskTableRow::getCpu)),
		MEMORY_DESCENDING(Comparator.comparingDouble(TaskTableRow::getMemory).reversed()),
		MEMORY_ASCENDING(Comparator.comparingDouble(TaskTableRow::getMemory)),
		TIME_DESCENDING(Comparator.comparingDouble(TaskTableRow::getDurationInms).reversed()),
		TIME_ASCENDING(Comparator.comparingDouble(TaskTableRow::getDurationInms)),
		/**
		 * Process ids compare as long and the other columns as double, so the memory and duration
		 * getters are widened.
		 */
		PID_ASCENDING(Comparator.comparingLong(TaskTableRow::getProcessId)),
		PID_DESCENDING(Comparator.comparingLong(TaskTableRow::getProcessId).reversed());

		private final Comparator<TaskTableRow> comparator;

		Order(Comparator<TaskTableRow> comparator) {
			this.comparator = comparator;
		}
	}

	public static List<TaskTableRow> sort(Order order, List<TaskTableRow> rows) {
		List<TaskTableRow> sorted = new ArrayList<TaskTableRow>(rows);
		sorted.sort(order.comparator);
		return sorted;
	}
}
