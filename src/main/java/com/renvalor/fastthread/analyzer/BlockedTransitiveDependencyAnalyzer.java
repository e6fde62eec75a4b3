package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.framework.tree.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the blocking trees (traffic jams): each root holds a lock and is blocked by nobody; its
 * children wait for a lock it holds, their children for a lock they hold, and so on. Node ids run
 * from 1 over all trees. Threads blocking each other in a ring of three or more (the two-thread
 * rings are the deadlocks) are the circular deadlocks.
 */
public class BlockedTransitiveDependencyAnalyzer extends BaseFastThreadAnalyzer {
	private Map<Lock, BlockerBlocked> blockerMap;
	private List<BlockerBlocked> deadlocks;
	private List<List<FThread>> circularDeadLocks = new ArrayList<List<FThread>>();
	private int nodeId;

	public void setBlockerMap(Map<Lock, BlockerBlocked> blockerMap) {
		this.blockerMap = blockerMap;
	}

	public void setDeadlocks(List<BlockerBlocked> deadlocks) {
		this.deadlocks = deadlocks;
	}

	public List<List<FThread>> getCircularDeadLocks() {
		return circularDeadLocks;
	}

	@Override
	public List<Node<FThread>> doAnalyze(ThreadDump threadDump) {
		List<Node<FThread>> roots = new ArrayList<Node<FThread>>();
		if (blockerMap == null || blockerMap.isEmpty()) {
			return roots;
		}
		// blocker -> the threads waiting for any lock it holds; blocked -> whom it waits for
		Map<FThread, List<FThread>> blockedBy = new HashMap<FThread, List<FThread>>();
		Map<FThread, FThread> waitsFor = new HashMap<FThread, FThread>();
		for (BlockerBlocked blockerBlocked : blockerMap.values()) {
			for (FThread blocked : blockerBlocked.getBlockeds()) {
				blockedBy.computeIfAbsent(blockerBlocked.getBlocker(), k -> new ArrayList<FThread>()).add(blocked);
				waitsFor.put(blocked, blockerBlocked.getBlocker());
			}
		}
		for (FThread blocker : blockedBy.keySet()) {
			if (!waitsFor.containsKey(blocker)) {
				roots.add(buildNode(blocker, null, 0, blockedBy, new HashSet<FThread>()));
			}
		}
		findCycles(waitsFor);
		return roots;
	}

	private Node<FThread> buildNode(FThread thread, Node<FThread> parent, int level, Map<FThread, List<FThread>> blockedBy, Set<FThread> visited) {
		Node<FThread> node = new Node<FThread>();
		node.setEntity(thread);
		node.setId(++nodeId);
		node.setLevel(level);
		node.setParentNode(parent);
		visited.add(thread);
		List<FThread> children = blockedBy.get(thread);
		if (children != null) {
			for (FThread child : children) {
				if (!visited.contains(child)) {
					node.addChildNode(buildNode(child, node, level + 1, blockedBy, visited));
				}
			}
		}
		return node;
	}

	private void findCycles(Map<FThread, FThread> waitsFor) {
		Set<Set<FThread>> seen = new HashSet<Set<FThread>>();
		for (FThread start : waitsFor.keySet()) {
			LinkedHashSet<FThread> path = new LinkedHashSet<FThread>();
			FThread current = start;
			while (current != null && path.add(current)) {
				current = waitsFor.get(current);
			}
			if (current == start && path.size() > 2 && seen.add(new HashSet<FThread>(path)) && !isDeadlock(path)) {
				circularDeadLocks.add(new ArrayList<FThread>(path));
			}
		}
	}

	private boolean isDeadlock(Set<FThread> cycle) {
		if (deadlocks != null) {
			for (BlockerBlocked deadlock : deadlocks) {
				if (cycle.contains(deadlock.getBlocker()) && cycle.containsAll(deadlock.getBlockeds())) {
					return true;
				}
			}
		}
		return false;
	}
}
