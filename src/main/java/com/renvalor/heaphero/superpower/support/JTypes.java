package com.renvalor.heaphero.superpower.support;

/**
 * HPROF basic type codes and the primitive array signature ids (0 boolean, 1 byte, 2 char,
 * 3 short, 4 int, 5 float, 6 long, 7 double).
 */
public class JTypes {
    public static final byte OBJECT = 2;
    public static final byte BOOLEAN = 4;
    public static final byte CHAR = 5;
    public static final byte FLOAT = 6;
    public static final byte DOUBLE = 7;
    public static final byte BYTE = 8;
    public static final byte SHORT = 9;
    public static final byte INT = 10;
    public static final byte LONG = 11;

    public static final byte[] ELEMENT_SIZES = {1, 1, 2, 2, 4, 4, 8, 8};
    private static final String[] ELEMENT_NAMES = {"boolean", "byte", "char", "short", "int", "float", "long", "double"};
    /** Signature letters of primitive array classes, by signature id. */
    public static final String SIG_LETTERS = "ZBCSIFJD";

    public static String primitiveArrElementName(int sigId) {
        return ELEMENT_NAMES[sigId];
    }

    /** Signature id of an HPROF basic type, or -1 for an object or unknown type. */
    public static int sigIdForHprofType(int type) {
        switch (type) {
            case BOOLEAN: return 0;
            case BYTE: return 1;
            case CHAR: return 2;
            case SHORT: return 3;
            case INT: return 4;
            case FLOAT: return 5;
            case LONG: return 6;
            case DOUBLE: return 7;
            default: return -1;
        }
    }

    /** Bytes a value of this type takes in the hprof file; -1 for an unknown type. */
    public static int hprofTypeSize(int type, int idSize) {
        if (type == OBJECT) return idSize;
        int sigId = sigIdForHprofType(type);
        return sigId < 0 ? -1 : ELEMENT_SIZES[sigId];
    }

    /** Java name of an hprof class name: java/lang/String to java.lang.String, [B to byte[]. */
    public static String toJavaName(String sig) {
        int dims = 0;
        while (dims < sig.length() && sig.charAt(dims) == '[') dims++;
        String base = sig.substring(dims);
        if (dims > 0) {
            int letter = base.length() == 1 ? SIG_LETTERS.indexOf(base.charAt(0)) : -1;
            if (letter >= 0) {
                base = ELEMENT_NAMES[letter];
            } else if (base.startsWith("L") && base.endsWith(";")) {
                base = base.substring(1, base.length() - 1);
            }
        }
        StringBuilder sb = new StringBuilder(base.replace('/', '.'));
        for (int i = 0; i < dims; i++) sb.append("[]");
        return sb.toString();
    }
}
