package com.renvalor.heaphero.superpower.stats.objclusters;

import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;

import java.util.List;

/**
 * A cluster of objects under one node of the object tree that collects their number and size.
 */
public abstract class AccumulatingCluster implements Cloneable {
    protected long totalSizeOrOvhd;
    protected int nObjects;
    protected final ObjTreeNode aggrParent;

    protected AccumulatingCluster(ObjTreeNode aggrParent) {
        this.aggrParent = aggrParent;
    }

    public abstract FinalObjCluster toFinalCluster(MemNumbers memNums, List<FinalObjCluster> matchingLiveClusters,
                                                   HeapStats hs, JFormatter f);

    public abstract boolean isMergeable();

    /** Hook for subclasses, which add their own data; the totals are added by doBaseMerge. */
    public void mergeWith(AccumulatingCluster other) {
    }

    /** Adds the other cluster's totals to this one. */
    protected void doBaseMerge(AccumulatingCluster other) {
        totalSizeOrOvhd += other.totalSizeOrOvhd;
        nObjects += other.nObjects;
    }

    public abstract int calculateSimilarity(AccumulatingCluster other);

    public abstract List<AccumulatingCluster> split();

    @Override
    public abstract AccumulatingCluster clone();

    /** True when the objects are reachable (not under the garbage root). */
    public boolean isLive() {
        return !aggrParent.isGarbage();
    }
}
