package com.renvalor.heaphero.superpower.support;

import com.renvalor.heaphero.superpower.dump.objects.JClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the aggregated object tree: the objects of one class reached through the same chain
 * of classes from a GC root. Each object belongs to the first root that reaches it.
 */
public class ObjTreeNode {
    public final ObjTreeNode parent;
    public final JClass clazz;
    public int numObjs;
    public long shallowSize;
    /** Shallow size of this node and all nodes below it; set once the tree is complete. */
    public long retained;
    private Map<JClass, ObjTreeNode> children;

    public ObjTreeNode(ObjTreeNode parent, JClass clazz) {
        this.parent = parent;
        this.clazz = clazz;
    }

    /** The node for objects of class c referenced from this node; objects of the node's own class stay in it. */
    public ObjTreeNode child(JClass c) {
        if (c == clazz) return this;
        if (children == null) children = new HashMap<>(4);
        ObjTreeNode node = children.get(c);
        if (node == null) {
            node = new ObjTreeNode(this, c);
            children.put(c, node);
        }
        return node;
    }

    public void addObject(long size) {
        numObjs++;
        shallowSize += size;
    }

    public java.util.Collection<ObjTreeNode> children() {
        return children == null ? java.util.Collections.emptyList() : children.values();
    }

    /** Children, largest retained size first. */
    public List<ObjTreeNode> sortedChildren() {
        List<ObjTreeNode> res = children == null ? new ArrayList<>() : new ArrayList<>(children.values());
        res.sort((n1, n2) -> Long.compare(n2.retained, n1.retained));
        return res;
    }

    public int getNumObjsForAllGens() {
        return numObjs;
    }

    public long getRetainedMemForAllGens() {
        return retained;
    }

    public GCRoot root() {
        ObjTreeNode n = this;
        while (n.parent != null) n = n.parent;
        return (GCRoot) n;
    }

    public boolean isGarbage() {
        return root().garbage;
    }

    /**
     * A GC root object (or, for garbage, all unreachable objects) and the tree it retains.
     */
    public static class GCRoot extends ObjTreeNode {
        /** Kind of root, e.g. "Java local", "System class", "Thread". */
        public final String kind;
        /** What the root object is: its class name, or "class X" for a class. */
        public final String label;
        /** Name of the thread whose stack holds the root, or null. */
        public final String threadName;
        public final boolean garbage;

        public GCRoot(JClass clazz, String label, String kind, String threadName, boolean garbage) {
            super(null, clazz);
            this.label = label;
            this.kind = kind;
            this.threadName = threadName;
            this.garbage = garbage;
        }
    }
}
