/*
 * Returns a new list of the given threads ordered by average CPU or average memory. The input list
 * keeps its own order, and a null input gives an empty list.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.FThread;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

/**
 * Orders threads by the CPU or memory top -H gave them; threads without the figure go last.
 */
public class ThreadResourceConsumptionSorter {

	public enum Order {
		CPU_ASCENDING, CPU_DESCENDING, MEM_ASCENDING, MEM_DESCENDING
	}

	public static List<FThread> sort(Order order, List<FThread> threads) {
		List<FThread> sorted = new ArrayList<FThread>();
		if (threads == null) {
			return sorted;
		}
		sorted.addAll(threads);
		boolean cpu = order == Order.CPU_ASCENDING || order == Order.CPU_DESCENDING;
		// Any order that is not a CPU one, including null, sorts by memory in ascending order.
		Function<FThread, Float> figure = cpu ? FThread::getAvgCPU : FThread::getAvgMemory;
		Comparator<Float> byValue = Comparator.naturalOrder();
		if (order == Order.CPU_DESCENDING || order == Order.MEM_DESCENDING) {
			byValue = byValue.reversed();
		}
		// nullsLast wraps the possibly reversed comparator, so threads without a figure stay at
		// the end in both directions. List.sort is stable, so equal figures keep their input
		// order.
		sorted.sort(Comparator.comparing(figure, Comparator.nullsLast(byValue)));
		return sorted;
	}
}
