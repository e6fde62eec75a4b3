/*
 * Drives the thread-dump API servlet with mock requests and reads back the body it writes. It
 * checks the JSON and XML answers for one dump, and the comparison fields when two dumps come in
 * one body. It also checks that a report is saved for a registered API user, and the messages for
 * a missing key, unparsable text and text without line breaks. Every request from post carries a
 * session that already holds the key, so the request parameter alone decides whether the key is
 * present.
 */
package com.renvalor.fastthread.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.fastthread.FTTestSupport;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.fastthread.entity.FTReport;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.entity.AuthData;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The thread-dump API called directly (behind the licence gate); the key is the one the session holds.
 */
class FastThreadAPIServletTest {
	/**
	 * Written both to the session and, when asked, to the request parameter, so the two always
	 * match.
	 */
	private static final String KEY = "ft-test-key";

	/**
	 * Sends the body as UTF-8 text/plain; a null accept sets no parameter, and the first case
	 * shows JSON is then the answer.
	 */
	private static String post(String body, String accept, boolean withKey) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/fastthread-api");
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("apiKey", KEY);
		request.setSession(session);
		if (withKey) {
			request.setParameter("apiKey", KEY);
		}
		if (accept != null) {
			request.setParameter("accept", accept);
		}
		request.setContentType("text/plain");
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new FastThreadAPIServlet().doPost(request, response);
		return response.getContentAsString();
	}

	/**
	 * Scans the state objects in order and returns the first matching count, or 0 when the state
	 * is absent, so a missing state fails the comparison instead of throwing.
	 */
	private static int count(JSONArray states, String state) {
		for (int i = 0; i < states.length(); i++) {
			if (state.equals(states.getJSONObject(i).getString("threadState"))) {
				return states.getJSONObject(i).getInt("threadCount");
			}
		}
		return 0;
	}

	@Test
	void answersJsonWithCountsStatesAndTheDeadlock() throws Exception {
		JSONObject json = new JSONObject(post(FTTestSupport.hotSpotDump(false), null, true));

		JSONObject report = json.getJSONArray("threadDumpReport").getJSONObject(0);
		assertEquals(17, report.getInt("threadCount"));
		assertEquals(8, count(report.getJSONArray("threadStates"), "BLOCKED"));
		assertEquals(4, count(report.getJSONArray("threadStates"), "RUNNABLE"));
		assertEquals(2, report.getInt("gcThreadsCount"));
		assertEquals(1, report.getJSONArray("blockedBlocker").length());
		// One blocking tree, whose three blocked threads match the three-node tree the analyzer
		// test finds under lock-holder.
		assertEquals(3, report.getJSONArray("blockedBlocker").getJSONObject(0).getInt("blockedCount"));
		// The whole report is passed as the failure message so that the problem texts show when
		// the check fails.
		assertTrue(report.getJSONArray("problem").toString().toLowerCase().contains("deadlock"), report.toString());
		assertTrue(json.getString("webReport").contains("/my-thread-report.jsp?p="));
		// One dump gives no comparison, so this field is left out of the JSON entirely rather than
		// sent empty.
		assertFalse(json.has("threadsLoopingInRunnableState"));
	}

	@Test
	void answersXml() throws Exception {
		String xml = post(FTTestSupport.hotSpotDump(false), "xml", true);
		assertTrue(xml.startsWith("<fastthreadResponse>"), xml);
		assertTrue(xml.contains("<threadCount>17</threadCount>"));
	}

	@Test
	void comparesTwoDumpsPostedTogether() throws Exception {
		// Two dumps concatenated in one body give two report entries; the second holds 16 threads
		// because worker-2 is absent from it.
		JSONObject json = new JSONObject(post(FTTestSupport.hotSpotDump(false) + FTTestSupport.hotSpotDump(true), null, true));

		assertEquals(2, json.getJSONArray("threadDumpReport").length());
		assertEquals(16, json.getJSONArray("threadDumpReport").getJSONObject(1).getInt("threadCount"));
		JSONArray looping = json.getJSONArray("threadsLoopingInRunnableState");
		assertEquals("lock-holder", looping.getJSONObject(0).getJSONArray("threads").getString(0));
		// Seven matches the blocked count the comparator test finds for the same pair of dumps.
		assertEquals(7, json.getJSONArray("threadsStuckInBlockedState").length());
		assertEquals(2, json.getJSONArray("threadsRemainingInWaitingState").length());
	}

	@Test
	void savesTheReportOfAnAPIUser() throws Exception {
		// The user id falls in 900000 to 989999 and the key carries nanoTime, so repeated runs
		// against one database seldom collide when the saved reports are counted.
		int userId = 900000 + new Random().nextInt(90000);
		String key = "ft-api-" + System.nanoTime();
		// Registers the key for the user so that select(key) below returns the access row that
		// AuthData wraps.
		new APIAccessDAO().insert(userId, key, 100, 30, null);
		// Calls analyze directly, bypassing doPost and its key check, with the dump already split
		// into lines.
		new FastThreadAPIServlet().analyze("archived/ft-api-test.txt", "ft-api-test.txt", FTTestSupport.lines(FTTestSupport.hotSpotDump(false)),
				new MockHttpServletRequest(), new AuthData(true, new APIAccessDAO().select(key)), "test", AcceptType.JSON, FastThreadAPIServlet.FT_XML_ROOT_ELEMENT, false, "http://localhost");
		List<FTReport> reports = new FTReportDAO().selectAllReportsByType(userId, ReportType.API);
		assertEquals(1, reports.size());
		assertEquals(17, reports.get(0).getThreadCount());
		// Three problems, the same count ReportSaver gives for this dump in the analyzer test.
		assertEquals(3, reports.get(0).getProblems());
	}

	@Test
	void errorPaths() throws Exception {
		assertTrue(post(FTTestSupport.hotSpotDump(false), null, false).contains("apiKey is missing"));
		assertTrue(post("hello\nworld\n", null, true).contains(FastThreadAPIServlet.LOG_PARSING_FAILED));
		// A whole dump on one line must be refused with advice to keep line breaks, and the hint
		// names curl's --data-binary option.
		String oneLine = post("\"main\" #1 prio=5 tid=0x1 nid=0x1 runnable at x.y(Z.java:1)", null, true);
		assertTrue(oneLine.contains("Line Breaks should be preserved"), oneLine);
		assertTrue(oneLine.contains("--data-binary"));
	}
}
