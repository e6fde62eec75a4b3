/*
 * analyze first scans String instances for duplicates and marks their backing arrays in a bit set.
 * It then walks every object-table index once, feeding the class histogram, the boxed counts, the
 * collection and array checks, the finalizer referents and the duplicate finders, and it skips the
 * marked arrays. After that it builds the root-to-object tree with a breadth-first walk, sums
 * retained sizes and copies report texts into HeapStats. progress rises through 20, 70 and 100 for
 * readers on other threads, and currentId is shared by the duplicate finders so that each
 * duplicate group gets a distinct id.
 */
package com.renvalor.heaphero.superpower.analysis;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JObjectArray;
import com.renvalor.heaphero.superpower.dump.objects.JPrimitiveArray;
import com.renvalor.heaphero.superpower.dump.objects.JThing;
import com.renvalor.heaphero.superpower.dump.objects.JThread;
import com.renvalor.heaphero.superpower.dump.objects.JValue;
import com.renvalor.heaphero.superpower.dump.objects.ObjTable;
import com.renvalor.heaphero.superpower.dump.objects.StringReader;
import com.renvalor.heaphero.superpower.stats.BoxedNumStats;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.DupObjStats;
import com.renvalor.heaphero.superpower.stats.DupObject;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.support.ObjTreeNode.GCRoot;
import com.renvalor.heaphero.superpower.util.Flags;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Analyses a read heap: sizes and class histogram, duplicate strings, objects and primitive
 * arrays, boxed numbers, badly used collections and arrays, objects waiting for finalization,
 * and the tree of objects each GC root retains.
 */
public class TopAnalyzer {
    /**
     * Wrapper classes counted as boxed numbers, matched by exact class name.
     */
    private static final Set<String> BOXED = Set.of("java.lang.Integer", "java.lang.Long", "java.lang.Short",
            "java.lang.Byte", "java.lang.Character", "java.lang.Boolean", "java.lang.Float", "java.lang.Double");
    /** Collection class: its size field and its backing array field. */
    private static final Map<String, String[]> COLLECTIONS = Map.of(
            "java.util.ArrayList", new String[]{"size", "elementData"},
            "java.util.HashMap", new String[]{"size", "table"},
            "java.util.LinkedHashMap", new String[]{"size", "table"},
            "java.util.Hashtable", new String[]{"count", "table"},
            "java.util.Vector", new String[]{"elementCount", "elementData"},
            "java.util.concurrent.ConcurrentHashMap", new String[]{"baseCount", "table"});

    private final Heap heap;
    private final Flags flags;
    /**
     * Written by the analysing thread and read through getProgressPercentage from other threads;
     * volatile makes each write visible to them.
     */
    private volatile int progress;
    /**
     * Each duplicate group reported by a DupFinder takes the next value, and the same counter is
     * handed to both DupPrimitiveArrayFinder instances.
     */
    private final AtomicInteger currentId = new AtomicInteger();

    public TopAnalyzer(Heap heap, Flags flags) {
        this.heap = heap;
        this.flags = flags;
    }

    public int getProgressPercentage() {
        return progress;
    }

