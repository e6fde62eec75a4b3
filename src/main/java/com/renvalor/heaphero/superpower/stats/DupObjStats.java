package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;

import java.util.List;

/**
 * Duplicates of one kind (strings, objects or primitive arrays): totals, per-class figures and
 * the duplicated values, largest overhead first.
 */
public class DupObjStats {
    public final int nTotal;
    public final int nUnique;
    public final long totalOvhd;
    public final List<DupObjType> dupObjTypes;
    public final List<DupObject> dupObjects;

    public DupObjStats(int nTotal, int nUnique, long totalOvhd, List<DupObjType> dupObjTypes, List<DupObject> dupObjects) {
        this.nTotal = nTotal;
        this.nUnique = nUnique;
        this.totalOvhd = totalOvhd;
        this.dupObjTypes = dupObjTypes;
        this.dupObjects = dupObjects;
    }

    /** Figures for one class. */
    public static class DupObjType {
        public JClass objClazz;
        public int nObjs;
        public int nUniqObjs;
        public long ovhd;

        public DupObjType(JClass objClazz, int nObjs, int nUniqObjs, long ovhd) {
            this.objClazz = objClazz;
            this.nObjs = nObjs;
            this.nUniqObjs = nUniqObjs;
            this.ovhd = ovhd;
        }
    }
}
