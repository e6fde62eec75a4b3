/*
 * Checks that each report-loader servlet, given ou, de, app and ts, forwards to the matching
 * report JSP and leaves the stored analysis in the session under its ANALYSIS_RESULT key. When
 * nothing was stored for the incident, it must forward to the no-data page instead. The @BeforeAll
 * stores GC and thread dump data for app shop on local disk. The heap test posts its own dump for
 * app cart and waits for the analysis to finish before loading it.
 */
package com.renvalor.ycrash.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.heaphero.HeapDumpFixture;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.ycrash.YCTestSupport;
import com.renvalor.ycrash.api.YCReceiverServletHeap;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * The incident's stored GC and thread dump analyses opened on their own report pages.
 */
class ReportLoaderTest {
	/**
	 * The timestamp also appears literally in params and in the no-data URL, so changing it means
	 * changing those strings too.
	 */
	static final String TS = "2026-12-12T10-15-30";
	static String ou;
	static String params;

	@BeforeAll
	static void capture() throws Exception {
		StoreMan.setStorageHandler(LocalDiskHandler.getInstance());
		ou = YCTestSupport.newOU();
		YCTestSupport.send(ou, "host1", "shop", TS, "gc", YCTestSupport.GC_LOG);
		YCTestSupport.send(ou, "host1", "shop", TS, "td", YCTestSupport.THREAD_DUMP);
		// Expected query string of the forwarded URLs, in ou, de, app, ts order.
		params = "ou=" + ou + "&de=host1&app=shop&ts=2026-12-12T10-15-30";
	}

	@AfterAll
	static void reset() {
		StoreMan.resetStorageHandler();
	}

	/**
	 * Inits the servlet outside a container and sends a GET for host1 and the given app at TS. It
	 * returns the request so the test can read the session the servlet filled.
	 */
	private static MockHttpServletRequest open(ReportLoaderServlet servlet, String app, MockHttpServletResponse response) throws Exception {
		servlet.init(new MockServletConfig());
		MockHttpServletRequest request = YCTestSupport.request(ou, "host1", app, TS);
		servlet.doGet(request, response);
		return request;
	}

	@Test
	void gcAnalysisOpensOnTheGCReport() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockHttpServletRequest request = open(new ReportLoaderGCServlet(), "shop", response);
		assertEquals("/diamondgc-report.jsp?" + params, response.getForwardedUrl());
		assertNotNull(request.getSession().getAttribute(ReportLoaderGCServlet.ANALYSIS_RESULT));
	}

	@Test
	void threadDumpAnalysisOpensOnTheThreadReport() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockHttpServletRequest request = open(new ReportLoaderFTServlet(), "shop", response);
		// The thread report URL puts dumpId=1 ahead of the incident parameters.
		assertEquals("/ft-thread-report.jsp?dumpId=1&" + params, response.getForwardedUrl());
		assertNotNull(request.getSession().getAttribute(ReportLoaderFTServlet.ANALYSIS_RESULT));
	}

	@Test
	void heapAnalysisOpensOnTheHeapReport(@TempDir Path tmp) throws Exception {
		MockHttpServletRequest hd = YCTestSupport.request(ou, "host1", "cart", TS);
		hd.setParameter("dt", "hd");
		hd.setContent(Files.readAllBytes(HeapDumpFixture.copy(tmp, "yc.hprof")));
		new YCReceiverServletHeap().doPost(hd, new MockHttpServletResponse());
		String dir = StoreMan.computeStorageDir(hd, Workflow.RCA).toString();
		// Waits up to 1200 times 100 ms (2 minutes) until hd-api-response.json exists and the
		// in-progress marker is gone, since the analysis is still running when doPost returns.
		for (int i = 0; i < 1200 && (!new File(dir, "hd-api-response.json").isFile() || new File(dir, "hd-analysis-in-progress.txt").exists()); i++) {
			Thread.sleep(100);
		}
		// the report's JSON reaches the storage a moment later, from the heap storage thread
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockHttpServletRequest request = open(new ReportLoaderHDServlet(), "cart", response);
		// Retries the load up to 100 times, 10 s in all, with a fresh response each time.
		// String.valueOf turns a null forwarded URL into text so startsWith does not throw.
		for (int i = 0; i < 100 && !String.valueOf(response.getForwardedUrl()).startsWith("/heap-report2_0.jsp"); i++) {
			Thread.sleep(100);
			response = new MockHttpServletResponse();
			request = open(new ReportLoaderHDServlet(), "cart", response);
		}
		assertEquals("/heap-report2_0.jsp?" + params.replace("shop", "cart"), response.getForwardedUrl());
		ReportResponse report = ((WebResponse) request.getSession().getAttribute(ReportLoaderHDServlet.ANALYSIS_RESULT)).heapReportResponse;
		assertTrue(report.largeObjectsResponse.largeObjects.contains("byte[]"));
		// The fixture dump must show byte[] among its large objects and the fixture's duplicate
		// string in the references histogram.
		assertTrue(report.dStrings.referencesHistogram.contains(HeapDumpFixture.DUP_STRING));
	}

	@Test
	void missingAnalysisOpensTheNoDataPage() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		open(new ReportLoaderGCServlet(), "other", response);
		// App other has no stored GC analysis, so the loader forwards to the no-data page with
		// dumpType=gc plus the incident's parameters.
		assertEquals("/yc-report-no-data.jsp?dumpType=gc&ou=" + ou + "&de=host1&app=other&ts=2026-12-12T10-15-30", response.getForwardedUrl());
	}
}
