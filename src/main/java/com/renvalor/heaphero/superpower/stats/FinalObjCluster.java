package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.support.ObjTreeNode;

import java.util.List;

/**
 * A finished cluster of objects found under one node of the object tree, with its text.
 */
public class FinalObjCluster {
    public final long totalSizeOrOvhd;
    public final int nObjects;
    public final String text;
    public final String refChainText;
    public final ObjTreeNode aggrParent;
    public final List<FinalObjCluster> matchingLiveClusters;
    /** The class name for a single-class cluster, else null. */
    public final Object extra;

    public FinalObjCluster(long totalSizeOrOvhd, int nObjects, String text, String refChainText, ObjTreeNode aggrParent,
                           List<FinalObjCluster> matchingLiveClusters, Object extra) {
        this.totalSizeOrOvhd = totalSizeOrOvhd;
        this.nObjects = nObjects;
        this.text = text;
        this.refChainText = refChainText;
        this.aggrParent = aggrParent;
        this.matchingLiveClusters = matchingLiveClusters;
        this.extra = extra;
    }
}
