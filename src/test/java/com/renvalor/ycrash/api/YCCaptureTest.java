/*
 * Plays a full capture against local disk and, in one test, against S3. Extra artifacts go to
 * /yc-receiver, then capture() adds the system artifacts and the fin post. The tests then check
 * the record's files, its notes, the zip written after the fin, the GC analysis served by
 * yc-reader and the incident summary from RCABuilderServlet. Each test uses a new ou, so records
 * from earlier runs never match. The storage handler is set before each test and reset after it,
 * which also undoes the switch to S3 in captureOnS3.
 */
package com.renvalor.ycrash.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.AmazonS3;
import com.renvalor.ycrash.YCTestSupport;
import com.renvalor.ycrash.analyzer.AppLogAnalyzer;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.util.S3ClientFactory;
import com.renvalor.ycrash.storage.AWSS3Handler;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.RCABuilderServlet;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A capture as the agent sends it: artifacts to /yc-receiver, then /yc-fin; the record, its analyses and the
 * read-back through yc-reader.
 */
class YCCaptureTest {

	@BeforeEach
	void localDisk() {
		StoreMan.setStorageHandler(LocalDiskHandler.getInstance());
	}

	@AfterEach
	void reset() {
		StoreMan.resetStorageHandler();
	}

	@Test
	void captureLeavesOneRecordWithItsAnalyses() throws Exception {
		String ou = YCTestSupport.newOU();
		String ts = "2026-12-12T10-15-30";
		// gc, td and applog are sent before capture(), so the fin post closes an incident that
		// already holds them.
		assertEquals("true", YCTestSupport.send(ou, "host1", "shop", ts, "gc", YCTestSupport.GC_LOG));
		assertEquals("true", YCTestSupport.send(ou, "host1", "shop", ts, "td", YCTestSupport.THREAD_DUMP));
		assertEquals("true", YCTestSupport.send(ou, "host1", "shop", ts, "applog", "started\njava.lang.OutOfMemoryError: Java heap space"));
		JSONObject fin = new JSONObject(YCTestSupport.capture(ou, "host1", "shop", ts));

		// Computes the record directory the same way the receiver stores it (RCA workflow), from
		// the same ou, de, app and ts.
		String dir = FileRecord.dir(ou, "host1", "shop", ts);
		assertTrue(fin.getString("dashboardReportURL").endsWith("yc-report.jsp?ou=" + ou + "&de=host1&app=shop&ts=2026-12-12T10-15-30"));
		assertTrue(fin.getString("gcMetricsURL").contains("/yc-reader?ou=" + ou + "&de=host1&app=shop&ts=2026-12-12T10-15-30&dt=gc"));
		// Nine files are expected: the gc and td files sent above, the six artifacts capture()
		// sends, and NOTES, which no test sends, so the server writes it.
		for (YCrashDataType type : new YCrashDataType[] {YCrashDataType.GC, YCrashDataType.THREAD_DUMP, YCrashDataType.TOP, YCrashDataType.PS,
				YCrashDataType.VMSTAT, YCrashDataType.DF, YCrashDataType.NETSTAT, YCrashDataType.META_DATA, YCrashDataType.NOTES}) {
			assertTrue(new File(dir, type.fileName()).isFile(), type.fileName());
		}
		// The notes must hold a gcError= line and a tdError= line; their values are not checked.
		List<String> notes = StoreMan.read(dir + YCrashDataType.NOTES.fileName());
		assertTrue(notes.stream().anyMatch(line -> line.startsWith("gcError=")), notes.toString());
		assertTrue(notes.stream().anyMatch(line -> line.startsWith("tdError=")), notes.toString());
		// The zip appears some time after the fin answer, so await polls for it instead of
		// checking once.
		FileRecord.await(new File(dir, "yc-host1-2026-12-12.zip"));

		// the stored GC analysis read back as the agent's dashboard reads it
		MockHttpServletRequest reader = YCTestSupport.request(ou, "host1", "shop", ts);
		reader.setParameter("dt", "gc");
		MockHttpServletResponse readerResponse = new MockHttpServletResponse();
		new YCReaderServlet().doGet(reader, readerResponse);
		// The reader's answer, with its newlines removed, must equal the stored GC file joined
		// without line breaks. In other words, the answer is that file's content apart from line
		// breaks.
		assertEquals(String.join("", StoreMan.read(dir + YCrashDataType.GC.fileName())), readerResponse.getContentAsString().replace("\n", ""));
		assertFalse(readerResponse.getContentAsString().trim().isEmpty());

		// the incident report summary: java (pid 4120 of metadata.txt) at 95% CPU, 25% memory
		MockHttpServletResponse summary = new MockHttpServletResponse();
		RCABuilderServlet.doProcess(YCTestSupport.request(ou, "host1", "shop", ts), summary);
		JSONObject rca = new JSONObject(summary.getContentAsString());
		// 95 and 25 are the %CPU and %MEM of pid 4120 in TOP, read as whole numbers.
		assertEquals(95, rca.getInt("CPU"));
		assertEquals(25, rca.getInt("memory"));
		assertEquals("shop", rca.getString("appname"));
		assertTrue(rca.getInt("problemCount") > 0);
		// deviceIssues must name pid 4120, the processId from the metadata.
		assertTrue(rca.getString("deviceIssues").contains("4120"), rca.getString("deviceIssues"));
		// worker-1 holds the lock worker-2 waits on
		assertTrue(rca.getString("appIssues").contains("1 thread is</b> BLOCKED"), rca.getString("appIssues"));
		// The bold tag must arrive as real markup, not escaped as &lt;b&gt;. appIssues must also
		// carry the out-of-memory message from the applog line and a link to the applog report
		// page.
		assertFalse(rca.getString("appIssues").contains("&lt;b&gt;"), rca.getString("appIssues"));
		assertTrue(rca.getString("appIssues").contains(AppLogAnalyzer.OUT_OF_MEMORY_MSG), rca.getString("appIssues"));
		assertTrue(rca.getString("appIssues").contains("yc-report-applog.jsp?"), rca.getString("appIssues"));
	}

