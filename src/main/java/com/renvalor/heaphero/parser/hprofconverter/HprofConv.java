/*
 * Rewrites an Android heap dump into a standard one as a stream. The header is checked and
 * rewritten, then each top-level record is copied with its tag, time and length. Only heap dump
 * and heap dump segment records are parsed sub-record by sub-record. idSize, read from the header,
 * is shared state that every sub-record size computation depends on, so convert sets it before any
 * convertSegment call. Dropped and expanded sub-records change a body's length, so each converted
 * body is buffered whole and its new length is written.
 */
package com.renvalor.heaphero.parser.hprofconverter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Converts an Android heap dump (HPROF "JAVA PROFILE 1.0.3") into a standard Java one: the
 * heap-info records are dropped and the Android-only GC root kinds become unknown roots.
 * Usage: main({androidHprof, outHprof}); throws when the input is not such a dump.
 */
public class HprofConv {
    /**
     * Width in bytes of each object id, taken from the input header. It is set once per
     * conversion.
     */
    private int idSize;

    public static void main(String[] args) throws IOException {
        new HprofConv().convert(args[0], args[1]);
    }

    private void convert(String in, String out) throws IOException {
        // Both streams get 64 KiB buffers and are closed by try-with-resources, also on failure.
        try (DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(in), 1 << 16));
             DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(out), 1 << 16))) {
            StringBuilder format = new StringBuilder();
            // The format string is NUL-terminated. The loop stops at the terminator (read returns
            // 0), at end of file (-1), or after 32 characters, so a file without a terminator
            // fails the equality check instead of being read to its end.
            for (int b = din.read(); b > 0 && format.length() < 32; b = din.read()) format.append((char) b);
            if (!format.toString().equals("JAVA PROFILE 1.0.3")) {
                throw new IOException("Not an Android heap dump: header '" + format + "'");
            }
            // The standard version string has the same 18 characters as the Android one, and with
            // its NUL terminator the output header keeps the input header's length.
            dout.writeBytes("JAVA PROFILE 1.0.2");
            dout.write(0);
            // The id size is written back unchanged. The 8 bytes read next as a long are the
            // header's timestamp, copied as is.
            idSize = din.readInt();
            dout.writeInt(idSize);
            dout.writeLong(din.readLong());
            while (true) {
                int tag = din.read();
                if (tag < 0) break;
                int time = din.readInt();
                // The length field is unsigned 32-bit, so it is masked to read as a non-negative
                // long.
                long len = din.readInt() & 0xFFFFFFFFL;
                // Each record body is read whole into memory before anything of it is written.
                byte[] body = new byte[(int) len];
                din.readFully(body);
                // Only heap dump (0x0C) and heap dump segment (0x1C) bodies hold sub-records that
                // need changing. All other record kinds pass through byte for byte.
                if (tag == 0x0C || tag == 0x1C) body = convertSegment(body);
                dout.write(tag);
                dout.writeInt(time);
                // The length written is that of the converted body. It can be shorter (dropped
                // info records, shortened roots) or longer (zero-filled arrays) than the input's.
                dout.writeInt(body.length);
                dout.write(body);
            }
        } catch (EOFException e) {
            throw new IOException("Android heap dump " + in + " is truncated", e);
        }
    }

    /**
     * Walks the sub-records of one segment in order. Each case must consume exactly its
     * sub-record's bytes, because the next tag is read right after. A tag that no case knows
     * throws from copyStandardSubRecord.
     */
    private byte[] convertSegment(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
        ByteArrayOutputStream bos = new ByteArrayOutputStream(body.length);
        DataOutputStream out = new DataOutputStream(bos);
        // On a ByteArrayInputStream, available() gives the bytes left in the body, so the loop
        // ends exactly at the segment's end.
        while (in.available() > 0) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 0xFE: // heap dump info: heap type and name
                    // The heap-info sub-record is dropped from the output by skipping its 4-byte
                    // heap type and id-sized name.
                    in.skipNBytes(4 + idSize);
                    break;
                case 0x89: case 0x8A: case 0x8B: case 0x8C: case 0x8D: case 0x90: // Android root kinds
                    // These Android roots carry just an object id, so only the tag changes, to
                    // 0xFF, the standard unknown-root tag.
                    out.write(0xFF);
                    copy(in, out, idSize);
                    break;
                case 0x8E: // JNI monitor: id, thread serial, depth
                    out.write(0xFF);
                    copy(in, out, idSize);
                    // The 8 bytes after the id (two 4-byte values) have no place in an unknown
                    // root and are skipped.
                    in.skipNBytes(8);
                    break;
                case 0xC3: { // primitive array without data: write it as a zero-filled array
                    // 0x23 is the standard primitive array dump tag. The array id and the 4-byte
                    // stack serial are copied unchanged.
                    out.write(0x23);
                    copy(in, out, idSize + 4);
                    int length = in.readInt();
                    int type = in.readUnsignedByte();
                    out.writeInt(length);
                    out.write(type);
                    // The input has no element data, so nothing more is read. The output gets
                    // length times element-size zero bytes; for example, 100 ints (type 10) give
                    // 400 zero bytes.
                    out.write(new byte[length * elementSize(type)]);
                    break;
                }
                default:
                    out.write(tag);
                    copyStandardSubRecord(tag, in, out);
            }
        }
        return bos.toByteArray();
    }

    /**
     * Copies one standard sub-record whose tag the caller has already written. Its size comes from
     * idSize and from the counts stored inside the record.
     */
    private void copyStandardSubRecord(int tag, DataInputStream in, DataOutputStream out) throws IOException {
        switch (tag) {
            // These roots hold only an object id: unknown, sticky class and monitor used. JNI
            // global holds two ids; JNI local, Java frame and thread object add 8 bytes of
            // serials; native stack and thread block add 4.
            case 0xFF: case 0x05: case 0x07: copy(in, out, idSize); break;
            case 0x01: copy(in, out, 2 * idSize); break;
            case 0x02: case 0x03: case 0x08: copy(in, out, idSize + 8); break;
            case 0x04: case 0x06: copy(in, out, idSize + 4); break;
            case 0x20: copyClassDump(in, out); break;
            case 0x21: {
                // For an instance dump, the object id, stack serial and class id come first, then
                // a 4-byte count of field bytes that are copied as raw data.
                copy(in, out, 2 * idSize + 4);
                int n = in.readInt();
                out.writeInt(n);
                copy(in, out, n);
                break;
            }
            case 0x22: {
                copy(in, out, idSize + 4);
                int length = in.readInt();
                out.writeInt(length);
                // For an object array, after the length come the array class id and length element
                // ids. For example, length 3 with 4-byte ids copies 4 + 12 = 16 bytes. Long
                // arithmetic keeps large products from overflowing int.
                copy(in, out, idSize + (long) length * idSize);
                break;
            }
            case 0x23: {
                copy(in, out, idSize + 4);
                int length = in.readInt();
                int type = in.readUnsignedByte();
                out.writeInt(length);
                out.write(type);
                // For a primitive array, the data size is length times the element size of its
                // type; a type that elementSize does not know throws.
                copy(in, out, (long) length * elementSize(type));
                break;
            }
            default:
                throw new IOException("Unknown heap dump sub-record tag 0x" + Integer.toHexString(tag));
        }
    }

    /**
     * A class dump has a fixed part, then constant pool entries, static fields and instance field
     * descriptors, each group preceded by an unsigned 2-byte count.
     */
    private void copyClassDump(DataInputStream in, DataOutputStream out) throws IOException {
        // The fixed part is seven ids (class, superclass, loader, signers, protection domain and
        // two reserved) plus the 4-byte stack serial and the 4-byte instance size.
        copy(in, out, 7L * idSize + 8);
        int cpCount = in.readUnsignedShort();
        out.writeShort(cpCount);
        for (int i = 0; i < cpCount; i++) {
            // Each constant pool entry is a 2-byte index, a type byte and a value sized by that
            // type.
            copy(in, out, 2);
            int type = in.readUnsignedByte();
            out.write(type);
            copy(in, out, valueSize(type));
        }
        int nStatics = in.readUnsignedShort();
        out.writeShort(nStatics);
        for (int i = 0; i < nStatics; i++) {
            copy(in, out, idSize);
            int type = in.readUnsignedByte();
            out.write(type);
            copy(in, out, valueSize(type));
        }
        int nFields = in.readUnsignedShort();
        out.writeShort(nFields);
        // Each instance field descriptor is a name id plus a 1-byte type, with no value.
        copy(in, out, nFields * (long) (idSize + 1));
    }

    private int valueSize(int type) throws IOException {
        // Type 2 is an object reference and takes an id's width. Every other type is sized by
        // elementSize.
        return type == 2 ? idSize : elementSize(type);
    }

    /**
     * Primitive sizes by HPROF basic type: boolean and byte 1, char and short 2, float and int 4,
     * double and long 8. Any other code throws and stops the conversion.
     */
    private static int elementSize(int type) throws IOException {
        switch (type) {
            case 4: case 8: return 1;
            case 5: case 9: return 2;
            case 6: case 10: return 4;
            case 7: case 11: return 8;
            default: throw new IOException("Unknown basic type " + type);
        }
    }

    private static void copy(DataInputStream in, DataOutputStream out, long n) throws IOException {
        // The buffer is capped at 64 KiB, so large sub-records are streamed in chunks. With n of 0
        // the buffer is empty and the loop does nothing.
        byte[] buf = new byte[(int) Math.min(n, 1 << 16)];
        while (n > 0) {
            int chunk = (int) Math.min(n, buf.length);
            in.readFully(buf, 0, chunk);
            out.write(buf, 0, chunk);
            n -= chunk;
        }
    }
}
