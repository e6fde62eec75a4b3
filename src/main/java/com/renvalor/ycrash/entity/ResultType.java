package com.renvalor.ycrash.entity;

/**
 * Outcome of loading a stored analysis: loaded (a thread dump analysis may hold several dumps), absent,
 * or not readable.
 */
public enum ResultType {
	SUCCESS, MULTIPLE_DUMPS, NO_DATA, FAULT
}
