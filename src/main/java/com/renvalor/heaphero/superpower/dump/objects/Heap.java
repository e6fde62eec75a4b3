/*
 * Holds the index of a parsed hprof heap dump and answers queries on it while object contents stay
 * in the file. A reader first sets the layout fields, calls addClass (and JClass.setDumpData) for
 * each class and adds objects to objTable, then calls linkClasses to name classes, link
 * superclasses and compute sizes, and finally initReaders. Queries then turn a table index into a
 * wrapper object, a class, a size or the indices it refers to, reading field bytes through
 * hprofFileCache at the stored file offset. The static primitive array class table that
 * linkClasses fills is shared by every Heap.
 */
package com.renvalor.heaphero.superpower.dump.objects;

import com.renvalor.heaphero.superpower.dump.read.HprofFileCache;
import com.renvalor.heaphero.superpower.dump.read.TypeReader;
import com.renvalor.heaphero.superpower.support.JTypes;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

/**
 * The whole heap dump: the object table, the classes, the GC roots and the threads' stacks.
 * Object contents stay in the file and are read through {@link #hprofFileCache}.
 */
public class Heap {
    /** Size of object ids in the hprof file (4 or 8). */
    public byte hprofPointerSize;
    /** Object layout of the dumped JVM (estimated). */
    public int objHeaderSize;
    /**
     * Header and reference sizes of the dumped JVM feed only the estimated shallow sizes; the
     * layout of ids in the file follows hprofPointerSize, not refSize.
     */
    public int arrayHeaderSize;
    public int refSize;
    /**
     * Every estimated size is rounded up to a multiple of this.
     */
    public int objAlignment = 8;
    public boolean compressedRefs;
    public HprofFileCache hprofFileCache;
    public long totalNumObjects;
    public JClass javaLangStringClass;
    public StringReader stringReader;
    public final List<JThread> threadStacksTable = new ArrayList<>();
    public final ObjTable objTable = new ObjTable();
    public final Long2ObjectOpenHashMap<JClass> classesById = new Long2ObjectOpenHashMap<>();
    /**
     * Filled only by linkClasses and addSyntheticClass, so lookups by name return null before
     * linkClasses runs.
     */
    private final Map<String, JClass> classesByName = new HashMap<>();
    /** GC roots in dump order: object id, root kind text and thread serial (0 if none). */
    public final List<long[]> roots = new ArrayList<>();
    public final List<String> rootKinds = new ArrayList<>();

    /**
     * Rounds size up to the next multiple of align: size 20 with align 8 gives (20 + 7) / 8 * 8 =
     * 24, while 24 stays 24. align must be positive.
     */
    public static long getAlignedObjectSize(long size, int align) {
        return (size + align - 1) / align * align;
    }

    public JClass addClass(long classId, long ofsInFile) {
        // A class is also a table entry of kind CLASS whose class id slot holds its own id, so
        // getObjectForObjTableIdx and sizeOf reach the JClass through classesById.
        int idx = objTable.add(classId, ofsInFile, ObjTable.CLASS, classId, 0);
        JClass clazz = new JClass(this, classId, idx);
        classesById.put(classId, clazz);
        return clazz;
    }

    /** Makes a class that the dump does not hold (a primitive array class); it has no table entry. */
    public JClass addSyntheticClass(String name) {
        // Id 0 and index 0 keep it out of classesById and the object table, where index 0 means
        // absent.
        JClass clazz = new JClass(this, 0, 0);
        clazz.name = clazz.humanFriendlyName = name;
        classesByName.put(name, clazz);
        return clazz;
    }

