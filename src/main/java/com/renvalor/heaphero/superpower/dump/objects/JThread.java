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

    public JThread(long objId, int serialNum, MethodFrame[] stackTrace) {
        this.objId = objId;
        this.serialNum = serialNum;
        this.stackTrace = stackTrace;
    }


    public Pair<String, Boolean> getNameAndDaemon(Heap heap) {
        // The cached value is returned when set, but this method never stores its result in it.
        if (nameAndDaemon != null)
            return nameAndDaemon;
        // The field indices are looked up from the Heap passed in, as dumps of different JVMs
        // lay Thread out differently.
        JClass threadClazz = heap.getClassForName("java.lang.Thread");
        int nameFieldIdx = threadClazz.getFirstDefinedFieldIdxForName("name");
        int daemonFieldIdx = threadClazz.getFirstDefinedFieldIdxForName("daemon");

        String threadName = "UNKNOWN";
        JHeapObject jho = heap.getObjectForId(objId);
        if (jho != null && jho instanceof JObject) {
            JThing[] fields = ((JObject) jho).readFields();
            JThing nameField = fields[nameFieldIdx];
            // Thread.name may be stored as a raw char array or as a String object, depending on
            // the JVM.
            if (nameField instanceof JPrimitiveArray) { // name stored directly as a char array
                JPrimitiveArray nameChaAr = (JPrimitiveArray) fields[nameFieldIdx];
                char[] nameVal = (char[]) nameChaAr.readElements();
                threadName = new String(nameVal);
            } else if (nameField instanceof JObject && ((JObject) nameField).getClazz().specialType == JClass.SpecialType.STRING) {
                StringReader sr = heap.stringReader;
                threadName = sr.readString((JObject) nameField);
            } else {
                // Falls back to "UNKNOWN" and still reads the daemon flag.
                System.err.println("WARNING: cannot read name from Thread instance: object = " + nameField.valueAsString());
            }
            // Reads the daemon flag from the instance, or from its holder object when the
            // Thread class has no daemon field; false when neither is found.
            boolean isDaemon = false;
            if (daemonFieldIdx >= 0) {
                isDaemon = ((JValue.JBoolean) fields[daemonFieldIdx]).value;
            } else {
                int holderIdx = threadClazz.getFirstDefinedFieldIdxForName("holder");
                if (holderIdx >= 0 && fields[holderIdx] instanceof JObject) {
                    JObject holder = (JObject) fields[holderIdx];
                    int holderDaemonIdx = holder.getClazz().getFirstDefinedFieldIdxForName("daemon");
                    if (holderDaemonIdx >= 0)
                        isDaemon = ((JValue.JBoolean) holder.readFields()[holderDaemonIdx]).value;
                }
            }
            return new Pair<>(threadName, isDaemon);
        } else {
            // When the id does not resolve to an instance, the result is "UNKNOWN" and a
            // non-daemon thread.
            return new Pair<>(threadName, false);
        }
    }
}
