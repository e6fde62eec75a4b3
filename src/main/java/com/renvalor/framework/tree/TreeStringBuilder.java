package com.renvalor.framework.tree;

/**
 * What DepthFirstTraverser writes a tree's JSON to: a real builder, or a no-op one when only the
 * nodes are counted.
 */
public interface TreeStringBuilder {

	TreeStringBuilder append(String text);

	StringBuilder getStringBuilder();
}
