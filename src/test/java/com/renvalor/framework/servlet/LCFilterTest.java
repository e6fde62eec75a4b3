/*
 * Checks that the licence filter turns requests away when no licence is accepted. Each test builds
 * a mock request, runs it through the one shared filter with an empty MockFilterChain, and then
 * inspects the response, the session and the chain. A page request should be forwarded to the
 * error page with a message in the session, and an API call should get a JSON body with a fault
 * reason.
 */
package com.renvalor.framework.servlet;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/**
 * The licence gate with the licence stand-in (which never accepts a licence): a page goes to the
 * error page and an API call gets the JSON error response; neither reaches the filter chain.
 */
class LCFilterTest {

	/**
	 * The filter's config and every request use this one context, so anything the filter puts in
	 * the context during init is visible when requests run.
	 */
	private static final MockServletContext CONTEXT = new MockServletContext();
	private static final LCFilter FILTER = new LCFilter();

	/**
	 * Runs once before all tests, and both tests reuse the one initialised filter, so state the
	 * filter keeps after one call is seen by the next.
	 */
	@BeforeAll
	static void initFilter() throws Exception {
		FILTER.init(new MockFilterConfig(CONTEXT));
	}

	@Test
	void refusesPage() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(CONTEXT, "GET", "/gc-index.jsp");
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();

		FILTER.doFilter(request, response, chain);

		// MockFilterChain records a request only when its doFilter is called, so null means the
		// filter stopped the request.
		assertNull(chain.getRequest(), "the page must not pass the gate");
		assertNotNull(response.getForwardedUrl());
		assertTrue(response.getForwardedUrl().endsWith("error.jsp"), response.getForwardedUrl());
		String error = (String) request.getSession().getAttribute("error");
		// Matching "licen" accepts both "licence" and "license", in any case.
		assertTrue(error != null && error.toLowerCase().contains("licen"), error);
	}

	@Test
	void refusesApiCall() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(CONTEXT, "POST", "/analyzeGC");
		// A well-formed API request with a key and one GC log line as body; the licence check is
		// still expected to refuse it.
		request.setParameter("apiKey", "any-key");
		request.setContent("2024-01-01T00:00:00.000+0000: [GC (Allocation Failure) 1024K->512K(2048K), 0.0100 secs]".getBytes());
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();

		FILTER.doFilter(request, response, chain);

		assertNull(chain.getRequest(), "the API call must not pass the gate");
		assertTrue(response.getContentType().startsWith("application/json"), response.getContentType());
		JsonObject fault = JsonParser.parseString(response.getContentAsString()).getAsJsonObject().getAsJsonObject("fault");
		assertNotNull(fault, response.getContentAsString());
		assertTrue(fault.get("reason").getAsString().toLowerCase().contains("licen"), fault.toString());
	}
}
