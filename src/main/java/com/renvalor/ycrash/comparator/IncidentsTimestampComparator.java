package com.renvalor.ycrash.comparator;

import com.renvalor.ycrash.entity.Incident;

import java.util.Comparator;

/**
 * Orders incidents by their record date and time, earliest first.
 */
public class IncidentsTimestampComparator implements Comparator<Incident> {

	@Override
	public int compare(Incident first, Incident second) {
		return first.timeKey().compareTo(second.timeKey());
	}
}