    public HeapStats analyze() {
        HeapStats hs = new HeapStats(heap);
        hs.flags = flags;
        int n = heap.objTable.size();
        // findDupStrings must fill this before the main loop, which skips the marked arrays so
        // that string contents are not reported a second time as primitive arrays.
        BitSet stringArrays = new BitSet(n);
        hs.dupStrings = findDupStrings(stringArrays);
        progress = 20;

        Map<JClass, ClassStats> histogram = new HashMap<>();
        Map<JClass, ClassStats> boxed = new HashMap<>();
        DupFinder dupObjs = new DupFinder();
        DupPrimitiveArrayFinder arrFinder = new DupPrimitiveArrayFinder(heap, currentId);
        JClass finalizerClass = heap.getClassForName("java.lang.ref.Finalizer");
        // Index 0 is never read; buildObjectTree treats an object-table index of 0 as not found.
        for (int idx = 1; idx < n; idx++) {
            JClass c = heap.classOf(idx);
            // Entries without a class are left out of every total.
            if (c == null) continue;
            byte kind = heap.objTable.kind(idx);
            long size = heap.sizeOf(idx);
            hs.totalObjSize += size;
            ClassStats cs = histogram.computeIfAbsent(c, ClassStats::new);
            cs.numInstances++;
            cs.ovhd += size;
            // Class objects count toward the total size and the histogram, but not toward
            // numObjects, the headers or any check below.
            if (kind == ObjTable.CLASS) continue;
            hs.numObjects++;
            // Instances add the object header size, and both array kinds add the array header
            // size.
            hs.headersSize += kind == ObjTable.INSTANCE ? heap.objHeaderSize : heap.arrayHeaderSize;
            if (kind == ObjTable.INSTANCE) {
                if (BOXED.contains(c.name)) {
                    ClassStats b = boxed.computeIfAbsent(c, ClassStats::new);
                    b.numInstances++;
                    b.ovhd += size;
                }
                if (COLLECTIONS.containsKey(c.name)) {
                    checkCollection(hs, (JObject) heap.getObjectForObjTableIdx(idx), size);
                }
                if (c == finalizerClass) {
                    addFinalizable(hs, (JObject) heap.getObjectForObjTableIdx(idx));
                }
                // Strings are left to findDupStrings, and instances without fields are skipped.
                // The hash covers the raw instance bytes seeded with the class id, so equal bytes
                // in two different classes fall into different groups.
                if (c != heap.javaLangStringClass && c.fieldNames.length > 0) {
                    dupObjs.add(idx, c, size, fnv(heap.readInstanceData(idx), c.classId));
                }
            } else if (kind == ObjTable.OBJ_ARRAY) {
                checkObjArray(hs, idx, c, size);
            } else if (!stringArrays.get(idx)) {
                JPrimitiveArray arr = (JPrimitiveArray) heap.getObjectForObjTableIdx(idx);
                arrFinder.add(arr);
                checkPrimArray(hs, arr, c, size);
            }
            // Every 10000 indices, progress moves through the 20–70 range; 50L keeps 50 * idx from
            // overflowing int. Example: idx 500000 of n 1000000 gives 20 + 25 = 45.
            if (idx % 10000 == 0) progress = 20 + (int) (50L * idx / n);
        }
        hs.dupObjects = dupObjs.toStats();
        hs.dupArrays = arrFinder.dupArrays(new DupPrimitiveArrayFinder(heap, currentId));
        List<ClassStats> boxedList = new ArrayList<>(boxed.values());
        // Largest total overhead first; the sums below give the overall boxed size and count.
        boxedList.sort((c1, c2) -> Long.compare(c2.ovhd, c1.ovhd));
        long boxedOvhd = 0, boxedCount = 0;
        for (ClassStats b : boxedList) {
            boxedOvhd += b.ovhd;
            boxedCount += b.numInstances;
        }
        hs.boxedNums = new BoxedNumStats(boxedOvhd, boxedCount, boxedList);
        hs.classHistogram = new ArrayList<>(histogram.values());
        hs.classHistogram.sort((c1, c2) -> Long.compare(c2.ovhd, c1.ovhd));
        // Counts every class in classesById, not only those with instances in the histogram.
        hs.numClasses = heap.classesById.size();
        progress = 70;
        // progress stays at 70 through the tree build and the text copying.
        buildObjectTree(hs);
        keepTextsForReport(hs);
        progress = 100;
        return hs;
    }

