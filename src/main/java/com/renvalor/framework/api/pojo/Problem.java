/*
 * Immutable pair of a problem level and its text. Both are set once in the constructor and
 * afterwards only read through the getters.
 */
package com.renvalor.framework.api.pojo;

/**
 * One problem reported in an API response.
 */
public class Problem {

	private ProblemLevel level;
	private String description;

	public Problem(ProblemLevel level, String description) {
		this.level = level;
		this.description = description;
	}

	public ProblemLevel getLevel() {
		return level;
	}

	public String getDescription() {
		return description;
	}
}
