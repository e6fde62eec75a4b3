package com.renvalor.ycrash.entity;

/**
 * Which store a record belongs to: an incident captured on demand (RCA) or continuous monitoring (M3).
 */
public enum Workflow {
	RCA, M3
}