    /**
     * Reads what the report shows of individual objects (duplicated values, system properties,
     * thread names and states) now, since the dump file is closed before the report is built.
     */
    private void keepTextsForReport(HeapStats hs) {
        for (DupObjStats stats : new DupObjStats[]{hs.dupStrings, hs.dupObjects, hs.dupArrays}) {
            // dupStrings and dupObjects arrive sorted by overhead from toStats, so for them these
            // are the 50 costliest groups.
            for (int i = 0; i < stats.dupObjects.size() && i < 50; i++) {
                int idx = stats.dupObjects.get(i).idxInObjTable;
                hs.valueTexts.put(idx, hs.describe(idx));
            }
        }
        hs.getSystemProperties();
        for (JThread t : heap.threadStacksTable) {
            try {
                // A thread whose name cannot be read gets "unknown" and non-daemon instead of
                // failing the analysis.
                t.nameAndDaemon = t.getNameAndDaemon(heap);
            } catch (Exception e) {
                t.nameAndDaemon = new com.renvalor.heaphero.superpower.util.Pair<>("unknown", false);
            }
            hs.threadStates.put(t, threadState(t));
        }
    }

    /** The thread's state from Thread.threadStatus (JVMTI bits), as Thread.State names it. */
    private String threadState(JThread thread) {
        JHeapObject obj = heap.getObjectForId(thread.objId);
        if (!(obj instanceof JObject)) return "UNKNOWN";
        int idx = obj.getClazz().getFirstDefinedFieldIdxForName("threadStatus");
        JThing value = idx < 0 ? null : ((JObject) obj).readFields()[idx];
        if (!(value instanceof JValue.JInt)) return "UNKNOWN";
        int status = ((JValue.JInt) value).value;
        // The bits are tested in this order, with the alive bit (1) first, so any status without
        // it returns NEW. Example: 401 has bits 1, 16, 128 and 256 set; it passes the first three
        // tests and returns WAITING.
        if ((status & 1) == 0) return "NEW";
        if ((status & 2) != 0) return "TERMINATED";
        if ((status & 1024) != 0) return "BLOCKED (on object monitor)";
        if ((status & 16) != 0) return "WAITING";
        if ((status & 32) != 0) return "TIMED_WAITING";
        return "RUNNABLE";
    }

    private DupObjStats findDupStrings(BitSet stringArrays) {
        DupFinder finder = new DupFinder();
        JClass stringClass = heap.javaLangStringClass;
        // Without a String class, no strings are scanned and the stats are empty.
        if (stringClass == null) return finder.toStats();
        int n = heap.objTable.size();
        for (int idx = 1; idx < n; idx++) {
            // Only instances whose class is exactly String are taken.
            if (heap.objTable.kind(idx) != ObjTable.INSTANCE || heap.classOf(idx) != stringClass) continue;
            StringReader.JString js = heap.stringReader.readJString((JObject) heap.getObjectForObjTableIdx(idx));
            if (js == null || js.value == null) continue;
            // A backing array shared with an earlier string costs nothing more.
            boolean shared = stringArrays.get(js.backingArr.idxInObjTable);
            // The array is marked only after the read above, so the current string does not count
            // as sharing with itself.
            stringArrays.set(js.backingArr.idxInObjTable);
            // Example: an instance size of 24 and a 40-byte array give 64 for the first string and
            // 24 for each later string sharing the array.
            long size = stringClass.instanceSize + (shared ? 0 : js.backingArr.getSize());
            // Strings are grouped by the hash of their text alone, seeded with its length.
            finder.add(idx, stringClass, size, fnv(js.value));
        }
        return finder.toStats();
    }

