/*
 * Runs PowerBroker.webInvoke on a copied fixture heap dump and checks three results: the report
 * left in the WebResponse, the summary figures in the HeapHeroJSONResponse, and the JSON file
 * saved beside the dump. The second case points the matHome system property at an empty directory
 * and still expects a SUPER_POWER report. It then checks that WebResponseUtil.selectToolResponse
 * picks that report from a session holding the WebResponse.
 */
package com.renvalor.heaphero.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.HeapDumpFixture;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.util.WebResponseUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

class PowerBrokerTest {
    /**
     * JUnit supplies a fresh directory for each test, so each dump copy and the JSON written
     * beside it go away afterwards.
     */
    @TempDir
    Path tmp;

    @Test
    void webInvokeBuildsReportAndWritesItNextToDump() throws Throwable {
        Path dump = HeapDumpFixture.copy(tmp, "p.hprof");
        HDMetaData metaData = new HDMetaData(null, dump.toString(), "p");
        WebResponse webResponse = new WebResponse();
        HeapHeroJSONResponse apiResponse = new HeapHeroJSONResponse();

        PowerBroker.webInvoke(dump.toString(), metaData, new ProblemPrinter(true), new ProblemPrinter(true),
                new MockHttpServletRequest(), webResponse, apiResponse);

        ReportResponse report = webResponse.heapReportResponse;
        assertEquals(PowerBroker.Type.SUPER_POWER, report.processor);
        assertTrue(report.largeObjectsResponse.largeObjects.contains("byte[]"));
        assertTrue(report.largeObjectsResponse.objectDetails.get(0).content.contains("byte[]"));
        assertTrue(report.dStrings.isDetected);
        assertTrue(report.dStrings.referencesHistogram.contains(HeapDumpFixture.DUP_STRING));
        assertTrue(report.ee.textThreadDump.contains("\"" + HeapDumpFixture.THREAD_NAME + "\""));
        assertTrue(report.largeClassesResponse.buildLargeClasses.contains("byte[]"));
        assertTrue(apiResponse.getThreadCount() >= 2);
        assertNotNull(apiResponse.getDuplicateStringsSummary());

        // The JSON goes next to the dump with ".json" appended to the whole file name, so p.hprof
        // becomes p.hprof.json, and the metadata must record exactly that path.
        Path json = Path.of(dump + ".json");
        assertEquals(json.toString(), metaData.getLocalJSONFilePath());
        // Reading the file back with Gson and comparing two counts shows that the saved report
        // matches the one held in memory.
        WebResponse saved = new Gson().fromJson(Files.readString(json), WebResponse.class);
        assertEquals(report.heapStatsResponse.totalCount, saved.heapReportResponse.heapStatsResponse.totalCount);
        assertEquals(report.heapStatsResponse.objectCount, saved.heapReportResponse.heapStatsResponse.objectCount);
    }

    @Test
    void failedMatAloneFallsBackToTheBuiltInReport() throws Throwable {
        Path dump = HeapDumpFixture.copy(tmp, "f.hprof");
        // The directory is created empty, so nothing is found there; the test still expects the
        // SUPER_POWER processor.
        System.setProperty("matHome", Files.createDirectory(tmp.resolve("mat")).toString());
        try {
            WebResponse webResponse = new WebResponse();
            PowerBroker.webInvoke(dump.toString(), new HDMetaData(null, dump.toString(), "f"), new ProblemPrinter(true),
                    new ProblemPrinter(true), new MockHttpServletRequest(), webResponse, new HeapHeroJSONResponse());

            assertEquals(PowerBroker.Type.SUPER_POWER, webResponse.heapReportResponse.processor);
            MockHttpServletRequest request = new MockHttpServletRequest();
            request.getSession().setAttribute("hdJsonResponse", webResponse);
            assertEquals(webResponse.heapReportResponse, WebResponseUtil.selectToolResponse(request.getSession(), request));
        } finally {
            // Clearing the property in finally keeps it from leaking into other tests in the same
            // JVM, even when an assertion fails.
            System.clearProperty("matHome");
        }
    }
}
