package com.renvalor.framework.tree;

/**
 * Discards the text, so a traversal that only counts nodes builds no string.
 */
public class NoOpStringBuilder implements TreeStringBuilder {

	@Override
	public TreeStringBuilder append(String text) {
		return this;
	}

	@Override
	public StringBuilder getStringBuilder() {
		return new StringBuilder();
	}
}
