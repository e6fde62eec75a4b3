/*
 * Turns the per-root object trees in HeapStats into HTML. buildObjectTree emits a nested list by
 * recursing through appendNode, chain renders the path from a node up to its root as one
 * arrow-separated line, and nodesByClass walks every tree to index its nodes by class. The roots
 * come from hs.sortedAggrRoots, the size cut-off from generator.minReportedSize, and
 * getRootNameString supplies the top label for both the tree and the chain.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.support.ObjTreeNode.GCRoot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTML of the object tree a GC root retains, and of reference chains from the roots.
 */
public class ObjectTreeHTMLBuilder extends BaseHTMLBuilder {
    /**
     * Label of the root that gathers unreachable objects; for that root the label field of GCRoot
     * is not used.
     */
    public static final String GARBAGE = "Unreachable (garbage) objects";
    /**
     * Nesting stops once depth reaches this value; with the root at depth 0, at most 16 levels are
     * printed.
     */
    private static final int MAX_DEPTH = 15;
    /**
     * At most this many children are listed under any one node, and the rest are dropped without a
     * note.
     */
    private static final int MAX_CHILDREN = 20;

    public ObjectTreeHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs, generator);
    }

    /** The root's kind, its thread if any, and its object's class inside a ClsName font tag. */
    public static String getRootNameString(GCRoot root, HeapStats hs, ReportGenerator generator) {
        // The garbage root gets no kind prefix and no thread, only the fixed label.
        if (root.garbage) {
            return "<font class=\"ClsName\">" + GARBAGE + "</font>";
        }
        String thread = root.threadName != null ? " of thread \"" + escape(root.threadName) + "\"" : "";
        return root.kind + thread + ": <font class=\"ClsName\">" + escape(root.label) + "</font>";
    }

    /** Nested list of what the root retains, largest first, down to the reported size. */
    public static String buildObjectTree(GCRoot root, HeapStats hs, ReportGenerator generator) {
        StringBuilder sb = new StringBuilder("<ul class=\"objTree\">");
        appendNode(sb, root, 0, generator, getRootNameString(root, hs, generator));
        return sb.append("</ul>").toString();
    }

    private static void appendNode(StringBuilder sb, ObjTreeNode node, int depth, ReportGenerator generator, String name) {
        // Each entry reads retained size, its percentage, the name, the object count and the
        // node's own shallow size.
        sb.append("<li>").append(size(node.retained)).append(" (").append(generator.f.percentText(node.retained)).append(") ")
                .append(name).append(" &mdash; ").append(count(node.numObjs)).append(" objects, self ")
                .append(size(node.shallowSize));
        List<ObjTreeNode> children = node.sortedChildren();
        // The test on the first child keeps an empty nested list from being opened, and it and the
        // break below rely on sortedChildren giving the largest retained first. Example: with
        // minReportedSize 1000 and children retaining 5000, 1200 and 800, two nested items are
        // written and the loop stops at 800.
        if (depth < MAX_DEPTH && !children.isEmpty() && children.get(0).retained >= generator.minReportedSize) {
            sb.append("<ul>");
            for (int i = 0; i < children.size() && i < MAX_CHILDREN; i++) {
                ObjTreeNode child = children.get(i);
                if (child.retained < generator.minReportedSize) break;
                // Nodes below the root are named by their class, escaped for HTML.
                appendNode(sb, child, depth + 1, generator, "<font class=\"ClsName\">" + escape(child.clazz.humanFriendlyName) + "</font>");
            }
            sb.append("</ul>");
        }
        sb.append("</li>");
    }

    /** The chain of classes from the GC root down to this node. */
    public static String chain(ObjTreeNode node, HeapStats hs, ReportGenerator generator) {
        List<String> parts = new ArrayList<>();
        // Walking parent links upward and inserting at index 0 leaves the root first, e.g. root
        // label → HashMap → Integer.
        for (ObjTreeNode n = node; n != null; n = n.parent) {
            // Only the topmost node, the one with a null parent, is cast to GCRoot, so a chain
            // must start at a GCRoot or the cast fails.
            parts.add(0, n.parent == null ? getRootNameString((GCRoot) n, hs, generator) : escape(n.clazz.humanFriendlyName));
        }
        return String.join(" &rarr; ", parts);
    }

    /** Every tree node of every root, by the class of its objects. */
    public static Map<JClass, List<ObjTreeNode>> nodesByClass(HeapStats hs) {
        Map<JClass, List<ObjTreeNode>> res = new HashMap<>();
        // Breadth-first over all trees; a new map and a full walk are made on every call.
        Deque<ObjTreeNode> todo = new ArrayDeque<>(hs.sortedAggrRoots);
        while (!todo.isEmpty()) {
            ObjTreeNode node = todo.poll();
            // Nodes with no class, such as the garbage root, and nodes holding no objects are left
            // out.
            if (node.clazz != null && node.numObjs > 0) res.computeIfAbsent(node.clazz, k -> new ArrayList<>()).add(node);
            todo.addAll(node.children());
        }
        // Within each class, the nodes with the largest shallow size come first.
        for (List<ObjTreeNode> nodes : res.values()) nodes.sort((n1, n2) -> Long.compare(n2.shallowSize, n1.shallowSize));
        return res;
    }
}
