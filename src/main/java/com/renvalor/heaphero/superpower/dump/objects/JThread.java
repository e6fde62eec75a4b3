/*
 * Gets a dumped thread's name and daemon flag by reading the fields of its java.lang.Thread object
 * in the heap. The name field may hold a char array or a String object, and a String is decoded
 * through the heap's StringReader. The field positions are looked up from the Thread class on the
 * first call.
 */
package com.renvalor.heaphero.superpower.dump.objects;

import com.renvalor.heaphero.superpower.util.Pair;

/**
 * A thread from the Java dump: its object id, serial number and stack trace.
 */
public class JThread {
    public final long objId;
    public final int serialNum;
    public final MethodFrame[] stackTrace;
    public Pair<String, Boolean> nameAndDaemon; // caches thread name and isDaemon

    /**
     * Static, so these are shared by every JThread and set from the first heap passed in; -1 means
     * the lookup has not run yet.
     */
    private static int nameFieldIdx = -1;
    private static int daemonFieldIdx = -1;

    public JThread(long objId, int serialNum, MethodFrame[] stackTrace) {
        this.objId = objId;
        this.serialNum = serialNum;
        this.stackTrace = stackTrace;
    }


    public Pair<String, Boolean> getNameAndDaemon(Heap heap) {
        if (nameAndDaemon != null)
            return nameAndDaemon;
        if (nameFieldIdx < 0)
            initFieldIndices(heap);

        String threadName = "UNKNOWN";
        JHeapObject jho = heap.getObjectForId(objId);
        if (jho != null && jho instanceof JObject) {
            JThing[] fields = ((JObject) jho).readFields();
            JThing nameField = fields[nameFieldIdx];
            if (nameField instanceof JPrimitiveArray) { // name stored directly as a char array
                JPrimitiveArray nameChaAr = (JPrimitiveArray) fields[nameFieldIdx];
                char[] nameVal = (char[]) nameChaAr.readElements();
                threadName = new String(nameVal);
            } else if (nameField instanceof JObject && ((JObject) nameField).getClazz().specialType == JClass.SpecialType.STRING) {
                StringReader sr = heap.stringReader;
                threadName = sr.readString((JObject) nameField);
            } else {
                System.err.println("WARNING: cannot read name from Thread instance: object = " + nameField.valueAsString());
            }
            JValue.JBoolean isDaemon = ((JValue.JBoolean)fields[daemonFieldIdx]);
            return new Pair<>(threadName, isDaemon.value);
        } else {
            return new Pair<>(threadName, false);
        }
    }

    private static void initFieldIndices(Heap heap) {
        JClass clazz = heap.getClassForName("java.lang.Thread");
        nameFieldIdx = clazz.getFirstDefinedFieldIdxForName("name");
        daemonFieldIdx = clazz.getFirstDefinedFieldIdxForName("daemon");
    }
}
