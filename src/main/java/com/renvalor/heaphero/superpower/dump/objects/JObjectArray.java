/*
 * Wraps a reference array from the dump, keeping only its file offset and length while the
 * elements stay in the file.
 */
package com.renvalor.heaphero.superpower.dump.objects;

/**
 * An array of references.
 */
public class JObjectArray extends JLazyReadObject {
    public final int length;

    JObjectArray(JClass clazz, long ofsInHprofFile, int length, int idxInObjTable, ObjTable objTable) {
        super(clazz, ofsInHprofFile, idxInObjTable, objTable);
        this.length = length;
    }

    @Override
    public long getSize() {
        // Counts refSize per element: arrayHeaderSize 16, length 5 and refSize 8 give 56, already
        // a multiple of 8.
        Heap heap = clazz.heap;
        return Heap.getAlignedObjectSize(heap.arrayHeaderSize + (long) length * heap.refSize, heap.objAlignment);
    }
}
