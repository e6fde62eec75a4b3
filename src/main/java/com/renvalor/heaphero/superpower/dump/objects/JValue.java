/*
 * Holds primitive field values read by Heap.readFields, one final class per Java primitive type,
 * each printing its value through String.valueOf.
 */
package com.renvalor.heaphero.superpower.dump.objects;

/**
 * Holders of primitive field values, one per Java primitive type.
 */
public abstract class JValue extends JThing {

    public static class JBoolean extends JValue {
        public final boolean value;
        JBoolean(boolean value) { this.value = value; }
        @Override public String valueAsString() { return String.valueOf(value); }
    }

    public static class JByte extends JValue {
        public final byte value;
        JByte(byte value) { this.value = value; }
        @Override public String valueAsString() { return String.valueOf(value); }
    }

    /**
     * Prints the character itself, not its numeric code.
     */
    public static class JChar extends JValue {
        public final char value;
        JChar(char value) { this.value = value; }
        @Override public String valueAsString() { return String.valueOf(value); }
    }

    public static class JShort extends JValue {
        public final short value;
        JShort(short value) { this.value = value; }
        @Override public String valueAsString() { return String.valueOf(value); }
    }

    public static class JInt extends JValue {
        public final int value;
        JInt(int value) { this.value = value; }
        @Override public String valueAsString() { return String.valueOf(value); }
    }

    /**
     * Prints as Java's float text, so 1.0f prints as 1.0 and NaN as NaN.
     */
    public static class JFloat extends JValue {
        public final float value;
        JFloat(float value) { this.value = value; }
        @Override public String valueAsString() { return String.valueOf(value); }
    }

    /**
     * Also receives every field type that Heap.readFields does not match explicitly, since its
     * default case reads a long.
     */
    public static class JLong extends JValue {
        public final long value;
        JLong(long value) { this.value = value; }
        @Override public String valueAsString() { return String.valueOf(value); }
    }

    public static class JDouble extends JValue {
        public final double value;
        JDouble(double value) { this.value = value; }
        @Override public String valueAsString() { return String.valueOf(value); }
    }
}
