package com.renvalor.framework.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects every root-to-leaf branch of a tree (depth-first) and writes them as text, one branch a
 * line, its entities joined by " <--- ".
 */
public class DepthFirstBranchTraverser<E> {

	/** Only branches longer than this many entities are written by toText; null writes all. */
	private Integer limit;
	private List<List<E>> branches = new ArrayList<List<E>>();

	public DepthFirstBranchTraverser() {}

	public DepthFirstBranchTraverser(Integer limit) {
		this.limit = limit;
	}

	public List<List<E>> traverse(Node<E> rootNode) {
		traverse(rootNode, new ArrayList<E>());
		return branches;
	}

	private void traverse(Node<E> node, List<E> branch) {
		if (node == null) {
			return;
		}
		branch.add(node.getEntity());
		if (node.getChildNodes() == null || node.getChildNodes().isEmpty()) {
			branches.add(new ArrayList<E>(branch));
		} else {
			for (Node<E> childNode : node.getChildNodes()) {
				traverse(childNode, branch);
			}
		}
		branch.remove(branch.size() - 1);
	}

	public String toText() {
		StringBuilder builder = new StringBuilder();
		for (List<E> branch : branches) {
			if (limit == null || branch.size() > limit) {
				builder.append(toBranchText(branch));
			}
		}
		return builder.toString();
	}

	public String toBranchText(List<E> branch) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < branch.size(); i++) {
			builder.append(i > 0 ? " <--- " : "").append(branch.get(i));
		}
		return builder.append("\n").toString();
	}
}
