package com.renvalor.fastthread.entity;

/**
 * A search word found in one part of a thread, with the pattern that highlights it.
 */
public class Match {
	private MatchType matchType;
	private String word;
	private java.util.regex.Pattern highlightRegex;

	public Match(MatchType matchType, String word, java.util.regex.Pattern highlightRegex) {
		this.matchType = matchType;
		this.word = word;
		this.highlightRegex = highlightRegex;
	}

	public MatchType getMatchType() {
		return matchType;
	}

	public String getWord() {
		return word;
	}

	public java.util.regex.Pattern getHighlightRegex() {
		return highlightRegex;
	}
}
