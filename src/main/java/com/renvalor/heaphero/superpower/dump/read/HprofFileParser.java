/*
 * Reads the dump in one sequential pass over its tagged records, keeping the byte offset of the
 * next unread byte in pos so each heap object can be indexed by where its data starts, and its
 * contents read later through the positional HprofFileCache. String, class, frame and trace
 * records fill id-keyed maps, while heap dump segments add GC roots, classes and object table
 * entries to the Heap. Only after the whole file is read does read() open the cache, link classes
 * to their names, set up the readers and build thread stacks from the thread roots and the frame
 * and trace maps.
 */
package com.renvalor.heaphero.superpower.dump.read;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JThread;
import com.renvalor.heaphero.superpower.dump.objects.MethodFrame;
import com.renvalor.heaphero.superpower.dump.objects.ObjTable;
import com.renvalor.heaphero.superpower.support.JTypes;
import com.renvalor.heaphero.superpower.util.Flags;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an HPROF binary heap dump ("JAVA PROFILE 1.0.x"): strings, loaded classes, stack frames
 * and traces, and the heap dump segments (GC roots, class dumps, instances and arrays). Objects
 * are only indexed here; their contents are read later from the file on demand.
 */
public class HprofFileParser {
    /**
     * Indexed by sub-tag minus one: root sub-tags 0x01 to 0x08 in readHeapDumpSegment use entries
     * 0 to 7.
     */
    private static final String[] ROOT_KINDS = {"JNI global", "JNI local", "Java local", "Native stack",
            "System class", "Thread block", "Busy monitor", "Thread"};

    private final File file;
    private final Flags flags;
    private final long fileSize;
    private DataInputStream in;
    /**
     * Every reading helper advances this by exactly the bytes it consumes; a direct in.read() must
     * bump it by hand, as read() and readHeader do, or all stored object offsets shift.
     */
    private volatile long pos;
    /**
     * Either 4 or 8 once readHeader returns; id() reads this many bytes.
     */
    private int idSize;
    private Heap heap;
    private final Long2ObjectOpenHashMap<String> strings = new Long2ObjectOpenHashMap<>();
    /**
     * Class object id to the id of its name string, from load-class records; linkClasses gets 0
     * for a class with no such record.
     */
    private final Long2LongOpenHashMap classNameIds = new Long2LongOpenHashMap();
    /**
     * The name is looked up when the load-class record is read, so it is null if that string's
     * record comes later in the file.
     */
    private final Int2ObjectOpenHashMap<String> classNamesBySerial = new Int2ObjectOpenHashMap<>();
    /**
     * Frame id to {method name string id, source file string id, class serial, line number}.
     */
    private final Long2ObjectOpenHashMap<long[]> frames = new Long2ObjectOpenHashMap<>();
    private final Int2ObjectOpenHashMap<long[]> traces = new Int2ObjectOpenHashMap<>();
    /**
     * Each entry is {thread object id, thread serial, stack trace serial}, from thread root
     * sub-records.
     */
    private final List<long[]> threadObjs = new ArrayList<>();

    public HprofFileParser(File file, Flags flags) {
        this.file = file;
        this.flags = flags;
        this.fileSize = file.length();
    }

