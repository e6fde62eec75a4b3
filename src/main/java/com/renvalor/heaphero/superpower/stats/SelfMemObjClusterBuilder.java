/*
 * Turns the high-self-memory clusters that HeapStats reports into two maps, one per cluster kind,
 * from class name to that class's clusters. getClustersForClass then looks up both maps for one
 * class. calculateRefChains must run first, because getClustersForClass reads both result slots
 * and would throw NullPointerException while they are empty.
 */
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelfMemObjClusterBuilder {
    private final HeapStats hs;
    /**
     * Slot 0 holds the first cluster kind and slot 1 the second; calculateRefChains fills the
     * slots in the order the lists come back.
     */
    private final Map<String, List<FinalObjCluster>>[] result = new Map[2];

    public SelfMemObjClusterBuilder(HeapStats hs) {this.hs = hs;}

    /** Groups the high-self-memory clusters of each cluster kind by class name.
     * Clusters below the minimum reported size are dropped, except that up to
     * three of them per class are kept for the first cluster kind.
     */
    public void calculateRefChains(MemNumbers memNums, JFormatter f) {
        MemNumbers mn = new MemNumbers(memNums.totalObjSize, memNums.minReportedSize);
        List<FinalObjCluster>[] highSelfMemClusters =
                hs.getBadObjectClusters(ProblemKind.HIGH_SELF_MEM, mn, f);
        int clusterKindIdx = -1;
        for (List<FinalObjCluster> origClusters : highSelfMemClusters) {
            clusterKindIdx += 1;
            Map<String, List<FinalObjCluster>> clsNameToClusters = new HashMap<>();
            result[clusterKindIdx] = clsNameToClusters;
            for (FinalObjCluster origCluster : origClusters) {
                // The cluster's extra holds the class name. For SelfMemCluster this is null when
                // the cluster spans several classes, so all such clusters share the null key.
                String clsName = (String) origCluster.extra;
                List<FinalObjCluster> resultClusters = clsNameToClusters.get(clsName);
                // The list is created before the size check, so a class whose clusters are all
                // dropped maps to an empty list, not null.
                if (resultClusters == null) {
                    resultClusters = new ArrayList<>();
                    clsNameToClusters.put(clsName, resultClusters);
                }
                // In kind 1 every small cluster is dropped. In kind 0 a small cluster is kept only
                // while the list holds fewer than three, counting large ones too. With a minimum
                // of 1000, clusters of 1500, 800, 700 and 600 in that order keep the first three
                // and drop 600.
                if (origCluster.totalSizeOrOvhd < memNums.minReportedSize &&
                            (clusterKindIdx == 1 ||
                                    (clusterKindIdx == 0 && resultClusters.size() >= 3))) {
                    continue;
                }
                resultClusters.add(origCluster);
            }
        }
    }

    public List<FinalObjCluster>[] getClustersForClass(JClass clazz) {
        List<FinalObjCluster> fullRefChains = result[0].get(clazz.humanFriendlyName);
        List<FinalObjCluster> expensiveFields = result[1].get(clazz.humanFriendlyName);
        // null is returned only when the class is in neither map; a missing side becomes an empty
        // list, so callers get two non-null lists.
        if (fullRefChains == null && expensiveFields == null) return null;
        if (fullRefChains == null) fullRefChains = Collections.emptyList();
        if (expensiveFields == null) expensiveFields = Collections.emptyList();
        return new List[] {fullRefChains, expensiveFields};
    }
}
