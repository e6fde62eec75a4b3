/*
 * Drives the web flow through its servlets with one mock session shared across calls. The upload
 * servlet takes the file parts and forwards to the progress page. The process servlet then
 * analyzes what was uploaded, leaves the result in the session under a known attribute and answers
 * with the page to open next. The same session feeds the search servlet, the share-link generator
 * and the S3 path receiver. Signed-in uploads are saved as reports for the user, which the
 * dashboard then lists. Order matters: upload or receive first, then process, then search or
 * share.
 */
package com.renvalor.fastthread.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.AmazonS3;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.entity.User;
import com.renvalor.fastthread.FTTestSupport;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FTReport;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.reporter.PatternsHTMLBuilder;
import com.renvalor.fastthread.reporter.dashboard.FTReportHTMLBuilder;
import com.renvalor.fastthread.util.FTS3FormBuilder;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.S3ClientFactory;
import com.renvalor.util.Storage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.servlet.http.Part;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * The web jobs through their servlets, called directly behind the licence gate, as the progress,
 * report and share pages call them.
 */
class FastThreadWebTest {
	/**
	 * A random id in 800000 to 899999 keeps the saved reports of different runs apart when they
	 * are counted per user.
	 */
	private final int userId = 800000 + new Random().nextInt(100000);
	/**
	 * JUnit makes a new instance for each test method by default, so each test starts with an
	 * empty session.
	 */
	private final MockHttpSession session = new MockHttpSession();

	/**
	 * Puts a User carrying the random id in the session; only the test that counts saved reports
	 * needs it, and the one-dump case runs without a user.
	 */
	MockHttpSession signedIn() {
		User user = new User();
		user.setUserId(userId);
		session.setAttribute("user", user);
		return session;
	}

	/**
	 * An in-memory upload part named fileInputs[], whose stream can be read any number of times
	 * because each call wraps the same bytes.
	 */
	private static Part file(String name, String content) {
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		return new Part() {
			public InputStream getInputStream() { return new ByteArrayInputStream(bytes); }
			public String getContentType() { return "text/plain"; }
			public String getName() { return "fileInputs[]"; }
			public String getSubmittedFileName() { return name; }
			public long getSize() { return bytes.length; }
			public void write(String fileName) throws IOException { Files.write(Paths.get(fileName), bytes); }
			public void delete() { }
			// Only content-disposition is answered, with the file name the servlet reads; every
			// other header is null.
			public String getHeader(String header) { return "content-disposition".equalsIgnoreCase(header) ? "form-data; name=\"fileInputs[]\"; filename=\"" + name + "\"" : null; }
			public Collection<String> getHeaders(String header) { return Collections.singletonList(getHeader(header)); }
			public Collection<String> getHeaderNames() { return Collections.singletonList("content-disposition"); }
		};
	}

	/**
	 * The servlet is initialized with a mock config before doPost; zero parts sends the user back
	 * to the index page.
	 */
	private MockHttpServletResponse upload(Part... parts) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/fastthreadUpload");
		request.setSession(session);
		for (Part part : parts) {
			request.addPart(part);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		FastThreadUploadServlet servlet = new FastThreadUploadServlet();
		servlet.init(new MockServletConfig(new MockServletContext()));
		servlet.doPost(request, response);
		return response;
	}

