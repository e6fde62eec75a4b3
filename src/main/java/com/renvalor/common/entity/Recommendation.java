/*
 * Holds a problem statement, stored in the issue field, paired with an optional solution text; the
 * one-argument constructor leaves the solution null until setSolution is called.
 */
package com.renvalor.common.entity;

public class Recommendation {
	private String issue;
	private String solution;

	public Recommendation(String problemStatement) {
		this.issue = problemStatement;
	}
	
	public Recommendation(String problemStatement, String solution) {
		this.issue = problemStatement;
		this.solution = solution;
	}
	public String getProblemStatement() {
		return issue;
	}
	public void setProblemStatement(String problemStatement) {
		this.issue = problemStatement;
	}
	public String getSolution() {
		return solution;
	}
	public void setSolution(String solution) {
		this.solution = solution;
	}
	
}
