package com.renvalor.heaphero.superpower.dump.objects;

import java.util.OptionalInt;

/**
 * A class from the dump. Its instance fields are kept flattened over the whole hierarchy,
 * superclass fields first, so the first match of a name is the superclass-most field and the last
 * match the most derived one.
 */
public class JClass extends JHeapObject {
    /** Classes of primitive arrays, indexed by signature id (0 boolean ... 7 double); reset per run. */
    public static JClass[] PRIMITIVE_ARR_CLASSES = new JClass[8];

    public enum SpecialType { NONE, STRING }

    public final Heap heap;
    public final long classId;
    public final int idxInObjTable;
    public String name;
    public String humanFriendlyName;
    public JClass superClass;
    public SpecialType specialType = SpecialType.NONE;
    /** Signature id of the element type for a primitive array class, else -1. */
    public int primitiveArrSigId = -1;
    public byte primitiveElementSize;
    /** Estimated size of an instance in the dumped JVM. */
    public long instanceSize;

    long superId;
    long loaderId;
    long[] ownFieldNameIds = new long[0];
    byte[] ownFieldTypes = new byte[0];
    String[] ownFieldNames = new String[0];
    long[] staticRefNameIds = new long[0];
    public String[] staticRefNames = new String[0];
    long[] staticRefIds = new long[0];
    long staticDataSize;
    /** Number of instance fields declared in the superclasses. */
    int superFieldCount;
    boolean laidOut;
    /** Bytes of field data of an instance in the hprof file. */
    int instanceDataSize;
    public String[] fieldNames = new String[0];
    public byte[] fieldTypes = new byte[0];

    JClass(Heap heap, long classId, int idxInObjTable) {
        this.heap = heap;
        this.classId = classId;
        this.idxInObjTable = idxInObjTable;
    }

    /** Stores what the class dump record holds; names are resolved later by Heap.linkClasses. */
    public void setDumpData(long superId, long loaderId, long[] ownFieldNameIds, byte[] ownFieldTypes,
                            long[] staticRefNameIds, long[] staticRefIds, long staticDataSize) {
        this.superId = superId;
        this.loaderId = loaderId;
        this.ownFieldNameIds = ownFieldNameIds;
        this.ownFieldTypes = ownFieldTypes;
        this.staticRefNameIds = staticRefNameIds;
        this.staticRefIds = staticRefIds;
        this.staticDataSize = staticDataSize;
    }

    public int getFirstDefinedFieldIdxForName(String fieldName) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equals(fieldName)) return i;
        }
        return -1;
    }

    public int getLastDefinedFieldIdxForName(String fieldName) {
        return getLastDefinedFieldIdxForNameAsOption(fieldName).orElse(-1);
    }

    public OptionalInt getLastDefinedFieldIdxForNameAsOption(String fieldName) {
        for (int i = fieldNames.length - 1; i >= 0; i--) {
            if (fieldNames[i].equals(fieldName)) return OptionalInt.of(i);
        }
        return OptionalInt.empty();
    }

    /** Id of the object a static reference field holds, or 0. */
    public long getStaticRefId(String fieldName) {
        for (int i = 0; i < staticRefNames.length; i++) {
            if (staticRefNames[i].equals(fieldName)) return staticRefIds[i];
        }
        return 0;
    }

    @Override
    public JClass getClazz() {
        return heap.getClassForName("java.lang.Class");
    }

    @Override
    public long getSize() {
        return Heap.getAlignedObjectSize(heap.objHeaderSize + staticDataSize, heap.objAlignment);
    }

    @Override
    public String valueAsString() {
        return "class " + humanFriendlyName;
    }

    @Override
    public String toString() {
        return valueAsString();
    }
}
