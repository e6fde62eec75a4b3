/*
 * Pairs a task state with the number of tasks in it. Sorting a list of these puts the largest
 * count first, while equality needs both state and count to match.
 */
package com.renvalor.ycrash.entity.top;

import java.util.Objects;

/**
 * Number of tasks in one state; ordered by count, highest first.
 */
public class TaskTypeCount implements Comparable<TaskTypeCount> {
	private TaskType taskType;
	private int count;

	public TaskTypeCount(TaskType taskType, int count) {
		this.taskType = taskType;
		this.count = count;
	}

	public TaskType getTaskType() {
		return taskType;
	}

	public int getCount() {
		return count;
	}

	@Override
	public int compareTo(TaskTypeCount other) {
		// The arguments are swapped to sort in descending order: counts 5 and 2 compare as
		// compare(2, 5) = -1, so 5 comes before 2.
		return Integer.compare(other.count, count);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TaskTypeCount)) {
			return false;
		}
		TaskTypeCount other = (TaskTypeCount) obj;
		// compareTo looks only at the count, so two different states with equal counts compare as
		// 0 but are not equal.
		return taskType == other.taskType && count == other.count;
	}

	@Override
	public int hashCode() {
		return Objects.hash(taskType, count);
	}
}
