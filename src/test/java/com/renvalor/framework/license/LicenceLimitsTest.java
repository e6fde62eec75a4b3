/*
 * Calls the licence checks directly for a fresh user under a licence that grants no offering.
 * Upload limits, API quotas and the named-user check all accept, while concurrent sessions are
 * refused. A second case creates an API key for a user and writes it into the key registry file.
 * It reloads the registry and checks that the API check accepts that key and refuses others. Both
 * shared files and context values are put back in finally blocks.
 */
package com.renvalor.framework.license;

import static com.renvalor.AcctTestSupport.email;
import static com.renvalor.AcctTestSupport.newUser;
import static com.renvalor.AcctTestSupport.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dashboard.DashboardBuilder;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.entity.User;
import com.renvalor.framework.acl.KeyRegistry;
import com.renvalor.framework.acl.KeyRegistryFileLoader;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.util.App;
import com.renvalor.util.FileUtil;
import com.renvalor.util.TContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The licence limits called directly (behind the gate) with the licence stand-in, which grants no offering, and
 * an API key made for a user and accepted by the API check once registered.
 */
class LicenceLimitsTest {

	@Test
	void limitsWithoutFreeOffering() throws Exception {
		User user = newUser(email("limit"), "Secret@1");
		MockHttpServletRequest request = request(App.GC_EASY, user);
		// getUsageCount reads the upload count from this context value, which is cleared in
		// finally so it does not linger in later code.
		TContext.getTContext().put("fileUploadcount", 99);
		try {
			assertEquals(99, UserLimitPE.getUsageCount(user, App.GC_EASY, ReportType.WEB));
			// A usage of 99 is still accepted because monthly limits belong to the FREE offering
			// alone.
			assertTrue(UserLimitPE.accept(request, App.GC_EASY, ReportType.WEB, Boolean.TRUE), "only the FREE offering has monthly limits");
		} finally {
			TContext.clear();
		}
		// Any key passes here, since API quotas are checked only for the FREE offering.
		request.setParameter("apiKey", "any-key");
		assertTrue(APILicenseLimit.accept(request), "API quotas apply to the FREE offering only");
		assertEquals(UserLicenseLimit.NAMED, UserLicenseLimit.getUserLicenseType(), "node-locked.json lists no IP");
		assertTrue(UserLicenseLimit.accept(request, new MockHttpServletResponse()));
		assertFalse(ConcurrentLicense.isSessionWithInLimit(request), "the stand-in licence grants no concurrent user");
	}

	@Test
	void apiKeyCreatedAndAccepted() throws Exception {
		MockHttpServletRequest request = request(App.GC_EASY, newUser(email("apikey"), "Secret@1"));
		// The first call creates and stores a key; the second must return that same key rather
		// than make a new one.
		String key = DashboardBuilder.getAPIKey(request);
		assertEquals(key, DashboardBuilder.getAPIKey(request), "the stored key is returned again");

		File registry = new File(FileUtil.getUploadDir(), "key-registry.xml");
		// The registry's bytes are kept so that the finally block can write them back and reload
		// them for later tests.
		byte[] saved = Files.readAllBytes(registry.toPath());
		try {
			// A properties XML file with one entry mapping the new key to the name test.
			Files.writeString(registry.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
					+ "<properties><entry key=\"" + key + "\">test</entry></properties>\n");
			// The registry is read from the file only on init, so the write above takes effect
			// only after this call.
			KeyRegistryFileLoader.init();
			assertTrue(KeyRegistry.exists());
			MockHttpServletRequest api = new MockHttpServletRequest("POST", "/analyzeGC");
			api.setParameter("apiKey", key);
			assertTrue(BaseAPIServlet.isAuthorized(api, new MockHttpServletResponse(), AcceptType.JSON, "gceasyResponse").isAuthorized());
			api.setParameter("apiKey", "unknown-key");
			MockHttpServletResponse refused = new MockHttpServletResponse();
			// An unknown key is refused, and the response body carries a fault message in JSON.
			assertFalse(BaseAPIServlet.isAuthorized(api, refused, AcceptType.JSON, "gceasyResponse").isAuthorized());
			assertTrue(refused.getContentAsString().contains("fault"), refused.getContentAsString());
		} finally {
			Files.write(registry.toPath(), saved);
			KeyRegistryFileLoader.init();
		}
	}
}
