/*
 * Stores a test run made of a zipped heap dump, a G1 GC log and a thread dump, either through
 * RunReceiverServlet into local run storage or through S3StorageWriter into S3. It then opens the
 * run with StartRunServlet and reads each section from RunDataServlet as JSON. The sections are
 * parsed into a RunReport and checked through DataGetter against figures worked out from the
 * fixtures. Other cases post reviews to RunRatingServlet and check the ratings view, the mail to
 * the team address and the review row's removal. All servlet calls in a test share one session.
 */
package com.renvalor.runmetrics.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.AmazonS3;
import com.renvalor.AcctTestSupport;
import com.google.gson.Gson;
import com.renvalor.diamondgc.GCTestLogs;
import com.renvalor.fastthread.FTTestSupport;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.heaphero.HeapDumpFixture;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.runmetrics.dao.RunReviewDAO;
import com.renvalor.runmetrics.entity.RunReport;
import com.renvalor.runmetrics.entity.RunReviewsModel;
import com.renvalor.runmetrics.entity.ThreadStatsCount;
import com.renvalor.runmetrics.receiver.RunReceiverServlet;
import com.renvalor.runmetrics.receiver.storage.S3StorageWriter;
import com.renvalor.runmetrics.report.DataGetter;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3ClientFactory;
import com.renvalor.util.TContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

class RunReportTest {
    @TempDir
    Path tmp;
    private final MockServletContext context = new MockServletContext();
    /**
     * JUnit makes a new instance for each test method, so each test gets its own session and run
     * directory.
     */
    private final MockHttpSession session = new MockHttpSession(context);
    /**
     * The run path is the absolute hash of a fixed string, a slash and a random UUID, giving
     * "<number>/<uuid>" so no two runs share files.
     */
    private final String runDir = Math.abs("run-test-key".hashCode()) + "/" + UUID.randomUUID();

    @BeforeEach
    void testContext() {
        TContext.getTContext().put(TContext.IS_TEST, Boolean.TRUE);
    }

    @AfterEach
    void clearContext() {
        TContext.clear();
    }

    /**
     * Parameters come as name, value pairs: ("run.type", "gc", "st", "S3") sets run.type=gc and
     * st=S3; an odd count fails on the last name.
     */
    private MockHttpServletResponse call(HttpServlet servlet, String... params) throws Exception {
        servlet.init(new MockServletConfig(context));
        MockHttpServletRequest request = new MockHttpServletRequest(context, "POST", "/");
        request.setSession(session);
        for (int i = 0; i < params.length; i += 2) request.setParameter(params[i], params[i + 1]);
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    /**
     * The run path travels as the run.path parameter and the file bytes as the raw request body.
     */
    private void receive(String runPath, byte[] body) throws Exception {
        RunReceiverServlet servlet = new RunReceiverServlet();
        servlet.init(new MockServletConfig(context));
        MockHttpServletRequest request = new MockHttpServletRequest(context, "POST", "/run-receiver");
        request.setParameter("run.path", runPath);
        request.setContent(body);
        servlet.service(request, new MockHttpServletResponse());
    }

    /** The run made for the test: a heap dump (zipped, as sent), a G1 GC log and a thread dump. */
    private byte[][] run() throws Exception {
        // The zip is closed before toByteArray so its entry and central directory are fully
        // written.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("heap.hprof"));
            out.write(Files.readAllBytes(HeapDumpFixture.copy(tmp, "run.hprof")));
        }
        // Index order 0, 1, 2 is the order both tests pair with hd.0, gc.0 and td.0.
        return new byte[][] {zip.toByteArray(), String.join("\n", GCTestLogs.g1Unified()).getBytes(),
                FTTestSupport.hotSpotDump(false).getBytes()};
    }

    @Test
    void receivedRunOpensAsReportWithItsFigures() throws Exception {
        byte[][] run = run();
        receive(runDir + "/hd.0", run[0]);
        receive(runDir + "/gc.0", run[1]);
        receive(runDir + "/td.0", run[2]);
        // A path that climbs above the run directory must not create anything beside it, as the
        // check on the escape directory below shows.
        receive("../escape/gc.0", "x".getBytes());
        assertTrue(Files.exists(Paths.get(FileUtil.getRunMetricDir(), runDir, "hd.0")));
        assertFalse(Files.exists(Paths.get(FileUtil.getRunMetricDir()).getParent().resolve("escape")));
        assertReportFigures("LOCAL");
    }

