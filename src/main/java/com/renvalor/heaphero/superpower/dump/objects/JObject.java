package com.renvalor.heaphero.superpower.dump.objects;

/**
 * An instance of a (non-array) class.
 */
public class JObject extends JLazyReadObject {

    JObject(JClass clazz, long ofsInHprofFile, int idxInObjTable, ObjTable objTable) {
        super(clazz, ofsInHprofFile, idxInObjTable, objTable);
    }

    /**
     * Reads the values of all instance fields, indexed as in {@link JClass#fieldNames} (superclass
     * fields first). References are resolved to heap objects, or null.
     */
    public JThing[] readFields() {
        return clazz.heap.readFields(this);
    }
}
