/*
 * Drives TestReceiverServlet against local disk. A top artifact must land as top.txt in the crash
 * record directory. A fin post must lead to a mail containing "ycrash report: " plus the device,
 * which is read back from a local mailbox HTTP API. A second test checks that a storage path given
 * by the caller stays under the key's ou. Each test installs the local-disk handler first and
 * resets it afterwards, so other tests see the default handler.
 */
package com.renvalor.ycrash.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.ycrash.YCTestSupport;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The test receiver stores what it gets and mails the report link on the fin packet (to the team address of
 * mail.properties).
 */
class TestReceiverServletTest {

	@BeforeEach
	void localDisk() {
		StoreMan.setStorageHandler(LocalDiskHandler.getInstance());
	}

	@AfterEach
	void reset() {
		StoreMan.resetStorageHandler();
	}

	/**
	 * Sets one extra parameter on a fresh request() (dt to send an artifact, or fin to close the
	 * capture), posts the body and returns the servlet's answer.
	 */
	private static String post(String ou, String de, String parameter, String value, String body) throws Exception {
		MockHttpServletRequest request = YCTestSupport.request(ou, de, "shop", "2026-12-12T10-15-30");
		request.setParameter(parameter, value);
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new TestReceiverServlet().doPost(request, response);
		return response.getContentAsString();
	}

	@Test
	void storesAndMailsTheReport() throws Exception {
		String ou = YCTestSupport.newOU();
		// The device name is derived from the random ou, so the mail text searched for below can
		// only match this run.
		String de = "test" + ou;
		assertEquals("true", post(ou, de, "dt", "top", YCTestSupport.TOP));
		assertTrue(StoreMan.doesFileExist(TestReceiverServlet.computeCrashRecordDir(YCTestSupport.request(ou, de, "shop", "2026-12-12T10-15-30")) + "top.txt"));

		assertEquals("true", post(ou, de, "fin", "true", "fin"));
		// The mail arrives asynchronously, so the mailbox is polled up to 50 times at 200 ms
		// intervals, about 10 seconds in all, stopping as soon as the expected text appears.
		HttpClient client = HttpClient.newHttpClient();
		String messages = "";
		for (int i = 0; i < 50 && !messages.contains("ycrash report: " + de); i++) {
			Thread.sleep(200);
			messages = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8083/api/user/team@renvalor.test/messages/")).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		}
		assertTrue(messages.contains("ycrash report: " + de));
	}

	@Test
	void pathStaysUnderTheOUOfTheKey() {
		MockHttpServletRequest request = YCTestSupport.request("ou1", "host1", "shop", "2026-12-12T10-15-30");
		// The path parameter is appended below root/ou1/, where ou1 is both the ou parameter and
		// the part of the key before "@".
		request.setParameter(StoreMan.PATH, "analyzer/run1");
		assertEquals(StoreMan.rootDir() + StoreMan.path() + "ou1" + StoreMan.path() + "analyzer/run1", StoreMan.computeStorageDir(request, Workflow.RCA).toString());
	}
}
