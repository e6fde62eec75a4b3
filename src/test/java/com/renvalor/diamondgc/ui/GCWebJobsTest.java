/*
 * Walks the GC web jobs the way a browser would. The upload stores the log and its lines in the
 * session, MyGCReportServlet analyses it and answers with the next page, and the share, regroup,
 * S3 and graph-image servlets are driven with the same kind of mock requests. State passes between
 * steps through session attributes and request parameters: the upload leaves the stored file path,
 * and the process step leaves the analysis result and the HTML builders. Each test makes its own
 * sessions and, where a report is saved, its own user, so report counts belong to a single test.
 * Servlets that need init get the shared CONFIG.
 */
package com.renvalor.diamondgc.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.amazonaws.services.s3.AmazonS3;
import com.renvalor.dao.UserDAO;
import com.renvalor.diamondgc.GCTestLogs;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.reporter.HTMLBuilders;
import com.renvalor.diamondgc.reporter.JFreeChartBuilder;
import com.renvalor.diamondgc.reporter.KPIHTMLBuilder;
import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3ClientFactory;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPart;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/** The GC web jobs through their servlets, behind the licence gate: upload, process, S3 process, share, regroup, graph image. */
class GCWebJobsTest {

	/**
	 * One mock servlet context, shared by every servlet that is initialised here.
	 */
	private static final MockServletConfig CONFIG = new MockServletConfig(new MockServletContext());

