/*
 * Uploads a zip holding meta-info.txt and top.out through BundleUploadServlet on local-disk
 * storage, then follows the results link back to the stored incident. The form's appName must
 * override the one in the bundle's meta file, while hostName comes from the bundle. top.out must
 * be kept as top.txt, and a manual-upload tag must be added.
 */
package com.renvalor.ycrash.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.ycrash.YCTestSupport;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPart;

/**
 * A capture bundle uploaded by hand: its files become one incident, named by the app name given in the form.
 */
class BundleUploadTest {

	@BeforeEach
	void localDisk() {
		// Each test stores to local disk, and the handler is reset afterwards so later tests get
		// the default again.
		StoreMan.setStorageHandler(LocalDiskHandler.getInstance());
	}

	@AfterEach
	void reset() {
		StoreMan.resetStorageHandler();
	}

	private static byte[] bundle() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("capture/meta-info.txt"));
			// appName here is old-name, so reading back checkout below shows that the form field
			// wins.
			zip.write("hostName=web7\nprocessId=4120\nappName=old-name\n".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("capture/top.out"));
			zip.write(YCTestSupport.TOP.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	@Test
	void bundleBecomesAnIncident() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-bundle-upload");
		request.getSession().setAttribute("apiKey", YCTestSupport.KEY);
		// The CSRF token must equal the session id.
		request.setParameter("yc-csrf-token", request.getSession().getId());
		request.setParameter("appName", "checkout");
		request.setParameter("tags", "prod");
		MockPart part = new MockPart("bundleFile", "bundle.zip", bundle());
		request.addPart(part);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new BundleUploadServlet().doPost(request, response);
		JSONObject answer = new JSONObject(response.getContentAsString());
		assertTrue(answer.getBoolean("status"), answer.toString());

		MockHttpServletRequest record = new MockHttpServletRequest();
		// Copies the results URL's query into a fresh request so computeStorageDir resolves the
		// same directory the upload used.
		for (String parameter : URI.create(answer.getString("results")).getQuery().split("&")) {
			String[] pair = parameter.split("=");
			record.setParameter(pair[0], pair[1]);
		}
		String dir = StoreMan.computeStorageDir(record, Workflow.RCA).toString();
		assertEquals("checkout", StoreMan.readMetaData(dir).getAppName());
		assertEquals("web7", StoreMan.readMetaData(dir).getHostName());
		// The manual upload tag is not sent in the form, so the servlet must have added it.
		assertTrue(StoreMan.readNotes(dir).getTags().contains("manual upload"));
		assertTrue(StoreMan.doesFileExist(dir + "top.txt"));
	}
}
