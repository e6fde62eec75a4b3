package com.renvalor.framework.entity;

/**
 * Wraps an object with the value it is sorted by. The natural order puts the largest value first
 * (GCCauseHTMLBuilder.ascendingSort reverses it to get the smallest first).
 */
public class AComparableObject<T> implements Comparable<AComparableObject<T>> {

	private T object;
	private float value;

	public AComparableObject(T object, float value) {
		this.object = object;
		this.value = value;
	}

	public T getObject() {
		return object;
	}

	@Override
	public int compareTo(AComparableObject<T> other) {
		return Float.compare(other.value, value);
	}
}
