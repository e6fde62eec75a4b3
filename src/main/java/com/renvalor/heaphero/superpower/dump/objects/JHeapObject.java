package com.renvalor.heaphero.superpower.dump.objects;

/**
 * An object in the Java heap: an instance, an array or a class.
 */
public abstract class JHeapObject extends JThing {
    public abstract JClass getClazz();

    /** Shallow size in bytes, as the dumped JVM lays the object out. */
    public abstract long getSize();
}
