/*
 * Drives the dashboard's UI servlets directly with Spring mock requests and checks the JSON, CSV
 * or forward each one returns. A @BeforeAll stores one notification rule and two incidents for a
 * fresh OU on local disk. Most tests then read that shared OU and host through request(), which
 * adds ou to every request. The CSV and M3 tests instead capture into a new OU under a private
 * uploadDir. They restore the uploadDir property in finally, because those servlets read the
 * default OU rather than the request's.
 */
package com.renvalor.ycrash.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.ycrash.YCTestSupport;
import com.renvalor.ycrash.api.YCAttendanceServlet;
import com.renvalor.ycrash.api.m3.M3FinServlet;
import com.renvalor.ycrash.dao.NotificationLSDAO;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.compare.CompareReport;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * Two incidents captured as the agent sends them (the second with less CPU and one more connection), seen through
 * the dashboards, the report's process table, tags, the comparison and the notification mail; the month's CSV and
 * the M3 views on metrics written by the M3 receive path.
 */
class DashboardTest {
	/**
	 * Incident timestamps in the yyyy-MM-dd'T'HH-mm-ss form the capture path uses. Both fall on 5
	 * November 2026, which is why the calendar queries below pass year 2026, month 11 and date 5.
	 */
	static final String TS1 = "2026-11-05T09-30-00";
	static final String TS2 = "2026-11-05T14-45-10";
	/**
	 * Set once by captureTwoIncidents. host is built from the OU, so it is unique to this run's OU
	 * and the device count stays at 1.
	 */
	static String ou;
	static String host;

	@BeforeAll
	static void captureTwoIncidents() throws Exception {
		// Local disk storage must be in place before any capture, as every servlet below reads
		// back what the captures wrote; reset() restores the handler after the class.
		StoreMan.setStorageHandler(LocalDiskHandler.getInstance());
		ou = YCTestSupport.newOU();
		host = "host" + ou;
		// The rule is stored before the captures so that the billing incident, matching its host
		// and app, can send the mail that notificationMailForTheMatchingIncident waits for. The
		// shop incident matches no rule, so each address expects exactly one mail.
		MockHttpServletRequest rule = new MockHttpServletRequest();
		rule.setParameter("operation", "CREATE");
		rule.setParameter("host", host);
		rule.setParameter("app", "billing");
		rule.setParameter("emails", "a-" + ou + "@renvalor.test, b-" + ou + "@renvalor.test");
		MockHttpServletResponse ruleResponse = new MockHttpServletResponse();
		NotificationServlet.doProcess(rule, ruleResponse);
		assertEquals("success", ruleResponse.getContentAsString());

		// Two incidents on one host, shop at TS1 and billing at TS2, give the calendar 2
		// incidents, 2 apps and 1 device.
		YCTestSupport.capture(ou, host, "shop", TS1);
		YCTestSupport.capture(ou, host, "billing", TS2);
		// Resending top for the second incident replaces a figure in the fixture, so the
		// comparison reads 95 CPU at baseline and 40 at benchmark for pid 4120.
		YCTestSupport.send(ou, host, "billing", TS2, "top", YCTestSupport.TOP.replace("95.0 25.0", "40.0 25.0"));
		// Appending one TIME_WAIT line to the netstat fixture gives the benchmark the extra
		// connection that the comparison asserts as 1.
		YCTestSupport.send(ou, host, "billing", TS2, "ns", YCTestSupport.NETSTAT + "\ntcp        0      0 10.0.0.5:8080           10.0.0.7:40000          TIME_WAIT");
	}

	@AfterAll
	static void reset() {
		StoreMan.resetStorageHandler();
	}

