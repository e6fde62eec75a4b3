/*
 * Walks a tree of Node values depth-first, in preorder. It can collect the entities or the nodes
 * into a list, or build a JSON-like string of name/tId objects with nested "children" arrays. The
 * JSON walk casts every entity to FThread. It also caps the leaf siblings it writes at
 * MAX_CHILD_NODES and adds one summary entry for the ones it skips. Each public entry point resets
 * treeDepth to 1, but totalNodeCount and graphNodeCount keep growing across calls on the same
 * instance. nodeCount runs the JSON walk through a NoOpStringBuilder for its counter updates.
 */
package com.renvalor.framework.tree;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Visits a node, then each of its children's subtrees in turn (depth-first).
 */
public class DepthFirstTraverser<E> {
	private Integer limit;
	private Integer treeDepth;
	/**
	 * Incremented for each non-null node visited by traverse and by the JSON walk, but not by
	 * traverseAndGetNodes.
	 */
	private Integer totalNodeCount = new Integer(0);
	/**
	 * Counts the nodes the JSON walk writes: every parent, plus each leaf that falls within the
	 * sibling cap.
	 */
	private Integer graphNodeCount = new Integer(0);
	/**
	 * Names longer than this are cut to this many characters and then followed by "...".
	 */
	public static final int LENGTH = 36;
	public static final int MAX_CHILD_NODES = 20;

	public DepthFirstTraverser() {}

	public DepthFirstTraverser(Integer limit) {
		this.limit = limit;
	}

	/**
	 * Traverse the given tree and returns the visited nodes in the order.
	 * 
	 * @param rootNode
	 * @return
	 */
	public List<E> traverse(Node<E> rootNode) {
		treeDepth = 1;

		return traverse(rootNode, new ArrayList<E>());
	}

	public List<Node<E>> traverseAndGetNodes(Node<E> rootNode) {
		treeDepth = 1;

		return traverseAndGetNodes(rootNode, new ArrayList<Node<E>>());
	}

	/**
	 * Just traverse through the tree.
	 * 
	 * @param rootNode
	 */
	public void nodeCount(Node<E> rootNode) {
		treeDepth = 1;

		//Uses no-op to count nodes fast
		traverseBuildJsonString(rootNode, Boolean.TRUE, new NoOpStringBuilder(), 0 /*Initial level*/);
	}

	/**
	 * Traverse the given tree and returns the string representation of JSON.
	 * 
	 * @param rootNode
	 * @return
	 */
	public StringBuilder traverseBuildJsonString(Node<E> rootNode) {
		treeDepth = 1;

		TreeStringBuilder tStringBuilder = traverseBuildJsonString(rootNode, Boolean.TRUE, new RealStringBuilder(), 0 /*Initial level*/);

		return tStringBuilder.getStringBuilder();
	}

	public String trimmedName(Object object) {
		if(object == null) {
			return "";
		}

		String name = object.toString();
		if(!StringUtil.isValid(name)) {
			return "";
		}

		// A 40-character name becomes its first 36 characters plus "...", 39 characters in all.
		if(name.length() > LENGTH) {
			return name.substring(0, LENGTH) + "...";
		}

		return name;
	}

