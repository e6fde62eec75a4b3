package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JThing;
import com.renvalor.heaphero.superpower.dump.objects.JThread;
import com.renvalor.heaphero.superpower.stats.objclusters.SelfMemCluster;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Results of analysing a heap: totals, the GC roots with what they retain, the class histogram and
 * the memory wasted by duplicates, boxed numbers and badly used containers.
 */
public class HeapStats {
    public Flags flags;
    public final Heap heap;
    /** GC roots, largest retained size first; the unreachable objects form one more root. */
    public List<ObjTreeNode.GCRoot> sortedAggrRoots = new ArrayList<>();
    public long totalObjSize;
    public long numObjects;
    public int numClasses;
    /** Bytes taken by object and array headers. */
    public long headersSize;
    /** Classes by total shallow size of their objects, largest first. */
    public List<ClassStats> classHistogram = new ArrayList<>();
    public DupObjStats dupStrings;
    public DupObjStats dupArrays;
    public DupObjStats dupObjects;
    public BoxedNumStats boxedNums;
    public final BadContainerStats badCollections = new BadContainerStats();
    public final BadContainerStats badObjArrays = new BadContainerStats();
    public final BadContainerStats badPrimArrays = new BadContainerStats();
    /** Objects referenced from java.lang.ref.Finalizer, i.e. waiting for finalization. */
    public long finalizableCount;
    public long finalizableSize;
    public final Map<JClass, ClassStats> finalizableByClass = new HashMap<>();
    private Map<String, String> systemProperties;
    /** Texts of the objects the report shows (by table index), read while the dump is open. */
    public final Map<Integer, String> valueTexts = new HashMap<>();
    /** Thread.State of each thread, read while the dump is open. */
    public final Map<JThread, String> threadStates = new HashMap<>();

    public HeapStats(Heap heap) {
        this.heap = heap;
    }

    public BoxedNumStats boxedNumbers() {
        return boxedNums;
    }

    /** Memory wasted by all the problems found (duplicates, boxed numbers, bad containers). */
    public long wastedMemory() {
        return dupStrings.totalOvhd + dupArrays.totalOvhd + dupObjects.totalOvhd + boxedNums.ovhd
                + badCollections.totalOvhd + badObjArrays.totalOvhd + badPrimArrays.totalOvhd;
    }

    /** The value of the String at this object table index, or null. */
    public String readString(int idx) {
        JHeapObject obj = heap.getObjectForObjTableIdx(idx);
        return obj instanceof JObject && heap.stringReader != null ? heap.stringReader.readString((JObject) obj) : null;
    }

    /** Text of the object at this index: a String's value, an object's fields or an array's elements. */
    public String describe(int idx) {
        JHeapObject obj = heap.getObjectForObjTableIdx(idx);
        if (obj instanceof JObject && obj.getClazz() == heap.javaLangStringClass) return readString(idx);
        if (!(obj instanceof JObject)) return obj.valueAsString();
        JThing[] fields = ((JObject) obj).readFields();
        StringBuilder sb = new StringBuilder(obj.getClazz().humanFriendlyName).append(" {");
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(obj.getClazz().fieldNames[i]).append('=').append(fields[i] == null ? "null" : fields[i].valueAsString());
        }
        return sb.append('}').toString();
    }

    /** System properties of the dumped JVM (java.lang.System.props), sorted by nothing in particular. */
    public synchronized Map<String, String> getSystemProperties() {
        if (systemProperties == null) {
            systemProperties = new LinkedHashMap<>();
            JClass system = heap.getClassForName("java.lang.System");
            if (system != null) {
                readMap(heap.getObjectForId(system.getStaticRefId("props")), systemProperties);
            }
        }
        return systemProperties;
    }

    /** Reads the String entries of a Properties, Hashtable, HashMap or ConcurrentHashMap. */
    private void readMap(JHeapObject map, Map<String, String> result) {
        if (!(map instanceof JObject)) return;
        JObject mapObj = (JObject) map;
        JThing[] fields = mapObj.readFields();
        int inner = mapObj.getClazz().getLastDefinedFieldIdxForName("map");
        if (inner >= 0 && fields[inner] instanceof JObject) {
            readMap((JHeapObject) fields[inner], result);
            return;
        }
        int tableIdx = mapObj.getClazz().getLastDefinedFieldIdxForName("table");
        if (tableIdx < 0 || !(fields[tableIdx] instanceof JHeapObject)) return;
        Deque<JObject> nodes = new ArrayDeque<>();
        heap.forEachRef(((com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject) fields[tableIdx]).idxInObjTable,
                i -> nodes.add((JObject) heap.getObjectForObjTableIdx(i)));
        while (!nodes.isEmpty()) {
            JObject node = nodes.poll();
            JClass nc = node.getClazz();
            JThing[] nf = node.readFields();
            int keyIdx = nc.getLastDefinedFieldIdxForName("key");
            int valIdx = Math.max(nc.getLastDefinedFieldIdxForName("val"), nc.getLastDefinedFieldIdxForName("value"));
            int nextIdx = nc.getLastDefinedFieldIdxForName("next");
            if (keyIdx < 0 || valIdx < 0) continue;
            if (nf[keyIdx] instanceof JObject && nf[valIdx] instanceof JObject) {
                result.put(heap.stringReader.readString((JObject) nf[keyIdx]), heap.stringReader.readString((JObject) nf[valIdx]));
            }
            if (nextIdx >= 0 && nf[nextIdx] instanceof JObject) nodes.add((JObject) nf[nextIdx]);
        }
    }

    /**
     * Clusters of objects with a high self memory: [0] one per node of the object tree whose
     * objects reach the reported size, [1] the same restricted to live objects.
     */
    @SuppressWarnings("unchecked")
    public List<FinalObjCluster>[] getBadObjectClusters(ProblemKind kind, MemNumbers memNums, JFormatter f) {
        List<FinalObjCluster> all = new ArrayList<>();
        List<FinalObjCluster> live = new ArrayList<>();
        Deque<ObjTreeNode> todo = new ArrayDeque<>(sortedAggrRoots);
        while (!todo.isEmpty()) {
            ObjTreeNode node = todo.poll();
            if (node.retained < memNums.minReportedSize) continue;
            todo.addAll(node.sortedChildren());
            if (node.shallowSize < memNums.minReportedSize) continue;
            SelfMemCluster cluster = new SelfMemCluster(node, false, false);
            for (int i = 0; i < node.numObjs; i++) {
                cluster.addObject(node.clazz, node.shallowSize / node.numObjs + (i < node.shallowSize % node.numObjs ? 1 : 0));
            }
            FinalObjCluster fc = cluster.toFinalCluster(memNums, Collections.emptyList(), this, f);
            all.add(fc);
            if (cluster.isLive()) live.add(fc);
        }
        return new List[]{all, live};
    }
}
