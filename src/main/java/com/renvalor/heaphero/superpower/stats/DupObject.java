package com.renvalor.heaphero.superpower.stats;

/**
 * One distinct value that several objects share: the first of them, how many there are and the
 * memory the copies beyond the first take.
 */
public class DupObject {
    public final int idxInObjTable;
    public final int nInstances;
    public final long ovhd;
    public final int uniqueId;

    public DupObject(int idxInObjTable, int nInstances, long ovhd, int uniqueId) {
        this.idxInObjTable = idxInObjTable;
        this.nInstances = nInstances;
        this.ovhd = ovhd;
        this.uniqueId = uniqueId;
    }
}
