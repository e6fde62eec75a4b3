package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.analyzer.CallTreeBuilder;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class GlobalCallTreeBuilder {
	protected static final Logger s_logger = LogManager.getLogger(CallTreeBuilder.class);

	/**
	 * Clone the original tree by cloning all of its sub-nodes one by one recursively
	 * 
	 * @param callTree
	 * @return
	 */
	public Node<CallTreeLine> cloneCallTree(Node<CallTreeLine> callTree) {
		try {
			// If the entity copy fails, clone is null and the addChildNode call throws. The catch
			// then returns null for this subtree.
			Node<CallTreeLine> clone = cloneWithOutChildren(callTree);
			if (callTree.getChildNodes() != null) {
				for (Node<CallTreeLine> childNode : callTree.getChildNodes()) {
					clone.addChildNode(cloneCallTree(childNode));
				}
			}
			return clone;
		} catch (Exception e) {
			s_logger.error("Failed to clone the node: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Perform an actual node clone
	 * 
	 * @param original
	 * @return
	 */
	public Node<CallTreeLine> cloneWithOutChildren(Node<CallTreeLine> original) {
		try {
			Node<CallTreeLine> clone = new Node<CallTreeLine>();
			clone.setEntity(original.getEntity().copy());
			// The clone keeps the original's parent reference, not the cloned parent, so walking
			// up from a cloned node reaches the source tree.
			clone.setParentNode(original.getParentNode());
			clone.setId(original.getId());
			clone.setLevel(original.getLevel());
			// Retained size is reset rather than copied; shadow children are not carried over.
			clone.setRetainedSize(0L);
			clone.setChildNodes(null);
			clone.setShadowChildNodes(null);
			return clone;
		} catch (Exception e) {
			s_logger.error("Failed to cloneWithoutChildren: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Build CallTree for an analysis results collection
	 * 
	 * @param analysisResults
	 * @return
	 */
	public Node<CallTreeLine> buildCallTree(List<AnalysisResult> analysisResults) {
		try {
			Node<CallTreeLine> masterTree = null;
			for (AnalysisResult analysisResult : analysisResults) {
				Node<CallTreeLine> newTree = getCallTree(analysisResult);
				if (masterTree == null) {
					// Only the first tree is deep-copied whole; later trees are merged in, and their
					// unmatched nodes are attached as copies.
					masterTree = cloneCallTree(newTree);
					continue;
				}
				addCallTree(masterTree, newTree);
			}
			return masterTree;
		} catch (Exception e) {
			s_logger.error("Failed to build callTree: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Add a single call tree to the existing tree. Returns true if the call tree was added as a new child of the
	 * master tree's parent, false otherwise
	 * 
	 * @param masterTree
	 * @param callTree
	 * @return
	 */
	public boolean addCallTree(Node<CallTreeLine> masterTree, Node<CallTreeLine> callTree) {
		if (masterTree == null || masterTree.getEntity() == null || masterTree.getEntity().getStackLine() == null)
			return Boolean.FALSE;
		if (callTree == null || callTree.getEntity() == null || callTree.getEntity().getStackLine() == null)
			return Boolean.FALSE;
		// Identical root stack lines sum the counts and merge children recursively; the return
		// value is still false in this case.
		if (masterTree.getEntity().getStackLine().equals(callTree.getEntity().getStackLine())) {
			masterTree.getEntity().setCount(masterTree.getEntity().getCount() + callTree.getEntity().getCount());
			mergeChildren(masterTree, masterTree.getChildNodes(), callTree.getChildNodes());
			return Boolean.FALSE;
		}
		if (masterTree.getParentNode() != null) {
			// A different root is attached as a sibling under the master's parent, and only when a
			// parent exists.
			masterTree.getParentNode().addChildNode(callTree);
			return Boolean.TRUE;
		}
		return Boolean.FALSE; // We reached top and couldn't add
	}

	/**
	 * Merge callTrees by counting any nodes with the same label and adding any other nodes to the list of children
	 * 
	 * @param masterNode
	 * @param masterChildren
	 * @param callTreeChildren
	 */
	public void mergeChildren(Node masterNode, List<Node<CallTreeLine>> masterChildren,
			List<Node<CallTreeLine>> callTreeChildren) {
		if (masterChildren == null) {
			if (callTreeChildren != null) {
				for (Node<CallTreeLine> callTreeChild : callTreeChildren) {
					masterNode.addChildNode(cloneCallTree(callTreeChild));
				}
			}
			return;
		}
		if (callTreeChildren == null)
			return;
		Map<String, Node<CallTreeLine>> mergerMap = new HashMap<String, Node<CallTreeLine>>();
		// Children are keyed by stack line, so if two master children share a line, only the last
		// one receives merged counts.
		for (Node<CallTreeLine> masterChild : masterChildren) {
			mergerMap.put(masterChild.getEntity().getStackLine(), masterChild);
		}
		for (Node<CallTreeLine> callTreeChild : callTreeChildren) {
			Node<CallTreeLine> masterChild = mergerMap.get(callTreeChild.getEntity().getStackLine());
			if (masterChild != null) {
				masterChild.getEntity().setCount(masterChild.getEntity().getCount() + callTreeChild.getEntity().getCount());
				mergeChildren(masterChild, masterChild.getChildNodes(), callTreeChild.getChildNodes());
			} else {
				// Unmatched children from the incoming tree are attached as copies.
				masterNode.addChildNodes(cloneCallTree(callTreeChild));
			}
		}
	}

	public abstract Node<CallTreeLine> getCallTree(AnalysisResult analysisResult);
}