	private static String escapeJson(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Callers pass the child's 1-based position, which is raised by one below; the public entry
	 * passes 0, so the root sees 1.
	 */
	private TreeStringBuilder traverseBuildJsonString(Node<E> rootNode, boolean isLastSibiling, TreeStringBuilder builder, int siblingCount) {

		if(rootNode == null) {
			return builder;
		}

		totalNodeCount++;
		siblingCount++;

		// The entity must be an FThread, or this cast throws; the Integer tree in main is used
		// only with traverse.
		String nodeContent = "{ \"name\": \"" + escapeJson(trimmedName(rootNode.getEntity())) + "\", \"tId\": \"" + escapeJson(String.valueOf(((FThread) rootNode.getEntity()).uniqueId())) + "\"";

		// Any non-null child list, even an empty one, makes this a parent, so an empty list gives
		// "children": [].
		if(rootNode.getChildNodes() != null) {//Parent
			graphNodeCount++;

			builder.append(nodeContent).append(", \"children\": [");

			int counter = 0;
			for (Node<E> childNode : rootNode.getChildNodes()) {
				counter++;
				// Only the last child closes without a trailing comma, which keeps the array
				// separators valid.
				boolean isLastnode = counter == rootNode.getChildNodes().size() ? true : false;
				traverseBuildJsonString(childNode, isLastnode, builder, counter);
			}

			builder.append("]");

			if(isLastSibiling) {
				builder.append("}");
			} else {
				builder.append("},");
			}

			return builder;
		}

		//Child node - start
		if(isLastSibiling) {
			// Raised once for each leaf that ends its sibling list, whatever its level.
			treeDepth++;
			graphNodeCount++;

			builder.append(nodeContent).append("}");

			// With 25 leaf siblings, positions 1-19 are written, 20-24 are skipped, and position
			// 25 arrives with siblingCount 26, so the summary reads "5 more blocked threads".
			if(siblingCount > MAX_CHILD_NODES) {
				builder.append(", { \"name\": \"" + (siblingCount - MAX_CHILD_NODES - 1) + " more blocked threads\", \"tId\": \"-1\"}");
			}

		} else if(siblingCount <= MAX_CHILD_NODES) {
			// Non-last leaves past the cap write nothing, though totalNodeCount still counts them.
			graphNodeCount++;
			builder.append(nodeContent).append("},");
		}
		//Child node - end

		return builder;
	}

	/**
	 * Does not touch treeDepth, so after traverse it stays at 1.
	 */
	private List<E> traverse(Node<E> rootNode, List<E> depthList) {

		if(rootNode == null) {
			return depthList;
		}

		totalNodeCount++;

		depthList.add(rootNode.getEntity());

		if(rootNode.getChildNodes() == null) {
			return depthList;
		}

		for (Node<E> childNode : rootNode.getChildNodes()) {
			traverse(childNode, depthList);
		}

		return depthList;
	}

	/**
	 * Same preorder walk as traverse, but it keeps the Node objects and updates no counters.
	 */
	private List<Node<E>> traverseAndGetNodes(Node<E> rootNode, List<Node<E>> depthList) {

		if(rootNode == null) {
			return depthList;
		}

		depthList.add(rootNode);

		if(rootNode.getChildNodes() == null) {
			return depthList;
		}

		for (Node<E> childNode : rootNode.getChildNodes()) {
			traverseAndGetNodes(childNode, depthList);
		}

		return depthList;
	}

	/**
	 * Converts the list into a text representation of the tree.
	 * 
	 * @param depthList
	 * @return
	 */
	public String toText(List<E> depthList) {
		StringBuilder builder = new StringBuilder();

		// Show the trace only when the list is longer than the limit
		if(limit != null && depthList.size() <= limit) {
			return builder.toString();
		}

		// With a null limit the list is always printed; otherwise it is printed only when it has
		// more entries than limit, for example 4 entries with limit 3.
		for (E entity : depthList) {
			builder.append(entity + " <---");
		}
		builder.append("\n");

		return builder.toString();
	}

	public Integer getTreeDepth() {
		return treeDepth;
	}

	public Integer getTotalNodeCount() {
		return totalNodeCount;
	}

	public Integer getGraphNodeCount() {
		return graphNodeCount;
	}

	//Test -- start
	public static void main(String[] args) {
		// Builds 1 with children 2 (5, 6), 3 (7) and 4 (8); traverse visits 1, 2, 5, 6, 3, 7, 4,
		// 8.
		Node<Integer> node5 = new Node<Integer>(5, null);
		Node<Integer> node6 = new Node<Integer>(6, null);
		Node<Integer> node7 = new Node<Integer>(7, null);
		Node<Integer> node8 = new Node<Integer>(8, null);

		List<Node<Integer>> node2Children = new ArrayList<Node<Integer>>();
		node2Children.add(node5);
		node2Children.add(node6);
		Node<Integer> node2 = new Node<Integer>(2, node2Children);

		List<Node<Integer>> node3Children = new ArrayList<Node<Integer>>();
		node3Children.add(node7);
		Node<Integer> node3 = new Node<Integer>(3, node3Children);

		List<Node<Integer>> node4Children = new ArrayList<Node<Integer>>();
		node4Children.add(node8);

		Node<Integer> node4 = new Node<Integer>(4, node4Children);

		List<Node<Integer>> node1Children = new ArrayList<Node<Integer>>();
		node1Children.add(node2);
		node1Children.add(node3);
		node1Children.add(node4);
		Node<Integer> node1 = new Node<Integer>(1, node1Children);

		DepthFirstTraverser<Integer> traverser = new DepthFirstTraverser<Integer>();
		traverser.traverse(node1);
		// Prints 1, since traverse leaves treeDepth at its reset value.
		System.out.println("Tree Depth: " + traverser.getTreeDepth());
	}
	//Test -- end
}
