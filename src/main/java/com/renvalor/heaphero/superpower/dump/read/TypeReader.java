/*
 * Decodes big-endian primitive values and object IDs from a byte array at a given offset, and
 * fills part of a primitive array from a byte buffer. Each reader builds its result most
 * significant byte first, and the float and double readers reuse the int and long readers and
 * reinterpret the bits. parsePrimitiveArrayEls calls these readers in a loop, stepping through the
 * buffer by each element's width. Only Java's own array bounds checks apply.
 */
package com.renvalor.heaphero.superpower.dump.read;

public class TypeReader {


    /**
     * IDs are 4 or 8 bytes wide; any idSize other than 4 reads 8 bytes.
     */
    public static long objectIdAt(int offset, byte[] data, int idSize) {
        if (idSize == 4) {
            // The mask zero-extends, so a 4-byte ID of 0xFFFFFFFF becomes 4294967295 instead of
            // -1.
            return intAt(offset, data) & 0xFFFFFFFFL;
        } else {
            return longAt(offset, data);
        }
    }

    public static byte byteAt(int offset, byte[] data) {
        return data[offset];
    }

    public static boolean booleanAt(int offset, byte[] data) {
        return (data[offset] & 0xFF) != 0;
    }

    public static char charAt(int ofs, byte[] data) {
        int b1 = data[ofs++] & 0xFF;
        int b2 = data[ofs]   & 0xFF;
        // For example, bytes 0x00 0x41 give (0 << 8) + 0x41, the character 'A'.
        return (char) ((b1 << 8) + b2);
    }

    public static short shortAt(int ofs, byte[] data) {
        int b1 = data[ofs++] & 0xFF;
        int b2 = data[ofs]   & 0xFF;
        // The cast restores the sign: bytes 0xFF 0xFE make 65534, which becomes -2.
        return (short) ((b1 << 8) + b2);
    }

    public static int intAt(int ofs, byte[] data) {
        int b1 = data[ofs++] & 0xFF;
        int b2 = data[ofs++] & 0xFF;
        int b3 = data[ofs++] & 0xFF;
        int b4 = data[ofs]   & 0xFF;

        // The first byte's shift reaches the sign bit, so bytes 0xFF 0xFF 0xFF 0xFE give -2.
        return (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
    }

    public static long longAt(int offset, byte[] data) {
        long res = 0;
        int lastOfs = offset + 8;
        // Each pass shifts the earlier bytes up by 8 bits, so the first byte ends up in the top 8
        // bits.
        for (int ofs = offset; ofs < lastOfs; ofs++) {
            res <<= 8;
            int b = data[ofs] & 0xFF;
            res |= b;
        }
        return res;
    }

    public static float floatAt(int offset, byte[] data) {
        int intRes = intAt(offset, data);
        return Float.intBitsToFloat(intRes);
    }

    public static double doubleAt(int offset, byte[] data) {
        long longRes = longAt(offset, data);
        return Double.longBitsToDouble(longRes);
    }

    /**
     * typeSigId selects the element type: 0 boolean, 2 char, 3 short, 4 int, 5 float, 6 long, 7
     * double; any other value leaves els unchanged. els must be an array of that type, or the cast
     * throws ClassCastException. buf is always read from offset 0 whatever curElIdx is, so it must
     * start at element curElIdx. For example, case 4 with curElIdx 10 and maxElIdx 12 reads
     * buf[0..3] into els[10] and buf[4..7] into els[11].
     */
    public static void parsePrimitiveArrayEls(byte buf[], Object els,
                                              int curElIdx, int maxElIdx, int typeSigId)  {
        int byteOfs = 0;
        switch (typeSigId) {
            case 4: {
                int[] elements = (int[]) els;
                while (curElIdx < maxElIdx) {
                    elements[curElIdx] = intAt(byteOfs, buf);
                    curElIdx += 1;
                    byteOfs += 4;
                }
                break;
            }
            case 0: {
                boolean[] elements = (boolean[]) els;
                while (curElIdx < maxElIdx) {
                    elements[curElIdx] = booleanAt(byteOfs, buf);
                    curElIdx += 1;
                    byteOfs += 1;
                }
                break;
            }
            case 3: {
                short[] elements = (short[]) els;
                while (curElIdx < maxElIdx) {
                    elements[curElIdx] = shortAt(byteOfs, buf);
                    curElIdx += 1;
                    byteOfs += 2;
                }
                break;
            }
            case 2: {
                char[] elements = (char[]) els;
                while (curElIdx < maxElIdx) {
                    elements[curElIdx] = charAt(byteOfs, buf);
                    curElIdx += 1;
                    byteOfs += 2;
                }
                break;
            }
            case 5: {
                float[] elements = (float[]) els;
                while (curElIdx < maxElIdx) {
                    elements[curElIdx] = floatAt(byteOfs, buf);
                    curElIdx += 1;
                    byteOfs += 4;
                }
                break;
            }
            case 6: {
                long[] elements = (long[]) els;
                while (curElIdx < maxElIdx) {
                    elements[curElIdx] = longAt(byteOfs, buf);
                    curElIdx += 1;
                    byteOfs += 8;
                }
                break;
            }
            case 7: {
                double[] elements = (double[]) els;
                while (curElIdx < maxElIdx) {
                    elements[curElIdx] = doubleAt(byteOfs, buf);
                    curElIdx += 1;
                    byteOfs += 8;
                }
                break;
            }
        }
    }
}
