/*
 * Runs PowerBroker.webInvoke in dual mode on one fixture dump and checks that both halves of the
 * WebResponse are filled: matReportResponse by the MAT processor and heapReportResponse by the
 * built-in SUPER_POWER one, with equal object counts. The MAT side is reached through a
 * ParseHeapDump.sh script written into a temporary matHome. That script execs the current java
 * with the test classpath.
 */
package com.renvalor.heaphero.matpower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.HeapDumpFixture;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.parser.PowerBroker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Both engines on one dump: Eclipse MAT (its stand-in, run through a ParseHeapDump.sh in matHome)
 * and the built-in one.
 */
class MatInvokerTest {
    @TempDir
    Path tmp;

    @Test
    void dualModeFillsBothHalvesOfTheReport() throws Throwable {
        Path matHome = Files.createDirectory(tmp.resolve("mat"));
        Path script = matHome.resolve("ParseHeapDump.sh");
        // The script passes all its arguments on with "$@". It needs /bin/sh, and the paths are
        // quoted so they may hold spaces.
        Files.writeString(script, "#!/bin/sh\nexec \"" + Paths.get(System.getProperty("java.home"), "bin", "java")
                + "\" -cp \"" + System.getProperty("java.class.path") + "\" com.renvalor.stubs.MatParseHeapDump \"$@\"\n");
        // Without the executable bit the script cannot be started.
        script.toFile().setExecutable(true);
        Path dump = HeapDumpFixture.copy(tmp, "m.hprof");
        // System properties are JVM-wide, so the finally block clears both and later tests in the
        // same JVM run without them.
        System.setProperty("matHome", matHome.toString());
        System.setProperty("heapParser", "dual");
        try {
            WebResponse web = new WebResponse();
            HDMetaData metaData = new HDMetaData(null, dump.toString(), "m");
            PowerBroker.webInvoke(dump.toString(), metaData, new ProblemPrinter(true), new ProblemPrinter(true),
                    new MockHttpServletRequest(), web, new HeapHeroJSONResponse());

            ReportResponse mat = web.matReportResponse;
            assertEquals(PowerBroker.Type.MAT_POWER, mat.processor);
            assertEquals(PowerBroker.Type.SUPER_POWER, web.heapReportResponse.processor);
            assertTrue(mat.problems.contains("byte[]"), mat.problems);
            // The first leak suspect's details mention main, whose local variable holds the 8 MB
            // array.
            assertTrue(mat.memLeakSuspects.objectDetails.get(0).content.contains("main"));
            assertEquals(web.heapReportResponse.heapStatsResponse.objectCount, mat.heapStatsResponse.objectCount);
            assertTrue(mat.dStrings.histogram.contains(HeapDumpFixture.DUP_STRING));
            assertTrue(mat.ee.htmlThreadDump.contains(HeapDumpFixture.THREAD_NAME));
            assertTrue(Files.exists(Path.of(dump + "_eclipse.zip")));
        } finally {
            System.clearProperty("matHome");
            System.clearProperty("heapParser");
        }
    }
}