	/**
	 * Params are taken as name and value pairs, so an odd count throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	private String process(String path, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", path);
		request.setSession(session);
		for (int i = 0; i < params.length; i += 2) {
			request.setParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new FastThreadS3ProcessServlet().doPost(request, response);
		return response.getContentAsString();
	}

	@Test
	void twoUploadedDumpsOpenTheComparisonAndAreSaved() throws Exception {
		signedIn();
		assertEquals("/ft-progress.jsp", upload(file("td1.txt", FTTestSupport.hotSpotDump(false)), file("td2.txt", FTTestSupport.hotSpotDump(true))).getForwardedUrl());

		// Two dumps lead to the comparison page, and the comparison result sits in the session
		// under ComparativeAnalysisResult.
		assertEquals("./ft-thread-report-multi.jsp", process("/fastthreadProcess"));
		MultiDumpAnalysisResult result = (MultiDumpAnalysisResult) session.getAttribute("ComparativeAnalysisResult");
		assertEquals(2, result.getAnalysisResults().size());
		assertEquals(17, result.getAnalysisResults().get(0).getThreadDump().getThreads().size());
		assertTrue(result.getComparativeHtmlContent().threadMillContent.contains("lock-holder"));

		List<FTReport> reports = new FTReportDAO().selectAllReportsByTypeActive(userId, ReportType.WEB);
		assertEquals(1, reports.size());
		assertEquals(2, reports.get(0).getThreadDumps());
		// The thread count is summed over the dumps: 17 + 16 = 33.
		assertEquals(33, reports.get(0).getThreadCount());
		// With several files, the saved name is the first file name followed by ", ...".
		assertEquals("td1.txt, ...", reports.get(0).getoFileName());
		String dashboard = new FTReportHTMLBuilder((User) session.getAttribute("user"), ReportType.WEB, new MockHttpServletRequest()).getReportTable();
		assertTrue(dashboard.contains("my-thread-report.jsp?p="), dashboard);
	}

	@Test
	void oneDumpOpensItsReportAndTheShareLinkReopensIt() throws Exception {
		upload(file("td.txt", FTTestSupport.hotSpotDump(false)));
		// One dump leads to its report with dumpId=1, and the result is stored as
		// fastThreadAnalysisResult1.
		assertEquals("./ft-thread-report.jsp?dumpId=1", process("/fastthreadProcess"));
		AnalysisResult result = (AnalysisResult) session.getAttribute("fastThreadAnalysisResult1");
		PatternsHTMLBuilder html = (PatternsHTMLBuilder) result.getHtmlContent();
		assertTrue(html.deadlockContent.toString().contains("Thread-A"));
		assertTrue(html.circularDeadlockContent.toString().contains("cycle-2"));

		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/my-thread-url-generator");
		// The generator expects the analyzed file's path in base64 under 1LineFilePath.
		request.setParameter("1LineFilePath", CodecUtil.base64Encode(result.getOneLineFilePath()));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new MyThreadURLGeneratorServlet().doGet(request, response);
		String url = response.getContentAsString();
		assertTrue(url.contains("/my-thread-report.jsp?p="), url);
		// p is everything after the first "p=" in the URL; decoded, it holds a path before ";;",
		// and that path must name an existing shared copy.
		String p = url.substring(url.indexOf("p=") + 2);
		String sharedPath = CodecUtil.base64Decode(p).split(";;")[0];
		assertTrue(sharedPath.contains("shared") && Files.exists(Paths.get(sharedPath)), sharedPath);

		// Clearing the session proves the report can be rebuilt from p alone, as a stranger
		// opening the link would need.
		session.clearAttributes();
		assertEquals("./ft-thread-report.jsp?dumpId=1", process("/fastthreadS3Process", "p", p, "isSharedReport", "t"));
		assertEquals(17, ((AnalysisResult) session.getAttribute("fastThreadAnalysisResult1")).getThreadDump().getThreads().size());
	}

	@Test
	void searchFindsThreadsByStackFrameAndByName() throws Exception {
		upload(file("td.txt", FTTestSupport.hotSpotDump(false)));
		process("/fastthreadProcess");

		// Without a fields parameter, a stack frame fragment finds the one thread running
		// Cache.rebuild.
		JSONObject byFrame = search("Cache.rebuild", null);
		assertEquals(1, byFrame.getInt("count"));
		assertTrue(byFrame.getString("panels").contains("lock-holder"));
		assertEquals(3, search("worker", "NAME").getInt("count"));
		// The same word matches 3 thread names but 8 stacks, so the fields parameter decides where
		// the search looks.
		assertEquals(8, search("worker", "STACKTRACE").getInt("count"));
		// two words found in the stack: each stack line is still shown once
		String panels = search("Cache rebuild", "STACKTRACE").getString("panels");
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of occurrences.
		assertEquals(1, panels.split("Thread.java:833", -1).length - 1, panels);
	}

	private JSONObject search(String text, String fields) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/threadSearch");
		request.setSession(session);
		request.setParameter("search", text);
		// The search servlet expects how many times "show more" was pressed; 10 is passed here.
		request.setParameter("totalShowMoreClick", "10");
		if (fields != null) {
			request.setParameter("fields", fields);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new ThreadSearchServlet().doPost(request, response);
		return new JSONObject(response.getContentAsString());
	}

	@Test
	void dumpInS3IsProcessed() throws Exception {
		String key = "archived/ft-test/" + UUID.randomUUID() + "/td.txt";
		// The client comes from the factory with its configured endpoint, and the bucket is
		// created when it does not yet exist.
		AmazonS3 s3 = S3ClientFactory.withEndPointURL();
		if (!s3.doesBucketExistV2(FTS3FormBuilder.BUCKET_NAME)) {
			s3.createBucket(FTS3FormBuilder.BUCKET_NAME);
		}
		s3.putObject(FTS3FormBuilder.BUCKET_NAME, key, FTTestSupport.JAVACORE);
		try {
			// Without this session value, the process servlet would not look in S3 for the file.
			session.setAttribute(Storage.STORAGE, Storage.S3); // as the S3 upload form of ft-index.jsp leaves it
			MockHttpServletRequest receive = new MockHttpServletRequest("POST", "/ftS3FilePathReceiver");
			receive.setSession(session);
			receive.setParameter("key", key);
			// The receiver stores the key in the session; the process call below reads it from
			// there and fetches the object.
			new FTS3FilePathReceiverServlet().doPost(receive, new MockHttpServletResponse());
			assertEquals("./ft-thread-report.jsp?dumpId=1", process("/fastthreadS3Process"));
			assertEquals(3, ((AnalysisResult) session.getAttribute("fastThreadAnalysisResult1")).getThreadDump().getThreads().size());
		} finally {
			// The object is removed even when an assertion fails, so runs do not leave uploads in
			// the bucket.
			s3.deleteObject(FTS3FormBuilder.BUCKET_NAME, key);
		}
	}

	@Test
	void uploadWithoutAFileGoesBackToTheIndexPage() throws Exception {
		// An empty upload is sent back to the index page with the NO_THREADDUMP error and the tool
		// code te.
		assertEquals("/ft-index.jsp?err=NO_THREADDUMP&tool=te", upload().getForwardedUrl());
	}
}