    /**
     * Names every class, links it to its superclass and lays out its fields, once all records are
     * read. names gives the string for a name id; classNameIds the name id of a class id.
     */
    public void linkClasses(java.util.function.LongFunction<String> names, java.util.function.LongUnaryOperator classNameIds) {
        // Every class is named and linked before any layout, because layOut copies the
        // superclass's field arrays and needs superClass set along the whole hierarchy.
        for (JClass c : classesById.values()) {
            String sig = names.apply(classNameIds.applyAsLong(c.classId));
            // A class id with no known name gets a placeholder built from its hex id instead of
            // null.
            c.name = c.humanFriendlyName = sig == null ? "unknown-class@" + Long.toHexString(c.classId) : JTypes.toJavaName(sig);
            c.superClass = classesById.get(c.superId);
            c.ownFieldNames = new String[c.ownFieldNameIds.length];
            // String.valueOf turns a missing name into the text "null", so fieldNames never holds
            // null and the equals calls in the JClass lookups do not throw.
            for (int i = 0; i < c.ownFieldNames.length; i++) c.ownFieldNames[i] = String.valueOf(names.apply(c.ownFieldNameIds[i]));
            c.staticRefNames = new String[c.staticRefNameIds.length];
            for (int i = 0; i < c.staticRefNames.length; i++) c.staticRefNames[i] = String.valueOf(names.apply(c.staticRefNameIds[i]));
            // When several classes share a name, only one keeps it, chosen by the map's iteration
            // order; the others are reachable only by id.
            classesByName.putIfAbsent(c.name, c);
        }
        for (JClass c : classesById.values()) layOut(c);
        // Gives each of the eight primitive element types an array class, reusing the dumped class
        // when the name exists and otherwise making a synthetic one; the static table is
        // overwritten on each call.
        for (int sigId = 0; sigId < 8; sigId++) {
            String name = JTypes.primitiveArrElementName(sigId) + "[]";
            JClass c = getClassForName(name);
            if (c == null) c = addSyntheticClass(name);
            c.primitiveArrSigId = sigId;
            c.primitiveElementSize = JTypes.ELEMENT_SIZES[sigId];
            JClass.PRIMITIVE_ARR_CLASSES[sigId] = c;
        }
    }

    private void layOut(JClass c) {
        if (c.laidOut) return;
        c.laidOut = true;
        JClass sup = c.superClass;
        if (sup != null) layOut(sup);
        // Superclass fields take indices 0 to nSuper - 1 and own fields follow, matching the order
        // JClass documents.
        int nSuper = sup == null ? 0 : sup.fieldNames.length;
        c.superFieldCount = nSuper;
        c.fieldNames = new String[nSuper + c.ownFieldNames.length];
        c.fieldTypes = new byte[c.fieldNames.length];
        if (sup != null) {
            System.arraycopy(sup.fieldNames, 0, c.fieldNames, 0, nSuper);
            System.arraycopy(sup.fieldTypes, 0, c.fieldTypes, 0, nSuper);
        }
        System.arraycopy(c.ownFieldNames, 0, c.fieldNames, nSuper, c.ownFieldNames.length);
        System.arraycopy(c.ownFieldTypes, 0, c.fieldTypes, nSuper, c.ownFieldTypes.length);
        long jvmFieldBytes = 0;
        int dataSize = 0;
        // dataSize counts file bytes, where a reference takes hprofPointerSize; jvmFieldBytes
        // counts a reference as refSize. With objHeaderSize 12, refSize 4 and fields int and
        // Object, jvmFieldBytes is 8 and instanceSize is 20 rounded up to 24.
        for (byte type : c.fieldTypes) {
            dataSize += JTypes.hprofTypeSize(type, hprofPointerSize);
            jvmFieldBytes += type == JTypes.OBJECT ? refSize : JTypes.hprofTypeSize(type, hprofPointerSize);
        }
        c.instanceDataSize = dataSize;
        c.instanceSize = getAlignedObjectSize(objHeaderSize + jvmFieldBytes, objAlignment);
    }

    /** The class with this Java name (e.g. java.lang.Thread, byte[]), or null if absent. */
    public JClass getClassForName(String name) {
        return classesByName.get(name);
    }

    public JHeapObject getObjectForId(long id) {
        // Id 0 is a null reference and idxForId gives 0 for ids the dump does not hold, so both
        // return null.
        if (id == 0) return null;
        int idx = objTable.idxForId(id);
        return idx == 0 ? null : getObjectForObjTableIdx(idx);
    }

