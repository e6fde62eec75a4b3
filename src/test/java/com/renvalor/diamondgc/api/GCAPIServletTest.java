/*
 * Drives the GC log servlets directly with Spring mock requests and reads the text they write
 * back. The request helper builds a POST whose session holds a fixed key and whose body is the log
 * text, and post hands it to a fresh GCAPIServlet and returns the response body. The tests check
 * the JSON and XML figures for one G1 log, the PNG graph stored in an S3 bucket, the report row
 * saved for a real API user, several refusals, and the event list of the standard-format export.
 */
package com.renvalor.diamondgc.api;

import static org.junit.jupiter.api.Assertions.*;

import com.amazonaws.services.s3.AmazonS3;
import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.diamondgc.GCTestLogs;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.S3ClientFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.json.JSONObject;
import org.json.XML;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The GC API (/analyzeGC) and the standard-format export (/std-format-api), called behind the licence gate. */
class GCAPIServletTest {
	/**
	 * Put in every mock session under apiKey; the tests that also send this value as the apiKey
	 * parameter expect an analysis, and the one that sends no parameter expects a refusal.
	 */
	private static final String SESSION_KEY = "gc-api-test-key";

	/**
	 * A null apiKey leaves the parameter unset and a null body leaves the content empty, which is
	 * how the missing-key and empty-body cases are built. The path stays /analyzeGC even for the
	 * export servlet, since doPost is called directly and nothing routes on the path.
	 */
	private static MockHttpServletRequest request(String body, String apiKey) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/analyzeGC");
		request.getSession(true).setAttribute("apiKey", SESSION_KEY);
		if (apiKey != null) {
			request.setParameter("apiKey", apiKey);
		}
		if (body != null) {
			request.setContent(body.getBytes(StandardCharsets.UTF_8));
		}
		return request;
	}

	/**
	 * A new servlet instance per call keeps servlet state from carrying over between tests.
	 */
	private static String post(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new GCAPIServlet().doPost(request, response);
		return response.getContentAsString();
	}

	@Test
	void answersJSONWithFiguresOfTheLog() throws Exception {
		JSONObject json = new JSONObject(post(request(GCTestLogs.text(GCTestLogs.g1Unified()), SESSION_KEY)));
		JSONObject kpi = json.getJSONObject("gcKPI");
		assertEquals(30.0, kpi.getDouble("averagePauseTime"), 0.01);
		assertEquals(50.0, kpi.getDouble("maxPauseTime"), 0.01);
		assertTrue(json.getString("webReport").contains("my-gc-report.jsp?p="));
		// minorGCCount comes back as a string, so it is read with getString and compared with "2".
		assertEquals("2", json.getJSONObject("gcStatistics").getString("minorGCCount"));
		assertEquals(3, json.getJSONObject("gcDurationSummary").getJSONArray("groups").length());
		String tips = json.getJSONArray("tipsToReduceGCTime").toString();
		// The text must hold the filled-in percentage and no leftover @{ placeholder; the tips are
		// the failure message, so a mismatch shows them.
		assertTrue(tips.contains("55.56%") && !tips.contains("@{"), tips);
	}

	@Test
	void answersXMLWhenAsked() throws Exception {
		MockHttpServletRequest request = request(GCTestLogs.text(GCTestLogs.g1Unified()), SESSION_KEY);
		request.setParameter("accept", "xml");
		// The XML answer is turned back into JSON so the same key path under the root element can
		// be read.
		JSONObject response = XML.toJSONObject(post(request)).getJSONObject("gceasyResponse");
		assertEquals(50.0, response.getJSONObject("gcKPI").getDouble("maxPauseTime"), 0.01);
	}

	@Test
	void writesGraphsAsPNGWhenAsked() throws Exception {
		// The servlet writes the images into this bucket, so the bucket is created first if it is
		// missing.
		AmazonS3 s3 = S3ClientFactory.withEndPointURL();
		if (!s3.doesBucketExistV2(GraphAPIJFreeChartResponseBuilder.GRAPH_IMG_BUCKET)) {
			s3.createBucket(GraphAPIJFreeChartResponseBuilder.GRAPH_IMG_BUCKET);
		}
		MockHttpServletRequest request = request(GCTestLogs.text(GCTestLogs.g1Unified()), SESSION_KEY);
		request.setParameter("graphs", "true");
		String url = new JSONObject(post(request)).getJSONObject("graphs").getString("heapAfterGCGraph");
		assertTrue(url.endsWith(".png"), url);
		// The URL is the S3 domain prefix followed by the object key, so cutting off the prefix
		// gives the key to fetch.
		String key = url.substring(GraphAPIJFreeChartResponseBuilder.GRAPAH_IMG_S3_DOMAIN.length());
		try (InputStream in = s3.getObject(GraphAPIJFreeChartResponseBuilder.GRAPH_IMG_BUCKET, key).getObjectContent()) {
			// A PNG file starts with 0x89 followed by the letters PNG. copyOf pads a shorter
			// object with zeros, so an empty upload fails the compare instead of throwing.
			assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(in.readAllBytes(), 4));
		}
	}

	@Test
	void savesTheReportOfAnAPIUser() throws Exception {
		User user = new User();
		// nanoTime makes the email and the key new on each run, so selectByEmail finds this user
		// and the report query later sees only this user's reports.
		user.setEmail("gc-api-" + System.nanoTime() + "@gc.test");
		user.setUserType(UserType.BASIC);
		user.setFtUserType(UserType.BASIC);
		new UserDAO().insert(user);
		int userId = new UserDAO().selectByEmail(user.getEmail()).getUserId();
		String key = "gc-api-" + System.nanoTime();
		new APIAccessDAO().insert(userId, key, 100, 30, null);
		AuthData authData = new AuthData(true, new APIAccessDAO().select(key));

		// analyze is called directly, bypassing the key and body checks of doPost, with AuthData
		// built from the stored access row. The report is expected under the second argument, the
		// plain file name, not under the archived path.
		new GCAPIServlet().analyze("archived/gc-api-test.log", "gc-api-test.log", GCTestLogs.g1Unified(), request(null, key), authData,
				"test", AcceptType.JSON, GCAPIServlet.GC_XML_ROOT_ELEMENT, false, "http://localhost");
		List<GCReport> reports = new GCReportDAO().selectAllReportsByType(userId, ReportType.API);
		assertEquals(1, reports.size());
		// 50 is the same maximum pause the JSON test reads, so the stored report holds the figures
		// of the log.
		assertEquals(50f, reports.get(0).getMaxPauseTime(), 0.01f);
		assertEquals("gc-api-test.log", reports.get(0).getFileName());
	}

	@Test
	void refusesARequestWithoutAPIKey() throws Exception {
		assertTrue(post(request(GCTestLogs.text(GCTestLogs.g1Unified()), null)).contains("apiKey is missing"));
	}

	@Test
	void refusesAnEmptyBody() throws Exception {
		assertTrue(post(request(null, SESSION_KEY)).contains("No content was present in the request"));
	}

	@Test
	void refusesABodyThatIsNotAGCLog() throws Exception {
		// The text has line breaks but no GC lines, so it gets past the empty-body check and is
		// expected to fail in the parser.
		String answer = post(request("hello\nthis is not\na GC log\n", SESSION_KEY));
		assertTrue(answer.contains(GCAPIServlet.LOG_PARSING_FAILED), answer);
	}

	@Test
	void refusesAnXZBodyThatIsCutShort() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XZCompressorOutputStream xz = new XZCompressorOutputStream(out)) {
			// Closing the compressor at the end of the try writes the end of the XZ stream before
			// the bytes are read out.
			xz.write(GCTestLogs.text(GCTestLogs.g1Unified()).getBytes(StandardCharsets.UTF_8));
		}
		MockHttpServletRequest request = request(null, SESSION_KEY);
		request.addHeader("Content-Encoding", "xz");
		// Dropping the last 20 bytes cuts off the end of the stream, so decompression fails and
		// the generic failure text is expected, not the parsing one.
		request.setContent(Arrays.copyOf(out.toByteArray(), out.size() - 20));
		String answer = post(request);
		assertTrue(answer.contains(GCAPIServlet.FAILED_TO_PROCESS_REQUEST), answer);
	}

	@Test
	void exportsTheStandardFormat() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new StandardFormatAPIServlet().doPost(request(GCTestLogs.text(GCTestLogs.g1Unified()), SESSION_KEY), response);
		JSONObject json = new JSONObject(response.getContentAsString());
		assertEquals(3, json.getJSONArray("gcEvents").length());
		// The third event is the FULL one, and its duration of 50 matches the maximum pause that
		// the GC API reports for the same log.
		assertEquals("FULL", json.getJSONArray("gcEvents").getJSONObject(2).getString("gcType"));
		assertEquals(50.0, json.getJSONArray("gcEvents").getJSONObject(2).getDouble("duration"), 0.01);
		assertTrue(json.getString("webReport").contains("my-gc-report.jsp?p="));
	}
}
