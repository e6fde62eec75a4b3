package com.renvalor.runmetrics.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.renvalor.heaphero.HeapDumpFixture;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.runmetrics.dao.RunReviewDAO;
import com.renvalor.runmetrics.entity.RunReviewsModel;
import com.renvalor.runmetrics.receiver.RunReceiverServlet;
import com.renvalor.util.FileUtil;
import com.renvalor.util.TContext;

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
    private final MockHttpSession session = new MockHttpSession(context);
    private final String runDir = Math.abs("run-test-key".hashCode()) + "/" + UUID.randomUUID();

    @BeforeEach
    void testContext() {
        TContext.getTContext().put(TContext.IS_TEST, Boolean.TRUE);
    }

    @AfterEach
    void clearContext() {
        TContext.clear();
    }

    private MockHttpServletResponse call(HttpServlet servlet, String... params) throws Exception {
        servlet.init(new MockServletConfig(context));
        MockHttpServletRequest request = new MockHttpServletRequest(context, "POST", "/");
        request.setSession(session);
        for (int i = 0; i < params.length; i += 2) request.setParameter(params[i], params[i + 1]);
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    private void receive(String runPath, byte[] body) throws Exception {
        RunReceiverServlet servlet = new RunReceiverServlet();
        servlet.init(new MockServletConfig(context));
        MockHttpServletRequest request = new MockHttpServletRequest(context, "POST", "/run-receiver");
        request.setParameter("run.path", runPath);
        request.setContent(body);
        servlet.service(request, new MockHttpServletResponse());
    }

    @Test
    void receivedRunOpensAsReportWithHeapFigures() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("heap.hprof"));
            out.write(Files.readAllBytes(HeapDumpFixture.copy(tmp, "run.hprof")));
        }
        receive(runDir + "/hd.0", zip.toByteArray());
        receive("../escape/gc.0", "x".getBytes());
        assertTrue(Files.exists(Paths.get(FileUtil.getRunMetricDir(), runDir, "hd.0")));
        assertFalse(Files.exists(Paths.get(FileUtil.getRunMetricDir()).getParent().resolve("escape")));

        call(new StartRunServlet(), "run.path", runDir, "st", "LOCAL");
        String json = call(new RunDataServlet(), "run.type", "hd", "run.path", runDir, "st", "LOCAL").getContentAsString();
        HeapHeroJSONResponse heap = new Gson().fromJson(json, HeapHeroJSONResponse.class);
        assertNotNull(heap.getTotalSize(), json);
        assertTrue(heap.getThreadCount() >= 2);
        assertTrue(json.contains("\"objectName\":\"byte[]\""), json);
    }

    @Test
    void ratingShowsInRatingsView() throws Exception {
        String txnId = UUID.randomUUID().toString();
        RunReviewsModel before = viewRatings();
        long fives = before == null ? 0 : before.getStarRating5();
        try {
            call(new RunRatingServlet(), "rate_value", "5", "filePath_value", runDir, "oTxnId_value", txnId);
            assertEquals(fives + 1, viewRatings().getStarRating5());
        } finally {
            new RunReviewDAO().delete(txnId);
        }
    }

    private RunReviewsModel viewRatings() throws Exception {
        MockHttpServletResponse response = call(new RunViewRatingServlet());
        assertEquals("/run-review.jsp", response.getForwardedUrl());
        return (RunReviewsModel) session.getAttribute("RunReviewsModel");
    }
}
