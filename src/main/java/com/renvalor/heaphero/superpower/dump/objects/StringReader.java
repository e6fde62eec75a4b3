package com.renvalor.heaphero.superpower.dump.objects;

/**
 * Knows details of reading String instances in new and old Java versions.
 */
public class StringReader {
    private final JClass stringClass;
    private final int valueFieldIdx;
    private final int offsetFieldIdx;
    private final int countFieldIdx;
    private final int coderFieldIdx;
    private final boolean newStringFormat;

    /**
     * String holder returned by {@link #readJString(JObject)}.
     * These two fields can be set to null by clients.
     */
    public static class JString {
        public String value;
        public JPrimitiveArray backingArr;

        JString(String value, JPrimitiveArray backingArr) {
            this.value = value;
            this.backingArr = backingArr;
        }
    }

    StringReader(Heap heap) {
        stringClass = heap.javaLangStringClass;
        valueFieldIdx = stringClass.getLastDefinedFieldIdxForName("value");
        offsetFieldIdx = stringClass.getLastDefinedFieldIdxForNameAsOption("offset").orElse(-1);
        countFieldIdx = stringClass.getLastDefinedFieldIdxForNameAsOption("count").orElse(-1);
        coderFieldIdx = stringClass.getLastDefinedFieldIdxForNameAsOption("coder").orElse(-1);
        // Strings without an offset field are taken to span their whole backing array, with offset
        // 0 and count equal to its length.
        newStringFormat = offsetFieldIdx == -1;
    }

    /**
     * One shared holder stands for a string with no readable backing array; clients should not set
     * its fields, since it is shared by all callers.
     */
    private static final JString NULL_JSTRING = new JString(null, null);

    /**
     * Reads the string value as a JString instance or null if cannot read. See {@link JString}
     */
    public JString readJString(JObject strObj) {
        JThing[] fields = strObj.readFields();
        JPrimitiveArray valueArr = readBackingCharArray(fields);
        // A missing array gives NULL_JSTRING, while a failed decode gives null, so callers can
        // tell the two cases apart.
        if (valueArr == null)
            return NULL_JSTRING;
        String string = readStringValue(fields, valueArr);
        if (string == null)
            return null; // corrupt string
        return new JString(string, valueArr);
    }

    /**
     * Reads the string value as a String instance or null if cannot read
     */
    public String readString(JObject strObj) {
        JThing[] fields = strObj.readFields();
        JPrimitiveArray valueArr = readBackingCharArray(fields);
        if (valueArr == null) return null;
        return readStringValue(fields, valueArr);
    }

    /**
     * Reads the backing char array for this String instance as a JPrimitiveArray instance or null if cannot read
     */
    public JPrimitiveArray readBackingCharArray(JObject strObj) {
        return readBackingCharArray(strObj.readFields());
    }

    private JPrimitiveArray readBackingCharArray(JThing[] fields) {
        JThing valueField = fields[valueFieldIdx];
        if (valueField == null || !(valueField instanceof JPrimitiveArray))
            return null;
        return (JPrimitiveArray) valueField;
    }

    private String readStringValue(JThing[] fields, JPrimitiveArray valueArr) {
        try {
            // JDK 9+ keeps the characters as bytes, Latin-1 (coder 0) or UTF-16 (coder 1).
            if (valueArr.elementTypeSigId() == 1)
                return decode((byte[]) valueArr.readElements(), coderFieldIdx < 0 ? 0 : ((JValue.JByte) fields[coderFieldIdx]).value);
            // In the old layout a String is a window of offset and count into a possibly shared
            // char array.
            int offset = newStringFormat ? 0 : ((JValue.JInt) fields[offsetFieldIdx]).value;
            int count = newStringFormat ? valueArr.length : ((JValue.JInt) fields[countFieldIdx]).value;
            char[] valueChars = (char[])valueArr.readElements();
            return new String(valueChars, offset, count);
        } catch (Exception e) {
            return null;
        }
    }

    /** UTF-16 bytes are in the dumped JVM's byte order, taken as little-endian (x86, Arm). */
    static String decode(byte[] bytes, int coder) {
        return new String(bytes, coder == 0 ? java.nio.charset.StandardCharsets.ISO_8859_1 : java.nio.charset.StandardCharsets.UTF_16LE);
    }
}
