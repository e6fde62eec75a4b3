/*
 * Drives TrialServlet.doPost with mock requests from one helper and reads each outcome from the
 * RS_STATUS request attribute and the forwarded URL. The first test shows that a failed licence
 * step still stores the user but records no trial. It then inserts a trial row by hand, so a
 * second post meets an existing trial. The second test seeds the block_list table and removes one
 * required field. Both tests write to the shared database.
 */
package com.renvalor.license.servlet;

import static com.renvalor.AcctTestSupport.email;
import static com.renvalor.AcctTestSupport.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.dao.UserDAO;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.license.dao.TrialDAO;
import com.renvalor.util.App;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Trial registration through TrialServlet behind the licence gate: its input, block-list and existing-trial rules.
 */
class TrialServletTest {

	/**
	 * Builds a GC_EASY request with no signed-in user (the null) and every field the servlet reads
	 * filled in. Each test can then drop or change a single field to reach one rule. The captcha
	 * value is the same one the quote test in AccountsTest shows passing.
	 */
	private static MockHttpServletRequest trialRequest(String email) {
		MockHttpServletRequest request = request(App.GC_EASY, null);
		request.setParameter("name", "Trial User");
		request.setParameter("emailId", email);
		request.setParameter("password", "Secret@1");
		request.setParameter("companyName", "TrialCo");
		request.setParameter("phoneNum", "555");
		request.setParameter("g-recaptcha-response", "answer");
		return request;
	}

	/**
	 * The licence tool signs with the PRIVATE_KEY the source holds, a placeholder: no key is made here, so the
	 * trial stops at the licence, after the user is stored; an existing trial row refuses a second registration.
	 */
	@Test
	void trialStopsAtPlaceholderKeyAndRefusesSecondTrial() throws Exception {
		String email = email("trial");
		MockHttpServletRequest request = trialRequest(email);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new TrialServlet().doPost(request, response);

		assertEquals("Failed to create License Key", request.getAttribute("RS_STATUS"));
		assertEquals(App.GC_EASY.trialRegistrationPage(), response.getForwardedUrl());
		// The user row exists even though the licence step failed, which is what gives the second
		// half a userId; the empty select shows that no trial row was written for the failed
		// attempt.
		int userId = new UserDAO().selectByEmail(email).getUserId();
		assertTrue(new TrialDAO().select(userId, App.GC_EASY.toString()).isEmpty());

		// Writing the trial row directly lets the second registration hit the existing-trial rule
		// without needing a working licence step.
		new TrialDAO().insert(userId, App.GC_EASY.toString(), "license/x/license.lic", 0, 14, "127.0.0.1", "key");
		MockHttpServletRequest again = trialRequest(email);
		new TrialServlet().doPost(again, new MockHttpServletResponse());
		assertEquals(TrialServlet.ALREADY_REGISTERED, again.getAttribute("RS_STATUS"));
	}

	@Test
	void refusesBlockedDomainAndMissingFields() throws Exception {
		// The block_list row is written and its connection closed before the servlet runs, so the
		// servlet's own lookup meets it.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement insert = cxn.prepareStatement("INSERT INTO block_list (bad_domain_name) VALUES ('blocked.test')")) {
			insert.execute();
		}
		// Only the domain matters to the block-list rule; nanoTime just gives the local part a new
		// value on each run.
		MockHttpServletRequest request = trialRequest("spammer" + System.nanoTime() + "@blocked.test");
		new TrialServlet().doPost(request, new MockHttpServletResponse());
		assertEquals(TrialServlet.USER_BLACKLISTED, request.getAttribute("RS_STATUS"));

		MockHttpServletRequest missing = trialRequest(email("missing"));
		// Every other field stays valid, so the status names only the missing phone number.
		missing.removeParameter("phoneNum");
		new TrialServlet().doPost(missing, new MockHttpServletResponse());
		assertEquals("Phone Number is missing", missing.getAttribute("RS_STATUS"));
	}
}
