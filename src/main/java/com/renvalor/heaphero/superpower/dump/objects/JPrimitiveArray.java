package com.renvalor.heaphero.superpower.dump.objects;

import com.renvalor.heaphero.superpower.dump.read.DumpCorruptedException;
import com.renvalor.heaphero.superpower.dump.read.HprofFileCache;
import com.renvalor.heaphero.superpower.dump.read.TypeReader;
import com.renvalor.heaphero.superpower.support.JTypes;

import java.nio.BufferUnderflowException;
import java.util.Arrays;

/**
 * An array of primitives in the Java heap dump, a subclass of {@link JLazyReadObject}.
 *
 * The elements are only read from the hprof file on demand.
 *
 * This object has no instance fields, it has the sequential array elements.
 */
public class JPrimitiveArray extends JLazyReadObject {
    public final int length;

    JPrimitiveArray(JClass clazz, long ofsInHprofFile, int length, int idxInObjTable, ObjTable objTable) {
        super(clazz, ofsInHprofFile, idxInObjTable, objTable);
        this.length = length;
    }

    @Override
    public long getSize() {
        // Element bytes plus the heap's array header, rounded up to the object alignment; the long
        // cast keeps a large length times element size from overflowing int.
        return Heap.getAlignedObjectSize(clazz.primitiveElementSize * (long)length + clazz.heap.arrayHeaderSize, clazz.heap.objAlignment);
    }

    /**
     * Reads elements from the hprof file.
     * The returned object is an array of the element's primitive type, so the return type is "Object"
     * and it has to be cast by client code
     */
    public Object readElements() {
        return doReadElements();
    }

    /**
     * Signature id for the type of elements in this array
     *
     * @return 0 = boolean, 1 = byte, 2 = char, 3 = short, 4 = int, 5 = float, 6 = long, 7 = double
     */
    public int elementTypeSigId() {
        return clazz.primitiveArrSigId;
    }

    /**
     * Size in bytes of the primitive array element's encoding
     */
    public byte elementSize() {
        return clazz.primitiveElementSize;
    }

    @Override
    public String valueAsString() {
        Object elements = readElements();
        // Only the first 20 elements are formatted, but readElements still reads the whole array
        // from the file.
        int numElsToPrint = Math.min(length, 20);
        StringBuilder buf = new StringBuilder(100);
        buf.append(JTypes.primitiveArrElementName(elementTypeSigId())).append("[").append(length).append("]");
        buf.append("(").append(makeElsString(elements, numElsToPrint, ", "));
        // The trailing ellipsis marks that the array was cut to 20 elements.
        if (numElsToPrint < length)
            buf.append(", ...");
        buf.append(")");
        return buf.toString();
    }

    /**
     * @return numbers of zeroes bytes at the end and zeroes elements
     */
    public int[] getNumZeroes() {
        Heap heap = clazz.heap;
        HprofFileCache fileCache = heap.hprofFileCache;
        int elSize = elementSize();

        long sizeInBytes = elSize * (long) length;
        // Data starts after the array header: the object id (hprofPointerSize bytes), 8 bytes for
        // the stack trace serial and length, and 1 element type byte.
        long startOfsInFile = ofsInHprofFile + heap.hprofPointerSize + 8 + 1;
        long endOfsInFile = startOfsInFile + sizeInBytes;

        // Result pair: [0] is trailing zero bytes divided by elSize, rounded down; [1] counts
        // all-zero elements anywhere in the array.
        long zeroTrailingBytes = 0; // count any zero bytes at end of array, regardless of alignment
        int zeroEls = 0; // count only zero whole elements, with correct alignment from start of array
        int idxInCurEl = 0; // a counter that can have values from 0 to elSize-1, wraps to 0 at each new element
        int curElZeroBytes = 0; // number of bytes each of which is equal to zero, within single array element
        boolean hasTrailingBytes = true; // hasn't yet seen a non-zero byte, while parsing bytes in reverse

        // The buffer is at most one cache page, so a large array is scanned page by page from its
        // end back to its start.
        byte buf[] = new byte[(int) Math.min(sizeInBytes, fileCache.pageSize)];

        long ofsInFile = endOfsInFile - buf.length; // the read offset in the file
        int bytesToRead = buf.length;
        while (bytesToRead > 0) {
            fileCache.get(ofsInFile, buf, bytesToRead);
            // Bytes are walked backwards, so the element boundary counter stays aligned only
            // because the end of the array falls on an element boundary.
            for (int bufIdx = bytesToRead - 1; bufIdx >= 0; bufIdx--) { // in reverse order inside buffer
                if (buf[bufIdx] == 0) {
                    curElZeroBytes++;
                    if (hasTrailingBytes) // still haven't seen a non-zero byte
                        zeroTrailingBytes++;
                } else { // a non-zero byte ends the run of trailing zero bytes
                    hasTrailingBytes = false;
                }
                // Example for elSize 4: after every 4th byte seen, the element counts as zero only
                // if all 4 of its bytes were zero.
                if (++idxInCurEl == elSize) {
                    if (curElZeroBytes == elSize) {
                        zeroEls++;
                    }
                    curElZeroBytes = 0;
                    idxInCurEl = 0;
                }
            }
            // check if have read all the array's remaining bytes
            if (ofsInFile - buf.length >= startOfsInFile) {
                ofsInFile = ofsInFile - buf.length;
            } else {
                // This is the count of unread bytes still in front of the chunk just scanned,
                // which is less than a full buffer.
                bytesToRead = (int) (ofsInFile - startOfsInFile);
                ofsInFile = startOfsInFile;
            }
        }

        return new int[]{ (int) (zeroTrailingBytes / elSize), zeroEls };
    }

