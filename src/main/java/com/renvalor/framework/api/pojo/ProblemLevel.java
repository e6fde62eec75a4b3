/*
 * Two problem levels. Severity.getSeverity maps SEVERE to DANGER and every other level to WARNING.
 */
package com.renvalor.framework.api.pojo;

public enum ProblemLevel {
	SEVERE,
	WARNING
}
