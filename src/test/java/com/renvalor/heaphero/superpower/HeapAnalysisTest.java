/*
 * Reads a fixture dump with Main.readDump, analyses it with Main.analyzeDump, and checks the
 * statistics against what the fixture put in the heap. byte[] should lead both the class histogram
 * and the largest aggregated root. The repeated string should be found as a duplicate, and the
 * sleeping thread's stack and daemon flag should be recovered. A second test cuts a dump short and
 * expects readDump to refuse it.
 */
package com.renvalor.heaphero.superpower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.heaphero.HeapDumpFixture;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JThread;
import com.renvalor.heaphero.superpower.dump.read.DumpCorruptedException;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.DupObject;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode.GCRoot;
import com.renvalor.heaphero.superpower.util.Flags;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeapAnalysisTest {
    @TempDir
    Path tmp;

    @Test
    void readsAndAnalysesMadeDump() throws Exception {
        Path dumpFile = HeapDumpFixture.copy(tmp, "a.hprof");
        Flags flags = new Flags("2.0", false);
        Heap heap = Main.readDump(dumpFile.toFile(), flags);
        try {
            HeapStats hs = Main.analyzeDump(heap, flags);
            assertTrue(hs.numObjects > 1000 && hs.numClasses > 100);
            // Invariant: the total object size equals the sum of ovhd over all classes in the
            // histogram.
            assertEquals(hs.totalObjSize, hs.classHistogram.stream().mapToLong(cs -> cs.ovhd).sum());
            ClassStats byteArrays = hs.classHistogram.get(0);
            assertEquals("byte[]", byteArrays.clazz.humanFriendlyName);

            DupObject dup = hs.dupStrings.dupObjects.stream()
                    .filter(d -> HeapDumpFixture.DUP_STRING.equals(hs.readString(d.idxInObjTable))).findFirst().get();
            assertTrue(dup.nInstances >= 1000);

            GCRoot largest = hs.sortedAggrRoots.get(0);
            assertEquals("byte[]", largest.label);
            assertEquals("main", largest.threadName);
            // The array is held by a local variable of main, so it is retained under main with at
            // least 8,388,608 bytes.
            assertTrue(largest.retained >= HeapDumpFixture.BIG_ARRAY_SIZE);

            JThread thread = heap.threadStacksTable.stream()
                    .filter(t -> HeapDumpFixture.THREAD_NAME.equals(t.getNameAndDaemon(heap).el0)).findFirst().get();
            assertTrue(thread.stackTrace[0].toString().contains("java.lang.Thread.sleep"));
            assertTrue(Arrays.stream(thread.stackTrace).anyMatch(f -> f.toString().startsWith("at HeapMaker.park(")));
            // el1 is asserted true, matching setDaemon(true) in the fixture.
            assertTrue(thread.getNameAndDaemon(heap).el1);
        } finally {
            // Closes the heap even when an assertion fails.
            heap.close();
        }
    }

    @Test
    void refusesTruncatedDump() throws Exception {
        byte[] all = Files.readAllBytes(HeapDumpFixture.copy(tmp, "full.hprof"));
        // Keeps the first three fifths of the bytes, e.g. 6,000,000 of a 10,000,000-byte dump.
        Path cut = Files.write(tmp.resolve("cut.hprof"), Arrays.copyOf(all, all.length * 3 / 5));
        DumpCorruptedException e = assertThrows(DumpCorruptedException.class, () -> Main.readDump(cut.toFile(), new Flags("2.0", false)));
        assertTrue(e.getMessage().contains("truncated"));
    }
}
