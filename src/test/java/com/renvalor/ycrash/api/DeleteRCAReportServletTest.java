/*
 * Checks that deleting a stored incident through DeleteRCAReportServlet depends on the password
 * matching the adminPassword system property. Each test first stores one artifact so the
 * incident's directory exists. It then posts a delete with a wrong password and with the right
 * one. After each post it checks whether the directory is still on local disk.
 */
package com.renvalor.ycrash.api;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.ycrash.YCTestSupport;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Deleting an incident needs the admin password.
 */
class DeleteRCAReportServletTest {

	@BeforeEach
	void setUp() {
		// Local disk is used so the test can check the record directory with java.io.File; reset()
		// puts back the default handler.
		StoreMan.setStorageHandler(LocalDiskHandler.getInstance());
		System.setProperty("adminPassword", "s3cret");
	}

	@AfterEach
	void reset() {
		StoreMan.resetStorageHandler();
		// Clearing the property keeps the admin password from reaching test classes that run later
		// in the same JVM.
		System.clearProperty("adminPassword");
	}

	private static JSONObject delete(String ou, String password) throws Exception {
		MockHttpServletRequest request = YCTestSupport.request(ou, "host1", "shop", "2026-12-12T10-15-30");
		// The CSRF parameter is set to the request's own session id, so only the password decides
		// the outcome.
		request.setParameter("yc-csrf-token", request.getSession().getId());
		request.setParameter("password", password);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new DeleteRCAReportServlet().doPost(request, response);
		return new JSONObject(response.getContentAsString());
	}

	@Test
	void deletesWithTheAdminPasswordOnly() throws Exception {
		String ou = YCTestSupport.newOU();
		YCTestSupport.send(ou, "host1", "shop", "2026-12-12T10-15-30", "top", YCTestSupport.TOP);
		File dir = new File(StoreMan.computeStorageDir(YCTestSupport.request(ou, "host1", "shop", "2026-12-12T10-15-30"), Workflow.RCA).toString());

		// optBoolean with a false default counts both an explicit false and a missing status key
		// as a refusal. The directory is checked right after, to prove the refused call deleted
		// nothing.
		assertFalse(delete(ou, "wrong").optBoolean("status", false));
		assertTrue(dir.isDirectory());
		assertTrue(delete(ou, "s3cret").getBoolean("status"));
		assertFalse(dir.exists());
	}
}
