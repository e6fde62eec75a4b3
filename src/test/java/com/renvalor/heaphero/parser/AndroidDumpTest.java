/*
 * Converts the fixture's Java dump into Android-style HPROF and checks that
 * SuperPowerInvoker.invoke still reads it. The result should have more than 1000 objects and
 * byte[] as the largest aggregated root. The intermediate Java file at generateJavaFilepath should
 * be gone afterwards.
 */
package com.renvalor.heaphero.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.heaphero.HeapDumpFixture;
import com.renvalor.heaphero.superpower.stats.HeapStats;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AndroidDumpTest {
    @TempDir
    Path tmp;

    @Test
    void androidDumpIsConvertedAndAnalysed() throws Throwable {
        Path android = toAndroidFormat(HeapDumpFixture.copy(tmp, "java.hprof"), tmp.resolve("android.hprof"));

        HeapStats hs = SuperPowerInvoker.invoke(android.toString());

        assertTrue(hs.numObjects > 1000);
        assertEquals("byte[]", hs.sortedAggrRoots.get(0).label);
        assertFalse(Files.exists(Path.of(SuperPowerInvoker.generateJavaFilepath(android.toString()))));
    }

    /**
     * Rewrites a Java dump the way Android writes one: header version 1.0.3, and each heap dump
     * segment starting with a heap-info record and an interned-string root.
     */
    private static Path toAndroidFormat(Path javaDump, Path out) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(javaDump));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bos);
        // Skips the original header string up to and including its NUL terminator, then writes the
        // Android one in its place.
        while (in.get() != 0) { }
        dout.writeBytes("JAVA PROFILE 1.0.3");
        dout.write(0);
        int idSize = in.getInt();
        dout.writeInt(idSize);
        // Copies the 8-byte header timestamp. Each following record is a tag (1 byte), a time (4)
        // and a body length (4), then the body; 0x0C and 0x1C are the heap dump and heap dump
        // segment tags.
        dout.writeLong(in.getLong());
        while (in.hasRemaining()) {
            int tag = in.get() & 0xFF;
            int time = in.getInt();
            byte[] body = new byte[in.getInt()];
            in.get(body);
            dout.write(tag);
            dout.writeInt(time);
            if (tag == 0x0C || tag == 0x1C) {
                // The layout is a tag, a 4-byte heap id and a name id, then a tag and an object
                // id. With 8-byte ids that is 2 + 4 + 16 = 22 bytes, so a 1,000-byte segment body
                // is written with length 1,022. The length must include the extra bytes, or a
                // reader would misplace the next record.
                byte[] extra = new byte[2 + 4 + 2 * idSize];
                extra[0] = (byte) 0xFE;
                extra[4] = 'A';
                extra[5 + idSize] = (byte) 0x89;
                dout.writeInt(body.length + extra.length);
                dout.write(extra);
            } else {
                dout.writeInt(body.length);
            }
            dout.write(body);
        }
        return Files.write(out, bos.toByteArray());
    }
}
