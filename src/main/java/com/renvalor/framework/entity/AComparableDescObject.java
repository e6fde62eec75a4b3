package com.renvalor.framework.entity;

/**
 * An AComparableObject; the name says the order it sorts in: largest value first.
 */
public class AComparableDescObject<T> extends AComparableObject<T> {

	public AComparableDescObject(T object, float value) {
		super(object, value);
	}
}