	private static MockHttpServletRequest request(MockHttpSession session) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		// Binding the session lets the test read afterwards whatever the servlet stored in it.
		request.setSession(session);
		return request;
	}

	private static MockHttpSession userSession() {
		User user = new User();
		user.setEmail("gc-web-" + System.nanoTime() + "@gc.test");
		user.setUserType(UserType.BASIC);
		user.setFtUserType(UserType.BASIC);
		new UserDAO().insert(user);
		MockHttpSession session = new MockHttpSession();
		// Reading the user back by e-mail gives the stored record, with its id, for the session.
		session.setAttribute("user", new UserDAO().selectByEmail(user.getEmail()));
		return session;
	}

	/** Step 1, /diamondGCUpload: the log is stored and the progress page comes next. */
	private static String upload(MockHttpSession session) throws Exception {
		MockHttpServletRequest request = request(session);
		byte[] content = GCTestLogs.text(GCTestLogs.g1Unified()).getBytes(StandardCharsets.UTF_8);
		// write is overridden so that when the servlet writes the part to a file name, the log
		// bytes land at that path on disk.
		request.addPart(new MockPart("file", "g1-web.log", content) {
			@Override
			public void write(String fileName) throws java.io.IOException {
				Files.write(new File(fileName).toPath(), content);
			}
		});
		MockHttpServletResponse response = new MockHttpServletResponse();
		DiamondGCUploadServlet servlet = new DiamondGCUploadServlet();
		servlet.init(CONFIG);
		servlet.doPost(request, response);
		assertEquals("/gc-easy-progress.jsp", response.getForwardedUrl());
		// The servlet keeps the path of the written file in the session.
		return (String) session.getAttribute(DiamondGCUploadServlet.FILE_PATH);
	}

	/** MyGCReportServlet, serving /diamondGCProcess and the share link: answers the next page. */
	private static String process(MockHttpSession session, String p, boolean isRawUpload) throws Exception {
		MockHttpServletRequest request = request(session);
		request.setParameter("p", p);
		if (isRawUpload) {
			request.setParameter("isRawUpload", "t");
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new MyGCReportServlet().doPost(request, response);
		return response.getContentAsString();
	}

	@Test
	void uploadThenProcessOpensTheReport() throws Exception {
		MockHttpSession session = userSession();
		String filePath = upload(session);
		// The upload also splits the log into its lines and keeps them in the session.
		assertEquals(12, ((List<?>) session.getAttribute(DiamondGCUploadServlet.GC_LINES)).size());
		assertTrue(new File(filePath).exists());

		// The path travels Base64-encoded in p, and isRawUpload "t" is set here, unlike the
		// share-link call below, which leaves it out; the answer body names the page to go to
		// next.
		assertEquals("./diamondgc-report.jsp", process(session, CodecUtil.base64Encode(filePath), true));
		GCAnalysisResult result = (GCAnalysisResult) session.getAttribute(DiamondGCUploadServlet.DIAMOND_GC_ANALYSIS_RESULT);
		HTMLBuilders builders = (HTMLBuilders) session.getAttribute(HTMLBuilders.HTML_BUILDERS);
		assertEquals(50f, KPIHTMLBuilder.computeMaxLatency(result), 0.01f);
		// The KPI HTML is built from the result and the throughput builder, both taken from the
		// session.
		assertTrue(KPIHTMLBuilder.kpiContent(result, result.getJVMHeapStats(), builders.throughputHTMLBuilder).contains("50"));
		int userId = ((User) session.getAttribute("user")).getUserId();
		// The user is new, so exactly one WEB report exists for it.
		List<GCReport> reports = new GCReportDAO().selectAllReportsByType(userId, ReportType.WEB);
		assertEquals(1, reports.size());
		assertEquals(30f, reports.get(0).getAvgPauseTime(), 0.01f);
	}

	@Test
	void uploadWithoutAFileGoesBackToTheUploadPage() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		DiamondGCUploadServlet servlet = new DiamondGCUploadServlet();
		servlet.init(CONFIG);
		// A session without a user and a request without parts; the answer forwards to the upload
		// page with an error parameter.
		servlet.doPost(request(new MockHttpSession()), response);
		assertTrue(response.getForwardedUrl().startsWith("/gc-index.jsp?err="), response.getForwardedUrl());
	}

	@Test
	void processesALogStoredInS3() throws Exception {
		AmazonS3 s3 = S3ClientFactory.withEndPointURL();
		// The bucket may not exist on a fresh S3 endpoint, so it is created first.
		if (!s3.doesBucketExistV2(GCEasyS3FormBuilder.BUCKET_NAME)) {
			s3.createBucket(GCEasyS3FormBuilder.BUCKET_NAME);
		}
		// The key ends with "--" and a nanoTime suffix; the assertion below shows that the
		// directory prefix and this suffix are both stripped, which leaves "cms-s3.log" as the
		// original name.
		String key = "archived/gc-web-test/cms-s3.log--" + System.nanoTime();
		s3.putObject(GCEasyS3FormBuilder.BUCKET_NAME, key, GCTestLogs.text(GCTestLogs.cms()));

		MockHttpSession session = new MockHttpSession();
		MockHttpServletRequest request = request(session);
		request.setParameter("key", key);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new DiamondGCS3ProcessServlet().doPost(request, response);
		assertEquals("./diamondgc-report.jsp", response.getContentAsString());
		GCAnalysisResult result = (GCAnalysisResult) session.getAttribute(DiamondGCUploadServlet.DIAMOND_GC_ANALYSIS_RESULT);
		assertEquals("cms-s3.log", result.getOrignalFileName());
		assertEquals(3, result.getJVMHeapStats().getGCStats().getGcCount());
		assertTrue(result.getGcLog().isCMSGCLog());
	}

	@Test
	void shareLinkReopensTheSameReportAndRegroupsIt() throws Exception {
		// The upload uses a throwaway session and the later steps use fresh ones, so the share
		// link has to carry everything needed to reopen the report.
		String filePath = upload(new MockHttpSession());
		MockHttpServletRequest request = request(new MockHttpSession());
		// The generator takes the path relative to the archived directory, Base64-encoded, in f.
		request.setParameter("f", CodecUtil.base64Encode(filePath.substring(FileUtil.getArchivedDir().length())));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new MyGCReportURLGeneratorServlet().doPost(request, response);
		String shareURL = response.getContentAsString();
		assertTrue(shareURL.contains("/my-gc-report.jsp?p="), shareURL);
		// p is taken from just after "p=" up to the next "&", if there is one.
		String p = shareURL.substring(shareURL.indexOf("p=") + 2).split("&")[0];

		MockHttpSession session = new MockHttpSession();
		assertEquals("./diamondgc-report.jsp", process(session, p, false));
		GCAnalysisResult result = (GCAnalysisResult) session.getAttribute(DiamondGCUploadServlet.DIAMOND_GC_ANALYSIS_RESULT);
		assertEquals(3, result.getGcLog().getGcEvents().size());
		assertEquals(50f, KPIHTMLBuilder.computeMaxLatency(result), 0.01f);

		MockHttpServletRequest regroup = request(new MockHttpSession());
		regroup.setParameter("p", p);
		// Regroups the pause durations into groups 20 wide, with "ms" as the unit.
		regroup.setParameter("i", "20");
		regroup.setParameter("tu", "ms");
		MockHttpServletResponse regrouped = new MockHttpServletResponse();
		new GCDurationComputeServlet().doPost(regroup, regrouped);
		String table = new JSONObject(regrouped.getContentAsString()).getString("tableContents");
		// 10 ms, 30 ms and 50 ms fall in three 20 ms wide groups
		assertTrue(table.contains(">0 - 20<") && table.contains(">20 - 40<") && table.contains(">40 - 60<"), table);
	}

	@Test
	void regroupRejectsAnInvalidInterval() throws Exception {
		MockHttpServletRequest request = request(new MockHttpSession());
		request.setParameter("i", "abc");
		request.setParameter("tu", "ms");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new GCDurationComputeServlet().doPost(request, response);
		// The answer is the rejected input followed by the error text.
		assertEquals("abc" + GCDurationComputeServlet.INTERVAL_INVALID, response.getContentAsString());
	}

	@Test
	void servesAGraphImage() throws Exception {
		// as the API writes it in the self-hosted offering: uploadDir/graphs/<type>-<uuid>.png
		GCAnalysisResult result = new com.renvalor.diamondgc.analyzer.DiamondGCAnalysisOrchestrator().orchestrate(
				new com.renvalor.diamondgc.parser.DiamondGCParserOrchestrator().parse(GCTestLogs.g1Unified()), "g1.log", null, null,
				new MockHttpServletRequest());
		// The nanoTime part keeps each run's file separate, and the servlet is later asked for
		// this same name in p.
		String name = "gc_duration-" + System.nanoTime() + ".png";
		File file = new File(FileUtil.generateGraphImageEnterpriseFilePath(name, "graphs"));
		// mkdirs makes the parent directory so the PNG can be written into it.
		file.getParentFile().mkdirs();
		// Writes a 400 by 300 pixel chart of the pause durations.
		ChartUtilities.saveChartAsPNG(file, new JFreeChart(JFreeChartBuilder.buildGCDurationXYPlot(result, "HH:mm:ss", "", Color.BLUE)), 400, 300);

		GraphImageServlet servlet = new GraphImageServlet();
		servlet.init(CONFIG);
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/graph-image");
		request.setParameter("p", name);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doGet(request, response);
		// The PNG content type together with the 0x89 "PNG" signature shows that the stored image
		// was served.
		assertEquals("image/png", response.getContentType());
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(response.getContentAsByteArray(), 4));

		MockHttpServletRequest outside = new MockHttpServletRequest("GET", "/graph-image");
		// A name that leaves the graphs directory through ".." is answered with the error page
		// instead of a file.
		outside.setParameter("p", "../storage.xml");
		MockHttpServletResponse refused = new MockHttpServletResponse();
		servlet.doGet(outside, refused);
		assertEquals("./gc-error.jsp", refused.getForwardedUrl());
	}
}
