/*
 * Accumulates the object count and total self size of objects under one aggregation parent, and
 * tracks their classes. classNameOrSubclusterMap starts null, holds a class name after the first
 * object, and becomes a map of per-class subclusters when a second class arrives through addObject
 * or mergeWith. The outer totals keep covering every subcluster. toFinalCluster builds a
 * size-sorted text for each class, split returns the per-class subclusters, and
 * calculateSimilarity compares class sets. Subclusters copy their parent's split and merge flags.
 */
package com.renvalor.heaphero.superpower.stats.objclusters;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SelfMemCluster extends AccumulatingCluster {
    /** Either a String representing the name of the class of the objects in the cluster, or
     * a Map from class name to subcluster. */
    private Object classNameOrSubclusterMap;
    /**
     * When true, split refuses to break up a cluster that isLive reports as live.
     */
    private final boolean splitOnlyGarbageClusters;
    private final boolean canMerge;

    public SelfMemCluster(ObjTreeNode aggrParent, boolean splitOnlyGarbageClusters, boolean canMerge) {
        super(aggrParent);
        this.splitOnlyGarbageClusters = splitOnlyGarbageClusters;
        this.canMerge = canMerge;
    }

    private SelfMemCluster(ObjTreeNode aggrParent, String clazzName, SelfMemCluster parentCl) {
        super(aggrParent);
        this.classNameOrSubclusterMap = clazzName;
        this.splitOnlyGarbageClusters = parentCl.splitOnlyGarbageClusters;
        this.canMerge = parentCl.canMerge;
    }

    public void addObject(final JClass clazz, long size) {
        totalSizeOrOvhd += size;
        nObjects += 1;
        String clazzName = clazz.humanFriendlyName;
        // Same single class as before: the totals above are all that changes. When the field holds
        // a map, equals fails and the map branch runs.
        if (clazzName.equals(classNameOrSubclusterMap)) return;
        if (classNameOrSubclusterMap == null) {
            classNameOrSubclusterMap = clazzName;
        } else if (classNameOrSubclusterMap instanceof String) {
            String oldClazzName = (String) classNameOrSubclusterMap;
            Map<String, SelfMemCluster> classNameToSubcluster = new Object2ObjectOpenHashMap<>(4);
            classNameOrSubclusterMap = classNameToSubcluster;
            // Make subclusters for the old and the new class name
            SelfMemCluster cl1 = new SelfMemCluster(this.aggrParent, oldClazzName, this);
            // The totals already include the new object, so the old class gets them minus this
            // object. Example: three A objects totalling 300, then a B of 50, give totals 350 and
            // 4, so A gets 300 over 3 objects and B gets 50 over 1.
            cl1.totalSizeOrOvhd = totalSizeOrOvhd - size;
            cl1.nObjects = nObjects - 1;
            classNameToSubcluster.put(oldClazzName, cl1);
            SelfMemCluster cl2 = new SelfMemCluster(this.aggrParent, clazzName, this);
            cl2.totalSizeOrOvhd = size;
            cl2.nObjects = 1;
            classNameToSubcluster.put(clazzName, cl2);
        } else {
            Map<String, SelfMemCluster> classNameToSubcluster =
                    (Map<String, SelfMemCluster>) classNameOrSubclusterMap;
            SelfMemCluster subcluster = classNameToSubcluster.get(clazzName);
            if (subcluster == null) {
                subcluster = new SelfMemCluster(this.aggrParent, clazzName, this);
                classNameToSubcluster.put(clazzName, subcluster);
            }
            subcluster.totalSizeOrOvhd += size;
            subcluster.nObjects += 1;
        }
    }

    @Override
    public FinalObjCluster toFinalCluster(MemNumbers memNums,
            List<FinalObjCluster> matchingLiveClusters,
            HeapStats hs,
            JFormatter f) {
        StringBuilder buf = new StringBuilder(100);
        buf.append(f.k(totalSizeOrOvhd)).append(": ");
        // Describing the object types
        List<SelfMemCluster> sortedSubclusters = classNameOrSubclusterMap instanceof String
                ? Collections.singletonList(this)
                : new ArrayList<>(
                ((Map<String, SelfMemCluster>) classNameOrSubclusterMap).values());
        Collections.sort(sortedSubclusters,
                (sc1, sc2) -> Long.signum(sc2.totalSizeOrOvhd - sc1.totalSizeOrOvhd));
        boolean sizeMoreThanOne = sortedSubclusters.size() > 1;
        for (SelfMemCluster sc : sortedSubclusters) {
            // Share of the parent's object count over all generations, truncated: 37 of 200
            // objects shows 18%.
            int numObjPercent = (int) (sc.nObjects*100.0/aggrParent.getNumObjsForAllGens());
            buf.append(f.clsName((String) sc.classNameOrSubclusterMap)).append(": ");
            buf.append(sc.nObjects).append(" / ").append(numObjPercent).append('%');
            buf.append(" objects");
            if (sizeMoreThanOne) {
                // Per-class sizes are added only for several classes, since the total already
                // starts the text.
                buf.append(' ').append(f.k(sc.totalSizeOrOvhd)).append(", ");
            }
        }
        if (sizeMoreThanOne) buf.setLength(buf.length() - 2); // remove the last ", "
        // This class name becomes the cluster's extra, which SelfMemObjClusterBuilder groups by;
        // it is null when there are several classes.
        String className = sizeMoreThanOne ? null : (String) classNameOrSubclusterMap;
        return new FinalObjCluster(totalSizeOrOvhd, nObjects, buf.toString(),
                null, aggrParent, matchingLiveClusters, className);
    }

    @Override
    public boolean isMergeable() {
        return canMerge;
    }

    /** Adds the data from the compatible cluster {@code o} to this cluster */
    @Override
    public void mergeWith(AccumulatingCluster o) {
        super.mergeWith(o);
        SelfMemCluster other = (SelfMemCluster) o;
        doBaseMerge(other);
        // An empty cluster takes over a single class name from the other cluster; if the other
        // holds a map, the code goes on to the null branch, which starts a new map.
        if (classNameOrSubclusterMap == null) {
            if (other.classNameOrSubclusterMap instanceof String) {
                this.classNameOrSubclusterMap = other.classNameOrSubclusterMap;
                return;
            }
        } else if (classNameOrSubclusterMap.equals(other.classNameOrSubclusterMap)) {
            return;
        }
        // Here we know that the types in the result should be more than one,
        // either because we have more than one type now,
        // or because the other cluster does.
        Map<String, SelfMemCluster> classNameToSubcluster;
        // Moves this cluster's total from before the merge into a subcluster; doBaseMerge has
        // already added the other's totals, which go to the other's subclusters below.
        if (classNameOrSubclusterMap instanceof String) {
            String oldClazzName = (String) classNameOrSubclusterMap;
            classNameToSubcluster = new Object2ObjectOpenHashMap<>(4);
            classNameOrSubclusterMap = classNameToSubcluster;
            // Make a subcluster for the old class name
            SelfMemCluster cl1 = new SelfMemCluster(this.aggrParent, oldClazzName, this);
            // Example: this held A with 300 over 3 and the other holds B with 50 over 1. After
            // doBaseMerge the totals are 350 over 4, so A's subcluster gets 350 − 50 = 300 over 4
            // − 1 = 3.
            cl1.totalSizeOrOvhd = totalSizeOrOvhd - other.totalSizeOrOvhd;
            cl1.nObjects = nObjects - other.nObjects;
            classNameToSubcluster.put(oldClazzName, cl1);
        } else if (classNameOrSubclusterMap == null) {
            classNameToSubcluster = new Object2ObjectOpenHashMap<>(4);
            classNameOrSubclusterMap = classNameToSubcluster;
        } else {
            classNameToSubcluster =
                    (Map<String, SelfMemCluster>) classNameOrSubclusterMap;
        }
        if (other.classNameOrSubclusterMap instanceof String) {
            String otherClazzName = (String) other.classNameOrSubclusterMap;
            SelfMemCluster cl2 = classNameToSubcluster.get(otherClazzName);
            if (cl2 == null) {
                cl2 = new SelfMemCluster(this.aggrParent, otherClazzName, this);
                classNameToSubcluster.put(otherClazzName, cl2);
            }
            cl2.totalSizeOrOvhd += other.totalSizeOrOvhd;
            cl2.nObjects += other.nObjects;
        } else {
            Map<String, SelfMemCluster> otherMap =
                    (Map<String, SelfMemCluster>) other.classNameOrSubclusterMap;
            // The other's subclusters are not shared; their counts are added into this cluster's
            // subclusters by class name, and missing ones are created.
            for (SelfMemCluster otherSubcluster : otherMap.values()) {
                String otherClazzName = (String) otherSubcluster.classNameOrSubclusterMap;
                SelfMemCluster subcluster = classNameToSubcluster.get(otherClazzName);
                if (subcluster == null) {
                    subcluster = new SelfMemCluster(this.aggrParent, otherClazzName, this);
                    classNameToSubcluster.put(otherClazzName, subcluster);
                }
                subcluster.totalSizeOrOvhd += otherSubcluster.totalSizeOrOvhd;
                subcluster.nObjects += otherSubcluster.nObjects;
            }
        }
    }

    @Override
    public int calculateSimilarity(AccumulatingCluster other) {
        List<String> thisTypes = getTypes();
        List<String> otherTypes = ((SelfMemCluster) other).getTypes();
        int numSameTypes = 0;
        for (String otherType : otherTypes) {
            if (thisTypes.contains(otherType)) {
                numSameTypes += 1;
            }
        }
        if (numSameTypes == 0) return -100;

        return numSameTypes*100/thisTypes.size();
    }

    private List<String> getTypes() {
        if (classNameOrSubclusterMap instanceof String) {
            return Collections.singletonList((String) classNameOrSubclusterMap);
        }
        // Copies the keys, so callers get a list separate from the map.
        return new ArrayList<>(((Map<String, SelfMemCluster>) classNameOrSubclusterMap).keySet());
    }

    /** Split into subclusters.
     * @return subclusters, or {@code null} if cluster can't be split further.
     */
    @Override
    public List<AccumulatingCluster> split() {
        // A single-class cluster has no subclusters to return.
        if (classNameOrSubclusterMap instanceof String) return null;
        if (splitOnlyGarbageClusters && isLive()) return null;
        // The list is new, but its elements are this cluster's own subclusters, not copies.
        return new ArrayList<AccumulatingCluster>(
                ((Map<String, SelfMemCluster>) classNameOrSubclusterMap).values());
    }

    @Override
    public SelfMemCluster clone() {
        // Merging into an empty cluster with the same flags rebuilds the class data in the new
        // cluster: a single name is copied, and a map becomes new subclusters with copied counts.
        SelfMemCluster result = new SelfMemCluster(this.aggrParent, this.splitOnlyGarbageClusters, this.canMerge);
        result.mergeWith(this);
        return result;
    }

    @Override
    public String toString() {
        // Single class: name, count and size; otherwise each subcluster's text inside braces.
        if (classNameOrSubclusterMap instanceof String) {
            return classNameOrSubclusterMap + ": num = " + nObjects + ", size = " + totalSizeOrOvhd;
        }
        StringBuilder result = new StringBuilder();
        result.append("Multi-subcluster: ");
        Map<String, SelfMemCluster> map = (Map<String, SelfMemCluster>) classNameOrSubclusterMap;
        for (SelfMemCluster subcluster : map.values()) {
            result.append('{').append(subcluster.toString()).append('}');
        }
        return result.toString();
    }
}
