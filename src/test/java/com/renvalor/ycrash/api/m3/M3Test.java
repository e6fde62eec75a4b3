/*
 * Checks the M3 continuous-monitoring path. A system-wide top goes to M3ReceiverServlet, then
 * M3FinServlet receives a hyphen-separated pid list and answers which processes to capture. The
 * three fin calls must run in order, because the third expects no action only after the second has
 * asked to capture 4120. A second test writes CPU metrics for a hyphenated app name and reads back
 * the file keys.
 */
package com.renvalor.ycrash.api.m3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.ycrash.YCTestSupport;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Continuous monitoring: top sent to the M3 receiver, the fin packet decides which process to capture, once.
 */
class M3Test {

	@BeforeEach
	void localDisk() {
		StoreMan.setStorageHandler(LocalDiskHandler.getInstance());
	}

	@AfterEach
	void reset() {
		StoreMan.resetStorageHandler();
	}

	/**
	 * Posts the pids list to M3FinServlet and returns only the actions array as JSON text, so
	 * tests compare whole strings such as [] or ["capture 4120"].
	 */
	private static String fin(String ou, String ts, String pids) throws Exception {
		MockHttpServletRequest request = YCTestSupport.request(ou, "host1", "shop", ts);
		request.setParameter("pids", pids);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new M3FinServlet().doPost(request, response);
		return new JSONObject(response.getContentAsString()).getJSONArray("actions").toString();
	}

	@Test
	void busyProcessIsCapturedOnceWithinTwoHours() throws Exception {
		String ou = YCTestSupport.newOU();
		String ts = "2026-12-12T10-15-30";
		assertEquals("true", YCTestSupport.sendM3(ou, "host1", "shop", ts, "top", null, YCTestSupport.TOP));

		// 412 is not a pid in TOP, so nothing is captured. The list "412-4120" includes java 4120,
		// busy at 95% CPU, and yields a capture. Asking again for 4120 yields nothing.
		assertEquals("[]", fin(ou, ts, "412"));
		assertEquals("[\"capture 4120\"]", fin(ou, ts, "412-4120"));
		assertEquals("[]", fin(ou, ts, "4120"));
	}

	@Test
	void hyphenatedAppNameKeepsTheJvmKey() {
		MockHttpServletRequest request = YCTestSupport.request(YCTestSupport.newOU(), "host1", "my-shop", "2026-12-12T10-15-30");
		// Writes CPU 95 and memory 25 for pid 4120 under the app my-shop. The only key read back
		// for the one-hour window must be host1-4120, so the app's hyphen does not leak into the
		// key.
		M3MetricsWriter.writeTopMetrics(request, 95f, 25f, 4120L, "my-shop");
		List<String> dayDir = List.of(StoreMan.computeStorageDir(request, Workflow.M3, false, true).toString());
		assertEquals(Set.of("host1-4120"), M3MetricsReader.getAllFilePaths(dayDir, M3MetricsWriter.CPU_FILENAME_SUFFIX, "2026-12-12T10-00-00", "2026-12-12T11-00-00").keySet());
	}
}
