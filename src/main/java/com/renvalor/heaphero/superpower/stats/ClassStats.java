package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;

/**
 * Number and total size of the objects of one class.
 */
public class ClassStats {
    public final JClass clazz;
    public long numInstances;
    public long ovhd;

    public ClassStats(JClass clazz) {
        this.clazz = clazz;
    }
}