    @SuppressWarnings({ "unchecked", "ConstantConditions" })
    private Object doReadElements() {
        Heap heap = clazz.heap;
        byte idSize = heap.hprofPointerSize;
        HprofFileCache fileCache = heap.hprofFileCache;

        // The same header layout as in getNumZeroes; both offsets must change together.
        long ofsInFile = ofsInHprofFile + idSize + 8 + 1; // skip array instance header: array obj id, stack trace id, array length

        int typeSigId = elementTypeSigId();
        int elSize = elementSize();
        Object els = null;
        switch (typeSigId) {
            case 0: els = new boolean[length]; break;
            case 1: els = new byte[length]; break;
            case 2: els = new char[length]; break;
            case 3: els = new short[length]; break;
            case 4: els = new int[length]; break;
            case 5: els = new float[length]; break;
            case 6: els = new long[length]; break;
            case 7: els = new double[length]; break;
        }

        try {
            // Byte arrays are copied straight from the cache; every other type is decoded in
            // page-sized chunks.
            if (typeSigId == 1) {
                fileCache.getBytes(ofsInFile, (byte[]) els);
            } else {
                long sizeInBytes = length * (long)elSize;
                byte buf[] = new byte[(int) Math.min(sizeInBytes, fileCache.pageSize)];
                long remainingSizeInBytes = sizeInBytes;
                int curElIdx = 0;
                while (remainingSizeInBytes > 0) {
                    int bytesToRead = (int)Math.min(remainingSizeInBytes, buf.length);
                    fileCache.get(ofsInFile, buf, bytesToRead);
                    remainingSizeInBytes -= bytesToRead;
                    ofsInFile += bytesToRead;
                    // Because buf.length is not always a multiple of elSize, an element split
                    // across two chunks would be dropped here.
                    int numElsInBuf = bytesToRead / elSize; // leaves any remaining bytes that are not multiple of elSize out of this loop
                    int maxElIdx = curElIdx + numElsInBuf;
                    TypeReader.parsePrimitiveArrayEls(buf, els, curElIdx, maxElIdx, typeSigId);
                    curElIdx = maxElIdx;
                }
            }
        } catch (BufferUnderflowException e) {
            // A cache read past the end of the file is reported as a corrupted dump, with the size
            // it asked for.
            throw new DumpCorruptedException("array size for primitive array with hprof ID " + Long.toHexString(readId()) + " at file offset " + ofsInHprofFile + " is " + (length * (long) elSize) + " bytes, which exceeds file size");
        }
        return els;
    }

    @SuppressWarnings("ConstantConditions")
    private String makeElsString(Object elements, int numElsToPrint, String separator) {
        int typeSigId = elementTypeSigId();
        String res = null;
        switch (typeSigId) {
            case 0: boolean[] boolEls = Arrays.copyOf(((boolean[]) elements), numElsToPrint); res = Arrays.toString(boolEls); break;
            case 1: byte[] bytEls = Arrays.copyOf(((byte[]) elements), numElsToPrint); res = printByteArrAsCharsIfPossible(bytEls); break;
            case 2: char[] chaEls = Arrays.copyOf(((char[]) elements), numElsToPrint); res = Arrays.toString(chaEls); break;
            case 3: short[] shoEls = Arrays.copyOf(((short[]) elements), numElsToPrint); res = Arrays.toString(shoEls); break;
            case 4: int[] intEls = Arrays.copyOf(((int[]) elements), numElsToPrint); res = Arrays.toString(intEls); break;
            case 5: float[] floEls = Arrays.copyOf(((float[]) elements), numElsToPrint); res = Arrays.toString(floEls); break;
            case 6: long[] lonEls = Arrays.copyOf(((long[]) elements), numElsToPrint); res = Arrays.toString(lonEls); break;
            case 7: double[] dblEls = Arrays.copyOf(((double[]) elements), numElsToPrint); res = Arrays.toString(dblEls); break;
        }
        // Arrays.toString wraps its output in brackets; they are cut off here so the caller can
        // add its own.
        return res.substring(1, res.length()-1);
    }

    @Override
    public String toString() {
        return super.toString() + ", length = " + length;
    }

    /*
     * Prints the bytes as char symbols when all of them are readable ascii characters.
     */
    private static String printByteArrAsCharsIfPossible( byte[] els ) {

        // Create StringBuilder with initial size 4 times required, as we might have some extra characters to print for a comma.
        final StringBuilder sb = new StringBuilder( els.length * 4 );
        // The bracketed char form is only used when every byte is readable; otherwise the numeric
        // form from Arrays.toString is returned.
        sb.append( '[' );

        // Set default that there are no readable characters.
        int numReadables = 0;

        for ( int i = 0; i < els.length; i++ ) {
            byte b = els[i];

            // Print character symbol only when it's a readable ascii character.
            if (b >= 0x20 && b <= 0x7E) {  // space - tilde characters
                numReadables++;
                sb.append('\'').append((char)b).append('\'');
            }
            else
                sb.append(b); // print number
            if (i < els.length-1)
                sb.append(", ");
        }
        sb.append(']');
        // An empty array has zero readables, which still meets the test, so the result is "[]".
        if (numReadables >= els.length )
            return sb.toString();
        else
            return Arrays.toString(els);
    }
}