	/**
	 * Takes name/value pairs two at a time after setting ou; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	private static MockHttpServletRequest request(String... parameters) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("ou", ou);
		for (int i = 0; i < parameters.length; i += 2) {
			request.setParameter(parameters[i], parameters[i + 1]);
		}
		return request;
	}

	@Test
	void monthCalendarAndDayTimeline() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		DashboardCalendarServlet.doProcess(request("year", "2026", "month", "11", "date", "5", "page", "calendar"), response);
		JSONObject calendar = new JSONObject(response.getContentAsString());
		assertEquals(2, calendar.getInt("totalIncidents"));
		assertEquals(2, calendar.getInt("appCount"));
		assertEquals(1, calendar.getInt("deviceCount"));

		response = new MockHttpServletResponse();
		new CalendarTimelineBuilderServlet().doProcess(request("year", "2026", "month", "11", "date", "5", "page", "calendar"), response);
		String events = new JSONObject(response.getContentAsString()).getString("events");
		// Events come in time order: shop at 09:30 must precede billing at 14:45, which the
		// timeline renders in 12-hour form as 09:30am and 02:45pm.
		assertTrue(events.indexOf("shop") >= 0 && events.indexOf("shop") < events.indexOf("billing"), events);
		assertTrue(events.contains("09:30am") && events.contains("02:45pm"), events);

		response = new MockHttpServletResponse();
		// searchString filters the day's events by app name, leaving only billing.
		new CalendarTimelineBuilderServlet().doProcess(request("year", "2026", "month", "11", "date", "5", "page", "calendar", "searchString", "billing"), response);
		events = new JSONObject(response.getContentAsString()).getString("events");
		assertTrue(events.contains("billing") && !events.contains("shop"), events);
	}

	@Test
	void m3TimelineListsTheHostsThatSentAttendanceInM3Mode() throws Exception {
		// One host sends attendance with m3=true and another sends it without; the M3 page of the
		// timeline must list only the first.
		MockHttpServletRequest m3Host = YCTestSupport.request(ou, "m3" + host, "shop", "2026-11-06T10-00-00");
		m3Host.setParameter("m3", "true");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCAttendanceServlet().doPost(m3Host, response);
		assertEquals("true", response.getContentAsString());
		new YCAttendanceServlet().doPost(YCTestSupport.request(ou, "rca" + host, "shop", "2026-11-06T10-05-00"), new MockHttpServletResponse());

		response = new MockHttpServletResponse();
		new CalendarTimelineBuilderServlet().doProcess(request("year", "2026", "month", "11", "date", "6", "page", "m3"), response);
		String events = new JSONObject(response.getContentAsString()).getString("events");
		assertTrue(events.contains("m3" + host) && !events.contains("rca" + host), events);
	}

	@Test
	void recentIncidentsAndTheirCsv() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// appName narrows the month's search to shop, which has one incident.
		RecentIncidentsSearchServlet.doProcess(request("startDate", "2026-11-01", "endDate", "2026-11-30", "appName", "shop"), response);
		assertEquals(1, new JSONObject(response.getContentAsString()).getInt("totalIncidentsCount"));

		response = new MockHttpServletResponse();
		new RecentIncidentsExportSummaryServlet().doProcess(request("startDate", "2026-11-01", "endDate", "2026-11-30"), response);
		String csv = response.getContentAsString();
		// The export has one row per app with its incident count, and each incident's report link
		// is built from ou, de, app and ts.
		assertTrue(csv.contains("billing,1,") && csv.contains("shop,1,"), csv);
		assertTrue(csv.contains("yc-report.jsp?ou=" + ou + "&de=" + host + "&app=shop&ts=2026-11-05T09-30-00"), csv);
	}

	@Test
	void processTableSortedSearchedAndTagged() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// CPU_ASCENDING orders the rows by CPU. The positions of each '>' plus pid in the HTML
		// prove that pids 812, 900 and 4120 appear in that order.
		TopTableSorterServlet.doProcess(request("de", host, "app", "shop", "ts", TS1, "orderType", "CPU_ASCENDING"), response);
		String table = new JSONObject(response.getContentAsString()).getString("topTable");
		assertTrue(table.indexOf(">812") < table.indexOf(">900") && table.indexOf(">900") < table.indexOf(">4120"), table);

		response = new MockHttpServletResponse();
		TopDataSearchServlet.doProcess(request("de", host, "app", "shop", "ts", TS1, "searchText", "sshd"), response);
		JSONObject search = new JSONObject(response.getContentAsString());
		assertEquals(new JSONArray("[812]").toString(), search.getJSONArray("pids").toString());

		response = new MockHttpServletResponse();
		// Tags go in separated by ';' and are read back comma-separated; spaces are stripped
		// before comparing.
		new TagServlet().doPost(request("de", host, "app", "shop", "ts", TS1, "tags", "slow;prod"), response);
		assertTrue(response.getContentAsString().contains("slow"), response.getContentAsString());
		assertEquals("slow,prod", StoreMan.readNotes(StoreMan.computeStorageDir(request("de", host, "app", "shop", "ts", TS1),
			com.renvalor.ycrash.entity.Workflow.RCA).toString()).getTags().replace(" ", ""));
	}

	@Test
	void comparison() throws Exception {
		String base = "http://127.0.0.1/yc-report.jsp?ou=" + ou + "&de=" + host + "&app=shop&ts=" + TS1;
		String bench = "http://127.0.0.1/yc-report.jsp?ou=" + ou + "&de=" + host + "&app=billing&ts=" + TS2;
		CompareToolServlet servlet = new CompareToolServlet();
		// init is called by hand because the servlet is built outside a container.
		servlet.init(new MockServletConfig());
		MockHttpServletRequest request = request("baseline", base, "benchmark", bench);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doPost(request, response);
		// On success the servlet forwards to the compare JSP and leaves the CompareReport as a
		// request attribute under RESULT.
		assertEquals("/yc-dashboard-compare-report.jsp", response.getForwardedUrl());
		CompareReport report = (CompareReport) request.getAttribute(CompareToolServlet.RESULT);
		assertEquals(Integer.valueOf(2), report.getCompareReportNetwork().getTcpStates().get("ESTABLISHED").getBaseLineValue());
		assertEquals(Integer.valueOf(1), report.getCompareReportNetwork().getTcpStates().get("TIME_WAIT").getBenchmarkValue());
		// Row 0 of the process comparison holds both top analyses; java() picks pid 4120 from each
		// to check 95 against 40.
		CompareRow processes = report.getCompareReportProcess().getRows().get(0);
		assertEquals(95f, java((TopAnalysisResult) processes.getData().getBaseLineValue()).getCpu(), 0.01);
		assertEquals(40f, java((TopAnalysisResult) processes.getData().getBenchmarkValue()).getCpu(), 0.01);
		assertNotNull(report.getCompareReportStorage());
	}

	/**
	 * Returns the task row of pid 4120; get() throws NoSuchElementException if that pid is missing
	 * from the table.
	 */
	private static TaskTableRow java(TopAnalysisResult result) {
		return result.getTable().stream().filter(row -> row.getProcessId() == 4120).findFirst().get();
	}

