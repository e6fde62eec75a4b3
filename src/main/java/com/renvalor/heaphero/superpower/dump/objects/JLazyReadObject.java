package com.renvalor.heaphero.superpower.dump.objects;

import com.renvalor.heaphero.superpower.dump.read.TypeReader;

/**
 * A heap object whose contents stay in the hprof file and are read on demand from its offset.
 * ofsInHprofFile points at the object id right after the record's sub-tag.
 */
public abstract class JLazyReadObject extends JHeapObject {
    public final JClass clazz;
    public final long ofsInHprofFile;
    public final int idxInObjTable;
    final ObjTable objTable;

    JLazyReadObject(JClass clazz, long ofsInHprofFile, int idxInObjTable, ObjTable objTable) {
        this.clazz = clazz;
        this.ofsInHprofFile = ofsInHprofFile;
        this.idxInObjTable = idxInObjTable;
        this.objTable = objTable;
    }

    @Override
    public JClass getClazz() {
        return clazz;
    }

    /** The id is kept in the object table, so every instance made for the same object shares it. */
    public int getInternalId() {
        return objTable.internalIds[idxInObjTable];
    }

    public void setInternalId(int id) {
        objTable.internalIds[idxInObjTable] = id;
    }

    /** Reads this object's hprof id from the file. */
    public long readId() {
        byte[] buf = new byte[clazz.heap.hprofPointerSize];
        clazz.heap.hprofFileCache.getBytes(ofsInHprofFile, buf);
        return TypeReader.objectIdAt(0, buf, buf.length);
    }

    @Override
    public long getSize() {
        return clazz.instanceSize;
    }

    @Override
    public String valueAsString() {
        return clazz.humanFriendlyName + "@" + Long.toHexString(readId());
    }

    @Override
    public String toString() {
        return clazz.humanFriendlyName + " at file offset " + ofsInHprofFile + ", index " + idxInObjTable;
    }
}