    /**
     * Each call builds a new wrapper for instances and arrays, so two results for one index are
     * distinct Java objects; classes come back as the shared JClass. An instance or array whose
     * class id is not in classesById yields null.
     */
    public JHeapObject getObjectForObjTableIdx(int idx) {
        ObjTable t = objTable;
        switch (t.kinds[idx]) {
            case ObjTable.INSTANCE: {
                JClass clazz = classesById.get(t.classIds[idx]);
                return clazz == null ? null : new JObject(clazz, t.ofs[idx], idx, t);
            }
            case ObjTable.OBJ_ARRAY: {
                JClass clazz = classesById.get(t.classIds[idx]);
                return clazz == null ? null : new JObjectArray(clazz, t.ofs[idx], t.lengths[idx], idx, t);
            }
            case ObjTable.PRIM_ARRAY:
                // For primitive arrays the class id slot holds the element signature id, which
                // indexes the table linkClasses fills, so this needs linkClasses to have run.
                return new JPrimitiveArray(JClass.PRIMITIVE_ARR_CLASSES[(int) t.classIds[idx]], t.ofs[idx], t.lengths[idx], idx, t);
            case ObjTable.CLASS:
                return classesById.get(t.classIds[idx]);
            default:
                return null;
        }
    }

    /** Class of the object at idx without reading it (java.lang.Class for classes). */
    public JClass classOf(int idx) {
        ObjTable t = objTable;
        switch (t.kinds[idx]) {
            case ObjTable.PRIM_ARRAY: return JClass.PRIMITIVE_ARR_CLASSES[(int) t.classIds[idx]];
            // Every class object reports java.lang.Class, or null if the dump has no class of that
            // name.
            case ObjTable.CLASS: return getClassForName("java.lang.Class");
            default: return classesById.get(t.classIds[idx]);
        }
    }

    /** Shallow size of the object at idx without reading it. */
    public long sizeOf(int idx) {
        ObjTable t = objTable;
        switch (t.kinds[idx]) {
            case ObjTable.INSTANCE: {
                JClass clazz = classesById.get(t.classIds[idx]);
                return clazz == null ? 0 : clazz.instanceSize;
            }
            case ObjTable.OBJ_ARRAY:
                // Elements count refSize each, not the file id size: arrayHeaderSize 16, length 3
                // and refSize 4 give 28, rounded to 32. The long cast keeps length times element
                // size from overflowing int.
                return getAlignedObjectSize(arrayHeaderSize + (long) t.lengths[idx] * refSize, objAlignment);
            case ObjTable.PRIM_ARRAY:
                return getAlignedObjectSize(arrayHeaderSize + (long) t.lengths[idx] * JTypes.ELEMENT_SIZES[(int) t.classIds[idx]], objAlignment);
            case ObjTable.CLASS:
                return classesById.get(t.classIds[idx]).getSize();
            default:
                return 0;
        }
    }

    /** Reads an instance's fields, flattened superclass first (see {@link JClass}). */
    JThing[] readFields(JObject obj) {
        JClass clazz = obj.clazz;
        byte[] data = new byte[clazz.instanceDataSize];
        // Skips the object id, a 4-byte stack trace serial, the class id and a 4-byte byte count
        // (two ids plus 8 bytes) to reach the field data.
        hprofFileCache.getBytes(obj.ofsInHprofFile + 2L * hprofPointerSize + 8, data);
        JThing[] res = new JThing[clazz.fieldNames.length];
        int pos = 0;
        // The file lists the most derived class's fields first, then each superclass's, so pos
        // walks in that order while the result index puts superclass fields first. If B extends A,
        // A declaring int a and B declaring long b, the file holds b then a; b goes to res[1]
        // since B.superFieldCount is 1, and a to res[0].
        for (JClass k = clazz; k != null; k = k.superClass) {
            for (int j = 0; j < k.ownFieldTypes.length; j++) {
                byte type = k.ownFieldTypes[j];
                JThing v;
                switch (type) {
                    // A reference to an object absent from the dump reads as null, like a null
                    // reference.
                    case JTypes.OBJECT: v = getObjectForId(TypeReader.objectIdAt(pos, data, hprofPointerSize)); break;
                    case JTypes.BOOLEAN: v = new JValue.JBoolean(TypeReader.booleanAt(pos, data)); break;
                    case JTypes.CHAR: v = new JValue.JChar(TypeReader.charAt(pos, data)); break;
                    case JTypes.FLOAT: v = new JValue.JFloat(TypeReader.floatAt(pos, data)); break;
                    case JTypes.DOUBLE: v = new JValue.JDouble(TypeReader.doubleAt(pos, data)); break;
                    case JTypes.BYTE: v = new JValue.JByte(TypeReader.byteAt(pos, data)); break;
                    case JTypes.SHORT: v = new JValue.JShort(TypeReader.shortAt(pos, data)); break;
                    case JTypes.INT: v = new JValue.JInt(TypeReader.intAt(pos, data)); break;
                    // Any type not matched above is read as a long.
                    default: v = new JValue.JLong(TypeReader.longAt(pos, data)); break;
                }
                res[k.superFieldCount + j] = v;
                pos += JTypes.hprofTypeSize(type, hprofPointerSize);
            }
        }
        return res;
    }