    @Test
    void runInS3OpensAsReportWithItsFigures() throws Exception {
        // The bucket is created if missing, so the test also runs against an empty store.
        AmazonS3 s3 = S3ClientFactory.withEndPointURL();
        if (!s3.doesBucketExistV2(S3StorageWriter.RUNMETRICS_BUCKET)) s3.createBucket(S3StorageWriter.RUNMETRICS_BUCKET);
        byte[][] run = run();
        String[] names = {"hd.0", "gc.0", "td.0"};
        for (int i = 0; i < names.length; i++) {
            new S3StorageWriter().writeToNewFile(runDir + "/" + names[i], new ByteArrayInputStream(run[i]));
        }
        assertReportFigures("S3");
    }

    private void assertReportFigures(String storage) throws Exception {
        // StartRunServlet is called first, with the same session and run path that the later
        // RunDataServlet calls use.
        call(new StartRunServlet(), "run.path", runDir, "st", storage);
        Gson gson = new Gson();
        RunReport report = new RunReport();
        report.setGcResponse(gson.fromJson(section("gc", storage), GCEasyJSONResponse.class));
        report.setThreadResponse(gson.fromJson(section("td", storage), FastThreadJSONResponse.class));
        String json = section("hd", storage);
        report.setHeapResponse(gson.fromJson(json, HeapHeroJSONResponse.class));
        DataGetter data = new DataGetter(report);
        // G1 log: pauses of 10, 30 and 50 ms in 9.039 s; thread dump: 17 threads, 8 of them blocked
        assertEquals("99.004%", data.getGCThroughput());
        assertEquals("30.0 ms", data.getGCAvgPauseTime());
        assertEquals("50.0 ms", data.getGCMaxPauseTime());
        assertEquals(3, data.getGCDurationSummary().size());
        ThreadStatsCount threads = data.getThreadStatsCount();
        assertEquals(17, threads.getTotalThreadCount());
        assertEquals(8, threads.getBlockedCount());
        assertTrue(DataGetter.getThreadBlocks(data.buildAllThreadBlocks(threads)).toString().contains("state=BLOCKED"));
        // The section JSON is the failure message, so a missing total size shows what came back.
        assertNotNull(data.getTotalSize(), json);
        assertTrue(Integer.parseInt(data.getThreadCount()) >= 2);
        assertTrue(json.contains("\"objectName\":\"byte[]\""), json);
    }

    /**
     * run.type picks the section (gc, td or hd) and st the storage kind; the response body is that
     * section's JSON text.
     */
    private String section(String type, String storage) throws Exception {
        return call(new RunDataServlet(), "run.type", type, "run.path", runDir, "st", storage).getContentAsString();
    }

    @Test
    void lowRatingShowsInRatingsViewAndIsMailed() throws Exception {
        String txnId = UUID.randomUUID().toString();
        RunReviewsModel before = viewRatings();
        // Before any review the session may hold no model, so the baseline count of two-star
        // ratings starts at zero.
        long twos = before == null ? 0 : before.getStarRating2();
        try {
            // A rating of 2 must raise that count by exactly one and send the team a mail naming
            // the run path.
            call(new RunRatingServlet(), "rate_value", "2", "filePath_value", runDir, "oTxnId_value", txnId);
            assertEquals(twos + 1, viewRatings().getStarRating2());
            assertTrue(AcctTestSupport.mails(EmailConfig.teamEmail()).toString().contains("FILE_PATH: " + runDir));
        } finally {
            // The review row is deleted by transaction id even when an assertion fails, so
            // repeated runs start from the same counts.
            new RunReviewDAO().delete(txnId);
        }
    }

    @Test
    void commentWithoutRatingIsStillMailed() throws Exception {
        String txnId = UUID.randomUUID().toString();
        try {
            // An empty rating with comment text must still be mailed; the transaction id inside
            // the comment tells this mail apart from others.
            call(new RunRatingServlet(), "rate_value", "", "review_content", "comment " + txnId, "filePath_value", runDir, "oTxnId_value", txnId);
            assertTrue(AcctTestSupport.mails(EmailConfig.teamEmail()).toString().contains("comment " + txnId));
        } finally {
            new RunReviewDAO().delete(txnId);
        }
    }

    private RunReviewsModel viewRatings() throws Exception {
        // The view forwards to the review page and leaves the model in the session, where it is
        // read back.
        MockHttpServletResponse response = call(new RunViewRatingServlet());
        assertEquals("/run-review.jsp", response.getForwardedUrl());
        return (RunReviewsModel) session.getAttribute("RunReviewsModel");
    }
}