    private void checkCollection(HeapStats hs, JObject obj, long size) {
        JClass c = obj.getClazz();
        // names[0] is the count field and names[1] the backing array field, as listed in
        // COLLECTIONS.
        String[] names = COLLECTIONS.get(c.name);
        JThing[] fields = obj.readFields();
        int sizeIdx = c.getLastDefinedFieldIdxForName(names[0]);
        int arrIdx = c.getLastDefinedFieldIdxForName(names[1]);
        if (sizeIdx < 0 || arrIdx < 0) return;
        JThing sizeVal = fields[sizeIdx];
        // The count may be an int or a long, such as ConcurrentHashMap's baseCount. Any other
        // value yields -1, which neither branch below accepts, so the collection is skipped.
        long count = sizeVal instanceof JValue.JInt ? ((JValue.JInt) sizeVal).value
                : sizeVal instanceof JValue.JLong ? ((JValue.JLong) sizeVal).value : -1;
        // A table that is not an object array, for instance null, is treated as absent.
        JObjectArray arr = fields[arrIdx] instanceof JObjectArray ? (JObjectArray) fields[arrIdx] : null;
        // An empty collection wastes its own size plus its backing array, if it has one.
        if (count == 0) {
            hs.badCollections.add(c, "empty", size + (arr == null ? 0 : arr.getSize()));
        } else if (count > 0 && arr != null && count * 4 <= arr.length) {
            hs.badCollections.add(c, "sparse", (arr.length - count) * heap.refSize);
        }
    }

    private void checkObjArray(HeapStats hs, int idx, JClass c, long size) {
        int length = heap.objTable.length(idx);
        // Zero-length arrays are never reported.
        if (length == 0) return;
        int[] nonNull = new int[1];
        // Counts the references forEachRef reports and treats the rest of the length as nulls.
        heap.forEachRef(idx, t -> nonNull[0]++);
        int nulls = length - nonNull[0];
        if (nulls == length) {
            hs.badObjArrays.add(c, "empty", size);
        } else if (nulls * 100L / length >= flags.minSparseZeroesPercent) {
            hs.badObjArrays.add(c, "sparse", (long) nulls * heap.refSize);
        }
    }

    private void checkPrimArray(HeapStats hs, JPrimitiveArray arr, JClass c, long size) {
        if (arr.length == 0) return;
        // zeroes[1] is compared with the length as the total zero count, and zeroes[0] is used
        // against the trailing-zeroes threshold. An array lands in at most one category, tested as
        // empty, then trailing, then sparse.
        int[] zeroes = arr.getNumZeroes();
        if (zeroes[1] == arr.length) {
            hs.badPrimArrays.add(c, "empty", size);
        } else if (zeroes[0] * 100L / arr.length >= flags.minTrailingZeroesPercent) {
            // Example: an int array of 100 elements whose zeroes[0] is 80, with a threshold of 50,
            // reports 80 * 4 = 320 bytes.
            hs.badPrimArrays.add(c, "trailing zeroes", (long) zeroes[0] * arr.elementSize());
        } else if (zeroes[1] * 100L / arr.length >= flags.minSparseZeroesPercent) {
            hs.badPrimArrays.add(c, "sparse", (long) zeroes[1] * arr.elementSize());
        }
    }

    private void addFinalizable(HeapStats hs, JObject finalizer) {
        // Only Finalizer objects reach this method; each one's referent is counted once in the
        // totals and in the per-class histogram.
        int referentIdx = finalizer.getClazz().getFirstDefinedFieldIdxForName("referent");
        if (referentIdx < 0) return;
        JThing referent = finalizer.readFields()[referentIdx];
        // A referent that is not a heap object, such as null, is not counted.
        if (referent instanceof JHeapObject) {
            JHeapObject obj = (JHeapObject) referent;
            hs.finalizableCount++;
            hs.finalizableSize += obj.getSize();
            ClassStats cs = hs.finalizableByClass.computeIfAbsent(obj.getClazz(), ClassStats::new);
            cs.numInstances++;
            cs.ovhd += obj.getSize();
        }
    }

