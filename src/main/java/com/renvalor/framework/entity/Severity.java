package com.renvalor.framework.entity;

import com.renvalor.framework.api.pojo.ProblemLevel;

public enum Severity {

	DANGER,
	WARNING,
	NONE;

	/** A severe problem is a danger; any other level is a warning. */
	public static Severity getSeverity(ProblemLevel level) {
		return level == ProblemLevel.SEVERE ? DANGER : WARNING;
	}
}
