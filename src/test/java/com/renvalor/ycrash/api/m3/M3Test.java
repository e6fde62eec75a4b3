package com.renvalor.ycrash.api.m3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.ycrash.YCTestSupport;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;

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

		assertEquals("[]", fin(ou, ts, "412"));
		assertEquals("[\"capture 4120\"]", fin(ou, ts, "412-4120"));
		assertEquals("[]", fin(ou, ts, "4120"));
	}
}