    /** Assigns every object to the first GC root that reaches it (breadth first), then sums sizes. */
    private void buildObjectTree(HeapStats hs) {
        int n = heap.objTable.size();
        // Maps each object-table index to the tree node it was assigned to; a non-null entry also
        // marks the object as visited.
        ObjTreeNode[] nodeOf = new ObjTreeNode[n];
        // Each index is enqueued at most once, right after its nodeOf entry is set, so n slots are
        // enough.
        int[] queue = new int[n];
        int tail = 0;
        // Keyed by thread serial number as a long, to match the second field of a root record.
        Map<Long, String> threadNames = new HashMap<>();
        for (JThread t : heap.threadStacksTable) {
            try {
                threadNames.put((long) t.serialNum, t.getNameAndDaemon(heap).el0);
            } catch (Exception e) {
                threadNames.put((long) t.serialNum, "unknown");
            }
        }
        List<GCRoot> roots = new ArrayList<>();
        for (int i = 0; i < heap.roots.size(); i++) {
            // r[0] is the object id, and r[1] is the thread serial number used for the name
            // lookup.
            long[] r = heap.roots.get(i);
            int idx = heap.objTable.idxForId(r[0]);
            // Ids missing from the table (index 0) and objects already taken by an earlier root
            // record are skipped, so the first record for an object wins.
            if (idx == 0 || nodeOf[idx] != null) continue;
            JClass c = heap.classOf(idx);
            if (c == null) continue;
            // A class object is labelled with the class it represents, not with its own class.
            String label = heap.objTable.kind(idx) == ObjTable.CLASS
                    ? "class " + ((JClass) heap.getObjectForObjTableIdx(idx)).humanFriendlyName : c.humanFriendlyName;
            GCRoot root = new GCRoot(c, label, heap.rootKinds.get(i), threadNames.get(r[1]), false);
            root.addObject(heap.sizeOf(idx));
            nodeOf[idx] = root;
            queue[tail++] = idx;
            roots.add(root);
        }
        // A one-element array lets the lambda below advance the tail, which a plain local variable
        // cannot do.
        int[] tailHolder = {tail};
        // Breadth-first from all roots at once: each object goes to the root that reaches it in
        // the fewest hops, and ties go to whichever was queued earlier.
        for (int head = 0; head < tailHolder[0]; head++) {
            ObjTreeNode node = nodeOf[queue[head]];
            heap.forEachRef(queue[head], t -> {
                if (nodeOf[t] == null) {
                    JClass c = heap.classOf(t);
                    if (c == null) return;
                    // The newly reached object is added under the node of the object that first
                    // reached it.
                    ObjTreeNode child = node.child(c);
                    child.addObject(heap.sizeOf(t));
                    nodeOf[t] = child;
                    queue[tailHolder[0]++] = t;
                }
            });
        }
        // Any object never reached is added directly under this root, grouped by class with no
        // deeper structure.
        GCRoot garbage = new GCRoot(null, "Unreachable (garbage) objects", "Unreachable", null, true);
        for (int idx = 1; idx < n; idx++) {
            if (nodeOf[idx] == null) {
                JClass c = heap.classOf(idx);
                if (c != null) garbage.child(c).addObject(heap.sizeOf(idx));
            }
        }
        // The garbage root is listed only when at least one unreachable object exists.
        if (!garbage.children().isEmpty()) roots.add(garbage);
        for (GCRoot root : roots) computeRetained(root);
        // Largest retained first, the order in which sortedAggrRoots reaches the report.
        roots.sort((r1, r2) -> Long.compare(r2.retained, r1.retained));
        hs.sortedAggrRoots = roots;
    }

