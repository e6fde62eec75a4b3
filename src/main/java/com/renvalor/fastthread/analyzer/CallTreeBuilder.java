package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.tree.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges the stacks of a dump's threads into one tree under a root that counts all threads; each
 * node counts the threads passing through its frame. Subclasses give the order frames are walked.
 */
public abstract class CallTreeBuilder {
	public static final String ROOT = "root";

	/** The thread's frames in the order they are added to the tree. */
	protected abstract List<String> orderFrames(List<String> frames);

	public Node<CallTreeLine> buildCallTree(ThreadDump threadDump) {
		if (threadDump == null || threadDump.getThreads() == null) {
			return null;
		}
		Node<CallTreeLine> root = newNode(ROOT, null);
		for (FThread thread : threadDump.getThreads()) {
			List<String> frames = new ArrayList<String>();
			if (thread.getStackTrace() != null) {
				for (String line : thread.getStackTrace().getStackLines()) {
					String method = ThreadUtil.getMethodName(line, thread.isForcedFormatted());
					if (method != null) {
						frames.add(method);
					}
				}
			}
			root.getEntity().setCount(root.getEntity().getCount() + 1);
			Node<CallTreeLine> current = root;
			for (String frame : orderFrames(frames)) {
				current = child(current, frame);
				current.getEntity().setCount(current.getEntity().getCount() + 1);
			}
		}
		return root;
	}

	private static Node<CallTreeLine> child(Node<CallTreeLine> parent, String frame) {
		if (parent.getChildNodes() != null) {
			for (Node<CallTreeLine> child : parent.getChildNodes()) {
				if (child.getEntity().getStackLine().equals(frame)) {
					return child;
				}
			}
		}
		Node<CallTreeLine> child = newNode(frame, parent);
		parent.addChildNode(child);
		return child;
	}

	private static Node<CallTreeLine> newNode(String frame, Node<CallTreeLine> parent) {
		Node<CallTreeLine> node = new Node<CallTreeLine>();
		node.setEntity(new CallTreeLine(frame, 0));
		node.setParentNode(parent);
		node.setLevel(parent == null ? 0 : parent.getLevel() + 1);
		return node;
	}
}
