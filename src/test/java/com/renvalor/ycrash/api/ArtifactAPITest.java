/*
 * Runs the top, vmstat and df analyzer servlets on the canned outputs of YCTestSupport and checks
 * the numbers they return as JSON. One further test sends a thread dump through the receiver and
 * reads it back through yc-reader. Each call gets a fresh ou, so runs never share stored data.
 */
package com.renvalor.ycrash.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.framework.api.APIServlet;
import com.renvalor.ycrash.YCTestSupport;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The top, vmstat and df analyzer APIs on outputs made for the test.
 */
class ArtifactAPITest {

	/**
	 * Posts the raw artifact text as the body of a fresh request() and returns the servlet's
	 * answer; no dt parameter is set.
	 */
	private static String call(APIServlet servlet, String body) throws Exception {
		MockHttpServletRequest request = YCTestSupport.request(YCTestSupport.newOU(), "host1", "shop", "2026-12-12T10-15-30");
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doPost(request, response);
		return response.getContentAsString();
	}

	@Test
	void topAnalysis() throws Exception {
		JSONObject result = new JSONObject(call(new TopDataServlet(), YCTestSupport.TOP));
		assertEquals(120, result.getInt("totalTasks"));
		assertEquals(2, result.getInt("totalUsers"));
		// 60 equals the 55 us plus 5 sy of the %Cpu line, and 75 equals 6000000 used over 8000000
		// total memory.
		assertEquals(60.0, result.getDouble("overallCPU"), 0.01);
		assertEquals(75.0, result.getDouble("overallMemory"), 0.01);
		JSONArray table = result.getJSONArray("table");
		assertEquals(3, table.length());
		JSONObject top = null;
		// Picks the row with the highest cpu instead of relying on table order. With TOP that is
		// pid 4120 at 95.0, whose state S maps to SLEEPING.
		for (int i = 0; i < table.length(); i++) {
			if (top == null || table.getJSONObject(i).getDouble("cpu") > top.getDouble("cpu")) {
				top = table.getJSONObject(i);
			}
		}
		assertEquals(4120, top.getLong("processId"));
		assertEquals("java", top.getString("command"));
		assertEquals("SLEEPING", top.getString("processStatus"));
	}

	@Test
	void vmstatAverages() throws Exception {
		JSONObject result = new JSONObject(call(new VMStatDataServlet(), YCTestSupport.VMSTAT));
		JSONObject averages = result.getJSONObject("averages");
		// Each average is the mean of the two samples: r is (2+4)/2, free is (1000000+800000)/2
		// and us is (40+60)/2. The cs series keeps both raw values in sample order.
		assertEquals(3.0, averages.getDouble("r"), 0.001);
		assertEquals(900000.0, averages.getDouble("free"), 0.001);
		assertEquals(50.0, averages.getDouble("us"), 0.001);
		assertEquals(new JSONArray("[200,300]").toString(), result.getJSONObject("series").getJSONArray("cs").toString());
	}

	@Test
	void diskUsage() throws Exception {
		JSONArray result = new JSONArray(call(new DFDataServlet(), YCTestSupport.DF));
		assertEquals(2, result.length());
		assertEquals("/dev/sda1", result.getJSONObject(0).getString("fileSystem"));
		// 92160000 of 102400000 blocks is 90% used, which leaves 10% available.
		assertEquals(90.0, result.getJSONObject(0).getDouble("used"), 0.001);
		assertEquals(10.0, result.getJSONObject(0).getDouble("available"), 0.001);
		assertEquals("/dev/shm", result.getJSONObject(1).getString("mountedOn"));
	}

	@Test
	void windowsDiskUsage() throws Exception {
		// A Windows disk listing. C: has 25769803776 free of 107374182400 bytes, so 76% is used,
		// and 107374182400 is exactly 100 GiB, shown as "100.0gb". The D: row has no sizes and
		// yields no entry.
		JSONArray result = new JSONArray(call(new DFDataServlet(), "Caption  FreeSpace     Size\nC:       25769803776  107374182400\nD:\n"));
		assertEquals(1, result.length());
		assertEquals("C:", result.getJSONObject(0).getString("fileSystem"));
		assertEquals(76.0, result.getJSONObject(0).getDouble("used"), 0.001);
		assertEquals("100.0gb", result.getJSONObject(0).getString("total"));
	}

	@Test
	void readerFindsTheThreadDumpSentForAProcess() throws Exception {
		MockHttpServletRequest request = YCTestSupport.request(YCTestSupport.newOU(), "host1", "shop", "2026-12-12T10-15-30");
		request.setParameter("dt", "td");
		request.setParameter("pid", "4120");
		request.setContent(YCTestSupport.THREAD_DUMP.getBytes(StandardCharsets.UTF_8));
		new YCReceiverServlet().doPost(request, new MockHttpServletResponse());
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The same request object, still carrying dt=td, pid=4120 and the same ou, de, app and ts,
		// goes to the reader, so it looks up exactly what the receiver just stored.
		new YCReaderServlet().doPost(request, response);
		assertTrue(response.getContentAsString().contains("worker-1"), response.getContentAsString());
	}
}
