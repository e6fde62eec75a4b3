/*
 * Exercises three admin pieces behind the licence gate. The debug servlet either answers JSON or
 * leaves the JSON for its page. The SAML filter, once saml.xml turns it on, sends unsigned
 * requests to the identity provider and passes signed-on sessions. The error tracker writes a row
 * that is then read back from the database. The SAML case rewrites saml.xml and puts it back
 * afterwards.
 */
package com.renvalor.framework.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.App;
import com.renvalor.util.ErrorTrackerUtil;
import com.renvalor.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The debug page's JSON, the SAML redirect when saml.xml turns it on, and error tracking, behind the licence gate.
 */
class AdminPlumbingTest {

	@Test
	void debugJson() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/debug");
		// The mock request does not parse the query string into parameters, so accept=json is set
		// both ways.
		request.setQueryString("accept=json");
		request.setParameter("accept", "json");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new DebugServlet().doGet(request, response);
		JSONObject json = new JSONObject(response.getContentAsString());
		assertTrue(json.has("memory") && json.has("systemProperties"), response.getContentAsString());

		MockHttpServletRequest page = new MockHttpServletRequest("GET", "/debug");
		MockHttpServletResponse forwarded = new MockHttpServletResponse();
		new DebugServlet().doGet(page, forwarded);
		// Without accept, the servlet leaves the JSON as a request attribute for the page instead
		// of writing it.
		assertNotNull(page.getAttribute("JSON_STRING"));
	}

	@Test
	void samlRedirectsToIdentityProvider() throws Exception {
		File saml = new File(FileUtil.getUploadDir(), "saml.xml");
		// The current saml.xml is kept so that the finally block can restore it for other tests.
		byte[] saved = Files.readAllBytes(saml.toPath());
		try {
			Files.writeString(saml.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>"
					+ "<entry key=\"auth.saml\">true</entry>"
					+ "<entry key=\"onelogin.saml2.idp.entityid\">http://idp.test/metadata</entry>"
					+ "<entry key=\"onelogin.saml2.idp.single_sign_on_service.url\">http://idp.test/sso</entry>"
					+ "<entry key=\"onelogin.saml2.idp.certfingerprint\">00112233445566778899aabbccddeeff00112233</entry></properties>\n");
			// The filter's cached SAML setting is reset after the file changes, and again in
			// finally, so the next filter call reads the file anew.
			SAMLFilter.resetIsSAMLEnabled();
			MockHttpServletRequest request = new MockHttpServletRequest("GET", "/gc-index.jsp");
			MockHttpServletResponse response = new MockHttpServletResponse();
			MockFilterChain chain = new MockFilterChain();
			new SAMLFilter().doFilter(request, response, chain);
			// A null request in the chain means the filter stopped the request instead of passing
			// it on.
			assertNull(chain.getRequest(), "no page before sign-on");
			assertTrue(String.valueOf(response.getRedirectedUrl()).startsWith("http://idp.test/sso?SAMLRequest="), response.getRedirectedUrl());

			// Marking single sign-on as done on the same session is what lets the second pass
			// through.
			request.getSession().setAttribute(SAMLFilter.IS_SSO_DONE, Boolean.TRUE);
			new SAMLFilter().doFilter(request, new MockHttpServletResponse(), chain);
			assertNotNull(chain.getRequest(), "a signed-on session passes");
		} finally {
			Files.write(saml.toPath(), saved);
			SAMLFilter.resetIsSAMLEnabled();
		}
	}

	@Test
	void tracksFileErrors() throws Exception {
		// nanoTime in the path makes the row found by the query below the one written by this
		// call.
		String path = "/tmp/broken-" + System.nanoTime() + ".log";
		ErrorTrackerUtil.trackError("unparseable", path, App.GC_EASY);
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement select = cxn.prepareStatement("SELECT msg, product FROM file_error WHERE path = ?")) {
			select.setString(1, path);
			// The result set is not opened in the try header, but it closes with its statement
			// when the try block ends.
			ResultSet row = select.executeQuery();
			assertTrue(row.next());
			assertEquals("unparseable", row.getString("msg"));
			assertEquals(App.GC_EASY.toString(), row.getString("product"));
		}
	}
}