	@Test
	void notificationMailForTheMatchingIncident() throws Exception {
		// Polls the mail server's HTTP API on port 8083 for each recipient, up to 50 times at 200
		// ms (10 s), until the list is no longer empty. It then expects one message whose subject
		// names the app and host.
		HttpClient client = HttpClient.newHttpClient();
		for (String to : new String[] {"a-" + ou + "@renvalor.test", "b-" + ou + "@renvalor.test"}) {
			String messages = "[]";
			for (int i = 0; i < 50 && messages.equals("[]"); i++) {
				Thread.sleep(200);
				messages = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8083/api/user/" + to + "/messages/")).build(),
					HttpResponse.BodyHandlers.ofString()).body().trim();
			}
			JSONArray mails = new JSONArray(messages);
			assertEquals(1, mails.length(), messages);
			assertEquals("ycrash incident - billing in " + host + "!", mails.getJSONObject(0).getString("subject"));
		}
	}

	@Test
	void unreadableRulesAreNotOverwritten() throws Exception {
		// A rules file that is not JSON: insert must fail with IllegalStateException and leave the
		// file exactly as it was.
		Path file = Files.writeString(Files.createTempFile("rules", ".txt"), "not json\n");
		// The anonymous subclass points the DAO at the temp file instead of its usual storage
		// path.
		NotificationLSDAO dao = new NotificationLSDAO() {
			@Override
			public String getStoragePath() {
				return file.toString();
			}
		};
		assertThrows(IllegalStateException.class, () -> dao.insert(new NotificationRule("h", "a", List.of("a@renvalor.test"), "true")));
		assertEquals("not json\n", Files.readString(file));
	}

	/**
	 * The month's CSV and the M3 views read StoreMan.defaultOU(), the first folder under ycrash/: they get an
	 * uploadDir of their own (the settings files copied) whose only OU is theirs. Returns the former uploadDir.
	 */
	private static String ownUploadDir() throws Exception {
		String uploadDir = System.getProperty("uploadDir");
		Path dir = Files.createTempDirectory("yc-upload");
		// Only regular files are copied, so the new directory holds no OU folder until the test
		// captures one.
		try (Stream<Path> files = Files.list(Paths.get(uploadDir))) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				Files.copy(file, dir.resolve(file.getFileName()));
			}
		}
		// The property is global to the JVM; callers restore the returned value in finally so
		// later tests see the original directory.
		System.setProperty("uploadDir", dir.toString());
		return uploadDir;
	}

	@Test
	void monthCsv() throws Exception {
		String uploadDir = ownUploadDir();
		try {
			String ou2 = YCTestSupport.newOU();
			YCTestSupport.capture(ou2, "other" + ou2, "shop", TS1);
			YCTestSupport.capture(ou2, "other" + ou2, "cart", TS2);
			// cart gets a second incident on 20 November, so its row counts 2 and the CSV must
			// link that incident.
			YCTestSupport.capture(ou2, "other" + ou2, "cart", "2026-11-20T08-00-00");
			MockHttpServletResponse response = new MockHttpServletResponse();
			// The month export names its attachment yc_2026_11_summary.csv, and its body opens
			// with the month name and year.
			new ExportSummaryServlet().doProcess(request("year", "2026", "month", "11"), response);
			assertEquals("attachment; filename=yc_2026_11_summary.csv", response.getHeader("Content-Disposition"));
			String csv = response.getContentAsString();
			assertTrue(csv.startsWith("November'2026\n") && csv.contains("shop,1,") && csv.contains("cart,2,"), csv);
			assertTrue(csv.contains("yc-report.jsp?ou=" + ou2 + "&de=other" + ou2 + "&app=cart&ts=2026-11-20T08-00-00"), csv);
		} finally {
			System.setProperty("uploadDir", uploadDir);
		}
	}

	@Test
	void m3AppDashboardAndJvmActions() throws Exception {
		String uploadDir = ownUploadDir();
		try {
			String ou3 = YCTestSupport.newOU();
			// The M3 views read a time window, so the metrics are stamped with the current time
			// and queried from one hour before to one hour after it.
			LocalDateTime now = LocalDateTime.now();
			DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss");
			String ts = now.format(format);
			// An incident of ou3 makes it the default OU, under which the M3 views look.
			YCTestSupport.send(ou3, "m3host", "shop", ts, "meta", "hostName=m3host");
			// GC data is sent for pid 4120 and top with no pid. M3FinServlet is then posted with
			// pids=4120, and the dashboard lists that JVM as m3host-4120.
			YCTestSupport.sendM3(ou3, "m3host", "shop", ts, "gc", "4120", YCTestSupport.GC_LOG);
			YCTestSupport.sendM3(ou3, "m3host", "shop", ts, "top", null, YCTestSupport.TOP);
			MockHttpServletRequest m3 = YCTestSupport.request(ou3, "m3host", "shop", ts);
			m3.setParameter("pids", "4120");
			new M3FinServlet().doPost(m3, new MockHttpServletResponse());
			String start = now.minusHours(1).format(format);
			String end = now.plusHours(1).format(format);

			MockHttpServletResponse response = new MockHttpServletResponse();
			M3DashboardAppServlet.doProcess(request("startDate", start, "endDate", end, "app", "shop", "page", "1", "limit", "10"), response);
			JSONObject dashboard = new JSONObject(response.getContentAsString());
			assertTrue(dashboard.getString("metricsTable").contains("m3-actions") && dashboard.getString("metricsTable").contains("m3host-4120"), dashboard.toString());
			// One round of metrics yields one throughput point.
			assertEquals(1, dashboard.getJSONArray("throughPutAvgDataPoints").length(), dashboard.toString());

			response = new MockHttpServletResponse();
			// ts carries the whole window as start, then "to", then end.
			M3ActionsServlet.doProcess(request("JVM", "m3host-4120", "app", "shop", "ts", start + "to" + end), response);
			JSONObject jvm = new JSONObject(response.getContentAsString());
			// pauseTimeJSON and cpuJSON each start with this round's values: the GC fixture's
			// pause and pid 4120's CPU of 95 from the unmodified top.
			assertEquals(4.139, jvm.getJSONArray("pauseTimeJSON").getJSONObject(0).getDouble("y"), 0.001, jvm.toString());
			assertEquals(95.0, jvm.getJSONArray("cpuJSON").getJSONObject(0).getDouble("y"), 0.001, jvm.toString());
			assertEquals(1, jvm.getInt("actions"), jvm.toString());
			assertTrue(jvm.getJSONArray("results").getJSONObject(0).getString("content").contains("ou=" + ou3 + "&de=m3host"), jvm.toString());
		} finally {
			System.setProperty("uploadDir", uploadDir);
		}
	}
}