    private static void computeRetained(ObjTreeNode root) {
        // An explicit stack replaces recursion, so very deep trees do not exhaust the call stack.
        List<ObjTreeNode> preorder = new ArrayList<>();
        Deque<ObjTreeNode> stack = new ArrayDeque<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            ObjTreeNode node = stack.pop();
            preorder.add(node);
            for (ObjTreeNode child : node.children()) stack.push(child);
        }
        // Walking the preorder backwards handles every child before its parent, so a node's
        // retained total is complete when it is added to its parent. Example: root 16 bytes, child
        // A 100 bytes, and A's child B 50 bytes give B 50, A 150 and root 166.
        for (int i = preorder.size() - 1; i >= 0; i--) {
            ObjTreeNode node = preorder.get(i);
            node.retained += node.shallowSize;
            if (node.parent != null) node.parent.retained += node.retained;
        }
    }

    private static long fnv(byte[] data, long seed) {
        // FNV-1a 64-bit, with the seed XORed into the offset basis.
        long h = 0xcbf29ce484222325L ^ seed;
        for (byte b : data) h = (h ^ (b & 0xFF)) * 0x100000001b3L;
        return h;
    }

    private static long fnv(String s) {
        // The same scheme over the UTF-16 chars, seeded with the length, with each whole char
        // XORed in.
        long h = 0xcbf29ce484222325L ^ s.length();
        for (int i = 0; i < s.length(); i++) h = (h ^ s.charAt(i)) * 0x100000001b3L;
        return h;
    }

    /** Groups objects by a 64-bit hash of their contents; objects sharing a hash are duplicates. */
    private class DupFinder {
        /**
         * Maps a content hash to its group number; -1, set in the constructor, means the hash has
         * not been seen.
         */
        private final Long2IntOpenHashMap groupOfHash = new Long2IntOpenHashMap();
        /**
         * firstIdx, counts and ovhds are parallel lists indexed by group number, appended together
         * whenever a group is created.
         */
        private final IntArrayList firstIdx = new IntArrayList();
        private final IntArrayList counts = new IntArrayList();
        private final LongArrayList ovhds = new LongArrayList();
        /**
         * Per-class counts, keyed by the class's object-table index.
         */
        private final Int2ObjectOpenHashMap<DupObjStats.DupObjType> types = new Int2ObjectOpenHashMap<>();
        /**
         * Every object added, whether duplicate or not.
         */
        private int nTotal;

        DupFinder() {
            groupOfHash.defaultReturnValue(-1);
        }

        void add(int idx, JClass c, long size, long hash) {
            nTotal++;
            DupObjStats.DupObjType type = types.computeIfAbsent(c.idxInObjTable, k -> new DupObjStats.DupObjType(c, 0, 0, 0L));
            type.nObjs++;
            int group = groupOfHash.get(hash);
            // A new hash opens a group whose first member is treated as the original and adds no
            // overhead.
            if (group < 0) {
                groupOfHash.put(hash, firstIdx.size());
                firstIdx.add(idx);
                counts.add(1);
                ovhds.add(0L);
                type.nUniqObjs++;
            } else {
                // Each later member adds its full size as overhead. Example: three 64-byte copies
                // give a count of 3 and an overhead of 128.
                counts.set(group, counts.getInt(group) + 1);
                ovhds.set(group, ovhds.getLong(group) + size);
                type.ovhd += size;
            }
        }

        DupObjStats toStats() {
            List<DupObject> dups = new ArrayList<>();
            long total = 0;
            for (int g = 0; g < firstIdx.size(); g++) {
                // Only groups with more than one member are reported, and each one takes a new id
                // from currentId.
                if (counts.getInt(g) > 1) {
                    dups.add(new DupObject(firstIdx.getInt(g), counts.getInt(g), ovhds.getLong(g), currentId.incrementAndGet()));
                    total += ovhds.getLong(g);
                }
            }
            dups.sort((d1, d2) -> Long.compare(d2.ovhd, d1.ovhd));
            List<DupObjStats.DupObjType> typeList = new ArrayList<>(types.values());
            typeList.sort((t1, t2) -> Long.compare(t2.ovhd, t1.ovhd));
            // firstIdx.size() is the number of distinct hashes, and total is the summed overhead
            // of the reported groups.
            return new DupObjStats(nTotal, firstIdx.size(), total, typeList, dups);
        }
    }
}
