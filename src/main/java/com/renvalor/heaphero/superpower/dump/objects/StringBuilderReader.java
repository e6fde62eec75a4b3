package com.renvalor.heaphero.superpower.dump.objects;

import java.util.OptionalInt;

/**
 * Knows details of reading StringBuilder instances.
 */
public class StringBuilderReader {
    private final JClass stringBuilderClass;
    private final JClass stringBufferClass;
    private final int valueFieldIdx;
    private final int countFieldIdx;
    private final int toStringCacheFieldIdx;

    StringBuilderReader(Heap heap) {
        stringBuilderClass = heap.getClassForName("java.lang.StringBuilder");
        // The last definition of value and count is used, which is the one declared nearest the
        // class itself.
        valueFieldIdx = stringBuilderClass.getLastDefinedFieldIdxForName("value");
        countFieldIdx = stringBuilderClass.getLastDefinedFieldIdxForName("count");
        stringBufferClass = heap.getClassForName("java.lang.StringBuffer");
        // StringBuffer may not be loaded in the dumped heap; -1 then marks toStringCache as not
        // there.
        if (stringBufferClass != null) {
            OptionalInt idx = stringBufferClass.getLastDefinedFieldIdxForNameAsOption("toStringCache");
            toStringCacheFieldIdx = idx.orElse(-1);
        } else {
            toStringCacheFieldIdx = -1;
        }
    }

    /**
     * Reads the contents as a String instance or null if the backing char array cannot be read
     */
    public String readValue(JObject strObj) {
        JThing[] fields = strObj.readFields();
        JPrimitiveArray valueArr = readBackingCharArray(fields);
        if (valueArr == null) return null;
        // count is the used length; characters past it in the backing array are spare capacity and
        // are left out.
        int count = ((JValue.JInt) fields[countFieldIdx]).value;
        // JDK 9+ keeps the characters as bytes with a coder, like String.
        if (valueArr.elementTypeSigId() == 1) {
            int coderIdx = strObj.getClazz().getLastDefinedFieldIdxForName("coder");
            return StringReader.decode((byte[]) valueArr.readElements(), coderIdx < 0 ? 0 : ((JValue.JByte) fields[coderIdx]).value).substring(0, count);
        }
        char[] valueChars = (char[])valueArr.readElements();
        return new String(valueChars, 0, count);
    }

    /**
     * Reads the backing char array for this StringBuilder instance as a JPrimitiveArray instance or null if cannot read
     */
    public JPrimitiveArray readBackingCharArray(JObject strObj) {
        JThing[] fields = strObj.readFields();
        return readBackingCharArray(fields);
    }

    public JPrimitiveArray readBackingCharArray(JThing[] fields) {
        JThing valueField = fields[valueFieldIdx];
        // A null reference or a value of another type, such as a byte array decoded differently,
        // gives null.
        if (valueField == null || !(valueField instanceof JPrimitiveArray))
            return null;
        return (JPrimitiveArray) valueField;
    }

    public JPrimitiveArray readToStringCacheArray(JThing[] fields) {
        // -1 means the field was not found, so there is no cache to read.
        if (toStringCacheFieldIdx == -1) return null;
        JThing cacheField = fields[toStringCacheFieldIdx];
        if (cacheField == null || !(cacheField instanceof JPrimitiveArray))
            return null;
        return (JPrimitiveArray) cacheField;
    }
}
