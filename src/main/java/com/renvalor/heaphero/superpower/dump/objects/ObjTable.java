package com.renvalor.heaphero.superpower.dump.objects;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Arrays;

/**
 * Table of all heap objects by index: file offset, kind, class id (or element type for primitive
 * arrays) and array length. Index 0 is never a real object, so 0 can mean "absent".
 */
public class ObjTable {
    public static final byte INSTANCE = 1;
    public static final byte OBJ_ARRAY = 2;
    public static final byte PRIM_ARRAY = 3;
    public static final byte CLASS = 4;

    long[] ofs = new long[1024];
    long[] classIds = new long[1024];
    int[] lengths = new int[1024];
    byte[] kinds = new byte[1024];
    int[] internalIds;
    int size = 1;
    final Long2IntOpenHashMap idToIdx = new Long2IntOpenHashMap();

    public int add(long id, long ofsInFile, byte kind, long classIdOrSigId, int length) {
        if (size == ofs.length) {
            int newLen = size * 2;
            ofs = Arrays.copyOf(ofs, newLen);
            classIds = Arrays.copyOf(classIds, newLen);
            lengths = Arrays.copyOf(lengths, newLen);
            kinds = Arrays.copyOf(kinds, newLen);
        }
        ofs[size] = ofsInFile;
        classIds[size] = classIdOrSigId;
        lengths[size] = length;
        kinds[size] = kind;
        idToIdx.put(id, size);
        return size++;
    }

    /** Index of the object with this hprof id, or 0 if the dump does not hold it. */
    public int idxForId(long id) {
        return idToIdx.get(id);
    }

    public byte kind(int idx) {
        return kinds[idx];
    }

    public int length(int idx) {
        return lengths[idx];
    }

    /** Highest index plus one. */
    public int size() {
        return size;
    }

    void trim() {
        internalIds = new int[size];
    }
}