	@Test
	void captureOnS3() throws Exception {
		// Switches to the S3 handler. The client is built by the factory from its endpoint URL,
		// and the bucket is created when missing, so an empty store works.
		StoreMan.setStorageHandler(AWSS3Handler.getInstance());
		AmazonS3 s3 = S3ClientFactory.withEndPointURL();
		if (!s3.doesBucketExistV2(AWSS3Handler.ycrashBucket())) {
			s3.createBucket(AWSS3Handler.ycrashBucket());
		}
		String ou = YCTestSupport.newOU();
		String ts = "2026-12-12T12-00-00";
		assertEquals("true", YCTestSupport.send(ou, "host2", "shop", ts, "gc", YCTestSupport.GC_LOG));
		new JSONObject(YCTestSupport.capture(ou, "host2", "shop", ts));
		String dir = FileRecord.dir(ou, "host2", "shop", ts);
		// On S3 the record key starts with ycrash/ and the ou, then the date of ts split into
		// year, month and day folders, then device, app and the time part of ts.
		assertTrue(dir.startsWith("ycrash/" + ou + "/2026/12/12/host2/shop/12-00-00/"), dir);
		assertTrue(StoreMan.doesFileExist(dir + YCrashDataType.TOP.fileName()));

		MockHttpServletRequest reader = YCTestSupport.request(ou, "host2", "shop", ts);
		reader.setParameter("dt", "gc");
		MockHttpServletResponse readerResponse = new MockHttpServletResponse();
		new YCReaderServlet().doGet(reader, readerResponse);
		// Unlike the local-disk test, this one only checks that the reader's JSON has
		// gcStatistics.
		assertTrue(new JSONObject(readerResponse.getContentAsString().trim()).has("gcStatistics"), readerResponse.getContentAsString());

		MockHttpServletResponse summary = new MockHttpServletResponse();
		RCABuilderServlet.doProcess(YCTestSupport.request(ou, "host2", "shop", ts), summary);
		// The same 95 from TOP, now read back through the S3 handler.
		assertEquals(95, new JSONObject(summary.getContentAsString()).getInt("CPU"));
	}

	@Test
	void readerAnswersNoDataForRawArtifacts() throws Exception {
		String ou = YCTestSupport.newOU();
		// Only raw top is sent, with no fin, so there is no stored analysis for dt=top and the
		// reader answers "no data found".
		YCTestSupport.send(ou, "host1", "shop", "2026-12-12T11-00-00", "top", YCTestSupport.TOP);
		MockHttpServletRequest reader = YCTestSupport.request(ou, "host1", "shop", "2026-12-12T11-00-00");
		reader.setParameter("dt", "top");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCReaderServlet().doGet(reader, response);
		assertTrue(response.getContentAsString().contains("no data found"), response.getContentAsString());
	}

	@Test
	void unknownKeyIsRefused() throws Exception {
		String ou = YCTestSupport.newOU();
		MockHttpServletRequest request = YCTestSupport.request(ou, "host1", "shop", "2026-12-12T10-15-30");
		// With the session key removed, the receiver must refuse the post and must not create the
		// record directory.
		request.getSession().removeAttribute("apiKey");
		request.setParameter("dt", "top");
		request.setContent(YCTestSupport.TOP.getBytes());
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCReceiverServlet().doPost(request, response);
		assertTrue(response.getContentAsString().contains("Not Authorized"), response.getContentAsString());
		assertFalse(new File(FileRecord.dir(ou, "host1", "shop", "2026-12-12T10-15-30")).exists());
	}

	/**
	 * Where a record lies on local disk.
	 */
	static class FileRecord {
		/**
		 * Builds a throwaway request() only to reuse StoreMan's RCA path logic. With the S3
		 * handler set, the result is an S3 key rather than a local path, as captureOnS3 shows.
		 */
		static String dir(String ou, String de, String app, String ts) {
			return StoreMan.computeStorageDir(YCTestSupport.request(ou, de, app, ts), Workflow.RCA).toString();
		}

		/**
		 * Polls every 100 ms, up to 100 times (about 10 seconds), then fails with the file's path
		 * if the file is still missing.
		 */
		static void await(File file) throws InterruptedException {
			for (int i = 0; i < 100 && !file.isFile(); i++) {
				Thread.sleep(100);
			}
			assertTrue(file.isFile(), file.getPath());
		}
	}
}
