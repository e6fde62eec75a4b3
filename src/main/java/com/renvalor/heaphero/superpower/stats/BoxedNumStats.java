package com.renvalor.heaphero.superpower.stats;

import java.util.List;

/**
 * Boxed numbers (Integer, Long, ...): their total size and the figures per class, largest first.
 */
public class BoxedNumStats {
    public final long ovhd;
    public final long numInstances;
    public final List<ClassStats> boxedNumByType;

    public BoxedNumStats(long ovhd, long numInstances, List<ClassStats> boxedNumByType) {
        this.ovhd = ovhd;
        this.numInstances = numInstances;
        this.boxedNumByType = boxedNumByType;
    }
}