    /** Raw field data of the instance at idx as stored in the file. */
    public byte[] readInstanceData(int idx) {
        // Same offset rule as readFields; the class id must be in classesById, which forEachRef
        // checks before calling.
        JClass clazz = classesById.get(objTable.classIds[idx]);
        byte[] data = new byte[clazz.instanceDataSize];
        hprofFileCache.getBytes(objTable.ofs[idx] + 2L * hprofPointerSize + 8, data);
        return data;
    }

    /** Calls c with the table index of every object the object at idx refers to. */
    public void forEachRef(int idx, IntConsumer c) {
        // Only references to objects present in the table reach c, since acceptId drops 0 and
        // unknown ids; primitive arrays hold no references and fall to the default case.
        ObjTable t = objTable;
        int idSize = hprofPointerSize;
        switch (t.kinds[idx]) {
            case ObjTable.INSTANCE: {
                JClass clazz = classesById.get(t.classIds[idx]);
                if (clazz == null) return;
                byte[] data = readInstanceData(idx);
                int pos = 0;
                // Walks fields in the same file order as readFields but reports only reference
                // fields, skipping the rest by their file size.
                for (JClass k = clazz; k != null; k = k.superClass) {
                    for (byte type : k.ownFieldTypes) {
                        if (type == JTypes.OBJECT) acceptId(TypeReader.objectIdAt(pos, data, idSize), c);
                        pos += JTypes.hprofTypeSize(type, idSize);
                    }
                }
                break;
            }
            case ObjTable.OBJ_ARRAY: {
                // Elements start after the same header of two ids plus 8 bytes as instance data.
                long ofs = t.ofs[idx] + 2L * idSize + 8;
                long remaining = (long) t.lengths[idx] * idSize;
                // Elements are read in chunks of at most one cache page, so a large array never
                // needs a buffer of its full size.
                byte[] buf = new byte[(int) Math.min(remaining, hprofFileCache.pageSize)];
                while (remaining > 0) {
                    int n = (int) Math.min(remaining, buf.length);
                    hprofFileCache.get(ofs, buf, n);
                    for (int pos = 0; pos < n; pos += idSize) acceptId(TypeReader.objectIdAt(pos, buf, idSize), c);
                    ofs += n;
                    remaining -= n;
                }
                break;
            }
            case ObjTable.CLASS: {
                JClass clazz = classesById.get(t.classIds[idx]);
                // A class refers to its superclass, its loader and the objects its static
                // reference fields hold.
                acceptId(clazz.superId, c);
                acceptId(clazz.loaderId, c);
                for (long id : clazz.staticRefIds) acceptId(id, c);
                break;
            }
            default:
                break;
        }
    }

    private void acceptId(long id, IntConsumer c) {
        if (id != 0) {
            int target = objTable.idxForId(id);
            if (target != 0) c.accept(target);
        }
    }

    /** Sets up the readers that need the classes; called once the dump is read. */
    public void initReaders() {
        // Allocates internalIds sized to the table, so getInternalId and setInternalId work only
        // after this call.
        objTable.trim();
        // Index 0 is the unused placeholder, so it is not counted.
        totalNumObjects = objTable.size() - 1;
        javaLangStringClass = getClassForName("java.lang.String");
        // Without a java.lang.String class, stringReader stays null.
        if (javaLangStringClass != null) {
            javaLangStringClass.specialType = JClass.SpecialType.STRING;
            stringReader = new StringReader(this);
        }
    }

    public String getObjLayoutReport() {
        return "Object layout: object header " + objHeaderSize + " bytes, array header " + arrayHeaderSize
                + " bytes, references " + refSize + " bytes (" + (compressedRefs ? "compressed" : "uncompressed")
                + "), alignment " + objAlignment + " bytes; hprof id size " + hprofPointerSize;
    }

    public void close() {
        // Does nothing when no cache was set.
        if (hprofFileCache != null) hprofFileCache.close();
    }
}
