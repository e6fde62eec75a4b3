package com.renvalor.heaphero.superpower.dump.objects;

/**
 * Anything a field or array slot of a heap object can hold: a primitive value or a heap object.
 */
public abstract class JThing {
    public abstract String valueAsString();
}
