package com.renvalor.ycrash.entity.compare;

/**
 * One compared figure: its value in the baseline incident and in the benchmark incident (either may be null).
 */
public class CompareData {
	private Object baseLineValue;
	private Object benchmarkValue;

	public CompareData(Object baseLineValue, Object benchmarkValue) {
		this.baseLineValue = baseLineValue;
		this.benchmarkValue = benchmarkValue;
	}

	public Object getBaseLineValue() {
		return baseLineValue;
	}

	public Object getBenchmarkValue() {
		return benchmarkValue;
	}
}
