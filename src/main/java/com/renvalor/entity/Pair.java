/*
 * Holds two values of any types in public final fields, set once by the constructor.
 */
package com.renvalor.entity;

public class Pair<K,V> {
	public final K el0;
	public final V el1;
	
	public Pair(K el0, V el1) {
		this.el0 = el0;
		this.el1 = el1;
	}
}