    public Heap read() throws IOException {
        in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 1 << 16));
        heap = new Heap();
        try {
            readHeader();
            while (true) {
                int tag = in.read();
                if (tag < 0) break;
                pos++;
                u4(); // time offset
                // The record length is an unsigned 32-bit value; masking keeps a length such as
                // 0xFFFFFFF0 at 4294967280 instead of going negative.
                long len = u4() & 0xFFFFFFFFL;
                readRecord(tag, len);
            }
        } catch (EOFException e) {
            // Any read or skip that runs out of bytes ends up here, and pos then reports how far
            // parsing got.
            throw new DumpCorruptedException("Heap dump file " + file.getName() + " is truncated at offset " + pos + " of " + fileSize);
        } finally {
            in.close();
        }
        // These steps need every record read first: class linking needs all strings and load-class
        // records, and thread stacks need all frames and traces.
        heap.hprofFileCache = new HprofFileCache(file);
        heap.linkClasses(strings::get, id -> classNameIds.getOrDefault(id, 0L));
        heap.initReaders();
        buildThreads();
        return heap;
    }

    private void readHeader() throws IOException {
        StringBuilder format = new StringBuilder();
        // Stops at the terminating zero byte or at end of file (-1), reading at most 32
        // characters.
        for (int b = in.read(); b > 0 && format.length() < 32; b = in.read()) {
            format.append((char) b);
            pos++;
        }
        // Counts the terminator byte consumed by the loop condition, which the loop body did not
        // count.
        pos++;
        if (!format.toString().startsWith("JAVA PROFILE 1.0")) {
            throw new DumpCorruptedException("File " + file.getName() + " is not a heap dump in HPROF format");
        }
        int headerIdSize = u4();
        u8(); // timestamp
        // A positive hprofPointerSize flag overrides the identifier size from the header.
        idSize = flags.hprofPointerSize > 0 ? flags.hprofPointerSize : headerIdSize;
        if (idSize != 4 && idSize != 8) {
            throw new DumpCorruptedException("Invalid identifier size " + headerIdSize + " in heap dump header; retry with -hprof_pointer_size 8 command line flag");
        }
        heap.hprofPointerSize = (byte) idSize;
        // With 8-byte ids, references are taken as compressed when the file is under 26 GiB: a 10
        // GiB dump gives refSize 4 and objHeaderSize 12, while a 30 GiB dump gives refSize 8 and
        // objHeaderSize 16.
        heap.compressedRefs = idSize == 8 && fileSize < 26L * 1024 * 1024 * 1024;
        heap.refSize = idSize == 4 || heap.compressedRefs ? 4 : 8;
        heap.objHeaderSize = idSize == 4 ? 8 : heap.compressedRefs ? 12 : 16;
        heap.arrayHeaderSize = idSize == 4 ? 12 : 16;
    }

    private void readRecord(int tag, long len) throws IOException {
        switch (tag) {
            case 0x01: {
                long id = id();
                // The record length includes the string's id, so with len 13 and idSize 8 the text
                // is 5 bytes.
                byte[] bytes = new byte[(int) (len - idSize)];
                in.readFully(bytes);
                pos += bytes.length;
                strings.put(id, new String(bytes, StandardCharsets.UTF_8));
                break;
            }
            case 0x02: {
                int serial = u4();
                long classId = id();
                // Stack trace serial of the load-class record, not kept.
                u4();
                long nameId = id();
                classNameIds.put(classId, nameId);
                classNamesBySerial.put(serial, strings.get(nameId));
                break;
            }
            case 0x04: {
                long frameId = id();
                long methodNameId = id();
                id(); // signature
                long sourceId = id();
                // Array elements are evaluated left to right, so the first u4() is the class
                // serial and the second the line number.
                frames.put(frameId, new long[]{methodNameId, sourceId, u4(), u4()});
                break;
            }
            case 0x05: {
                int serial = u4();
                u4(); // thread serial
                int n = u4();
                long[] frameIds = new long[n];
                for (int i = 0; i < n; i++) frameIds[i] = id();
                traces.put(serial, frameIds);
                break;
            }
            case 0x0C:
            case 0x1C:
                // pos is just past the record header here, so pos + len is where this segment's
                // sub-records end.
                readHeapDumpSegment(pos + len);
                break;
            default:
                skip(len);
        }
    }

    private void readHeapDumpSegment(long end) throws IOException {
        while (pos < end) {
            int subTag = u1();
            // This offset is stored in the object table so the contents can be re-read from the
            // file later; the error below subtracts 1 to report the sub-tag's own offset.
            long ofs = pos; // the object id right after the sub-tag
            switch (subTag) {
                case 0xFF: addRoot(id(), "Unknown", 0); break;
                // The trailing id() and u4() calls on these root lines consume sub-record fields
                // that are not kept.
                case 0x01: addRoot(id(), ROOT_KINDS[0], 0); id(); break;
                case 0x02: addRoot(id(), ROOT_KINDS[1], u4()); u4(); break;
                case 0x03: addRoot(id(), ROOT_KINDS[2], u4()); u4(); break;
                case 0x04: addRoot(id(), ROOT_KINDS[3], u4()); break;
                case 0x05: addRoot(id(), ROOT_KINDS[4], 0); break;
                case 0x06: addRoot(id(), ROOT_KINDS[5], u4()); break;
                case 0x07: addRoot(id(), ROOT_KINDS[6], 0); break;
                case 0x08: {
                    long objId = id();
                    int threadSerial = u4();
                    // The u4() here is the thread's stack trace serial, later looked up in traces
                    // by buildThreads.
                    threadObjs.add(new long[]{objId, threadSerial, u4()});
                    addRoot(objId, ROOT_KINDS[7], threadSerial);
                    break;
                }
                case 0x20: readClassDump(ofs); break;
                case 0x21: {
                    long id = id();
                    u4();
                    long classId = id();
                    int n = u4();
                    // n is the byte length of the instance's field data, which is skipped since
                    // contents are read on demand.
                    skip(n);
                    heap.objTable.add(id, ofs, ObjTable.INSTANCE, classId, 0);
                    break;
                }
                case 0x22: {
                    long id = id();
                    u4();
                    int length = u4();
                    long classId = id();
                    // Widening to long before multiplying keeps lengths times idSize above the int
                    // range from overflowing.
                    skip((long) length * idSize);
                    heap.objTable.add(id, ofs, ObjTable.OBJ_ARRAY, classId, length);
                    break;
                }
                case 0x23: {
                    long id = id();
                    u4();
                    int length = u4();
                    int type = u1();
                    // Maps the HPROF element type code to the internal signature index; a negative
                    // result means an unknown type.
                    int sigId = JTypes.sigIdForHprofType(type);
                    if (sigId < 0) throw new DumpCorruptedException("Unknown primitive array type " + type + " at offset " + ofs);
                    // Example: 1000 long elements with an element size of 8 skip 8000 bytes.
                    skip((long) length * JTypes.ELEMENT_SIZES[sigId]);
                    heap.objTable.add(id, ofs, ObjTable.PRIM_ARRAY, sigId, length);
                    break;
                }
                default:
                    throw new DumpCorruptedException("Unknown heap dump sub-record tag 0x" + Integer.toHexString(subTag) + " at offset " + (ofs - 1));
            }
        }
    }

    private void readClassDump(long ofs) throws IOException {
        long classId = id();
        u4();
        long superId = id();
        long loaderId = id();
        // Signers, protection domain and two reserved ids are read only to move past them.
        id(); id(); id(); id(); // signers, protection domain, reserved
        u4(); // instance size in the hprof
        int cpCount = u2();
        for (int i = 0; i < cpCount; i++) {
            u2();
            skipValue(u1());
        }
        int nStatics = u2();
        // Sized for all statics but filled only with reference ones; the copies below trim both
        // arrays to nRefs.
        long[] staticNames = new long[nStatics];
        long[] staticIds = new long[nStatics];
        int nRefs = 0;
        long staticBytes = 0;
        for (int i = 0; i < nStatics; i++) {
            long nameId = id();
            int type = u1();
            if (type == JTypes.OBJECT) {
                staticNames[nRefs] = nameId;
                staticIds[nRefs++] = id();
                // References count as heap.refSize, not idSize: with 8-byte ids and compressed
                // refs, statics int, Object and long give 4 + 4 + 8 = 16 bytes and nRefs 1.
                staticBytes += heap.refSize;
            } else {
                staticBytes += skipValue(type);
            }
        }
        int nFields = u2();
        long[] fieldNames = new long[nFields];
        byte[] fieldTypes = new byte[nFields];
        for (int i = 0; i < nFields; i++) {
            fieldNames[i] = id();
            fieldTypes[i] = (byte) u1();
            // Field types are checked now so later field reads do not meet an unknown type.
            if (JTypes.hprofTypeSize(fieldTypes[i], idSize) < 0) throw new DumpCorruptedException("Unknown field type " + fieldTypes[i] + " in class dump at offset " + ofs);
        }
        JClass clazz = heap.addClass(classId, ofs);
        clazz.setDumpData(superId, loaderId, fieldNames, fieldTypes, java.util.Arrays.copyOf(staticNames, nRefs),
                java.util.Arrays.copyOf(staticIds, nRefs), staticBytes);
    }

    private void addRoot(long id, String kind, int threadSerial) {
        // roots and rootKinds are parallel lists, so the same index in each describes one root.
        heap.roots.add(new long[]{id, threadSerial});
        heap.rootKinds.add(kind);
    }

    private void buildThreads() {
        for (long[] t : threadObjs) {
            // t[2] is the stack trace serial; a thread with no matching trace gets an empty stack.
            long[] frameIds = traces.get((int) t[2]);
            MethodFrame[] stack = new MethodFrame[frameIds == null ? 0 : frameIds.length];
            for (int i = 0; i < stack.length; i++) {
                long[] f = frames.get(frameIds[i]);
                // A frame id missing from frames gets an "unknown" placeholder; a missing class
                // name becomes the text "null" through String.valueOf before toJavaName.
                stack[i] = f == null ? new MethodFrame("unknown", "unknown", null, 0)
                        : new MethodFrame(JTypes.toJavaName(String.valueOf(classNamesBySerial.get((int) f[2]))),
                        strings.get(f[0]), strings.get(f[1]), (int) f[3]);
            }
            heap.threadStacksTable.add(new JThread(t[0], (int) t[1], stack));
        }
    }

    private int skipValue(int type) throws IOException {
        int size = JTypes.hprofTypeSize(type, idSize);
        if (size < 0) throw new DumpCorruptedException("Unknown value type " + type + " at offset " + pos);
        skip(size);
        // The size is returned so readClassDump can add primitive statics to staticBytes.
        return size;
    }

    private int u1() throws IOException {
        // pos advances before the read, so on end of file the reported offset already includes the
        // field that failed.
        pos++;
        return in.readUnsignedByte();
    }

    private int u2() throws IOException {
        pos += 2;
        return in.readUnsignedShort();
    }

    private int u4() throws IOException {
        pos += 4;
        return in.readInt();
    }

    private long u8() throws IOException {
        pos += 8;
        return in.readLong();
    }

    private long id() throws IOException {
        // Masking keeps 4-byte ids at or above 2^31 positive when widened to long.
        return idSize == 4 ? u4() & 0xFFFFFFFFL : u8();
    }

    private void skip(long n) throws IOException {
        // A file stream may skip past its end, so the length is checked here.
        if (pos + n > fileSize) throw new EOFException();
        in.skipNBytes(n);
        pos += n;
    }

    public int getProgressPercentage() {
        // Example: 512 MiB read of a 2 GiB file gives 25.
        return fileSize == 0 ? 0 : (int) (pos * 100 / fileSize);
    }

    public int getNumObjsRead() {
        // Reports the object table size minus one, and 0 before read() has created the heap.
        return heap == null ? 0 : heap.objTable.size() - 1;
    }

    public String getObjIdMapDebugInfo() {
        return "objects indexed: " + getNumObjsRead();
    }

    public void closeFileHandles() {
        try {
            if (in != null) in.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
