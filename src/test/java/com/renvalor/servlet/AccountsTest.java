/*
 * Exercises account servlets directly with mock requests built by AcctTestSupport.request for the
 * GC_EASY app. Results are checked through the DAOs, the session and mails(). One request is often
 * posted several times with parameters changed between posts, so each step sees the session the
 * previous one left. Cases cover sign-up and sign-in, the remember-me filter, password reset by
 * mailed link, logout, profile and newsletter, and quotes behind a captcha. They also cover GC
 * thresholds, social sign-ups, a sign-in through serveStandIn, and the support servlets that fetch
 * and remove the support user.
 */
package com.renvalor.servlet;

import static com.renvalor.AcctTestSupport.email;
import static com.renvalor.AcctTestSupport.mails;
import static com.renvalor.AcctTestSupport.newUser;
import static com.renvalor.AcctTestSupport.request;
import static com.renvalor.AcctTestSupport.serveStandIn;
import static com.renvalor.AcctTestSupport.stopStandIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.servlet.GetQuoteServlet;
import com.renvalor.common.servlet.LogoutServlet;
import com.renvalor.common.servlet.NewsletterSubscriptionServlet;
import com.renvalor.common.servlet.UpdatePersonnelDetailsServlet;
import com.renvalor.common.servlet.UserServlet;
import com.renvalor.dao.GCThresholdDAO;
import com.renvalor.dao.ResetPasswordKeyDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.diamondgc.ui.GCSignupServletGoogle;
import com.renvalor.diamondgc.ui.GCSignupServletLinkedIn;
import com.renvalor.diamondgc.ui.GCSignupServletTwitter;
import com.renvalor.diamondgc.ui.GCTwitterSignInServlet;
import com.renvalor.diamondgc.ui.ThresholdServlet;
import com.renvalor.entity.User;
import com.renvalor.framework.servlet.RememberSessionFilter;
import com.renvalor.stubs.TwitterStub;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Account jobs, each through its servlet behind the licence gate, against MariaDB and GreenMail.
 */
class AccountsTest {

	/**
	 * Setting the method to POST makes HttpServlet.service dispatch to doPost; the same request
	 * object can be posted again and keeps its parameters and session.
	 */
	private static MockHttpServletResponse post(javax.servlet.http.HttpServlet servlet, MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		request.setMethod("POST");
		servlet.service(request, response);
		return response;
	}

	@Test
	void signupCreatesUserAndSignsIn() throws Exception {
		String email = email("signup");
		MockHttpServletRequest request = request(App.GC_EASY, null);
		request.setParameter("name", "New User");
		request.setParameter("emailId", email);
		request.setParameter("password", "Secret@1");
		request.setParameter("companyName", "Acme");
		request.setParameter("terms", "on");
		// A successful sign-up answers the text "true" and leaves the new user in the request's
		// session.
		assertEquals("true", post(new SignupServletInternal(), request).getContentAsString());
		User user = new UserDAO().selectByEmail(email);
		assertTrue(CodecUtil.matchesPasswordHash("Secret@1", user.getPassword()), "stored salted, not as MD5");
		assertEquals(user.getUserId(), ((User) request.getSession().getAttribute("user")).getUserId());
		// Signing in reuses the same request, so the email and password are already set.
		assertEquals("true", post(new SignInServletInternal(), request).getContentAsString());
		assertNotNull(new GCThresholdDAO().selectByUserId(user.getUserId()), "GC sign-in stores the default thresholds");

		// A fresh request with the same parameters must be refused, because the email now exists.
		MockHttpServletRequest again = request(App.GC_EASY, null);
		again.addParameters(request.getParameterMap());
		assertEquals("Email Id is already registered", post(new SignupServletInternal(), again).getContentAsString());
		request.removeParameter("companyName");
		// The original request is posted again without companyName; its email is already
		// registered, yet the reply names the missing company, so that check comes first.
		assertTrue(post(new SignupServletInternal(), request).getContentAsString().contains("Please enter company"));
	}

	@Test
	void signinChecksPasswordAndRemembers() throws Exception {
		String email = email("signin");
		User user = newUser(email, "Secret@1");
		MockHttpServletRequest request = request(App.GC_EASY, null);
		request.setParameter("emailId", email);
		request.setParameter("password", "Wrong@1");
		// A wrong password returns WRONG_PASSWORD and puts no user in the session.
		assertEquals(SignInServletInternal.WRONG_PASSWORD, post(new SignInServletInternal(), request).getContentAsString());
		assertNull(request.getSession().getAttribute("user"));

		request.setParameter("password", "Secret@1");
		request.setParameter("rememberMe", "true");
		MockHttpServletResponse response = post(new SignInServletInternal(), request);
		assertEquals("true", response.getContentAsString());
		Cookie cookie = response.getCookie("REMEMBER_ME");
		assertNotNull(cookie);
		// The REMEMBER_ME cookie value is the key selectByCookieId uses to find the same user.
		assertEquals(user.getUserId(), new UserDAO().selectByCookieId(cookie.getValue()).getUserId());

		// The remembered user is put back in a new session on a user page.
		MockHttpServletRequest page = new MockHttpServletRequest("GET", "/gc-dashboard.jsp");
		page.setServletPath("/gc-dashboard.jsp");
		// The page request carries only the cookie and no session user.
		page.setCookies(cookie);
		MockFilterChain chain = new MockFilterChain();
		new RememberSessionFilter().doFilter(page, new MockHttpServletResponse(), chain);
		// A non-null request in the chain means the filter passed the page on.
		assertNotNull(chain.getRequest());
		assertEquals(user.getUserId(), ((User) page.getSession().getAttribute("user")).getUserId());

		request.setParameter("emailId", email("nobody"));
		// The password is correct here, so the EMAIL_NOT_FOUND reply comes from the unknown
		// address alone.
		assertEquals(SignInServletInternal.EMAIL_NOT_FOUND, post(new SignInServletInternal(), request).getContentAsString());
	}

	@Test
	void rememberFilterLetsFirstVisitorThrough() throws Exception {
		MockHttpServletRequest page = new MockHttpServletRequest("GET", "/gc-pricing-info.jsp");
		page.setServletPath("/gc-pricing-info.jsp");
		MockFilterChain chain = new MockFilterChain();
		new RememberSessionFilter().doFilter(page, new MockHttpServletResponse(), chain);
		assertNotNull(chain.getRequest(), "a page needing no user passes without a session");
	}

	@Test
	void forgotAndResetPassword() throws Exception {
		String email = email("forgot");
		User user = newUser(email, "Secret@1");
		MockHttpServletRequest request = request(App.GC_EASY, null);
		// The forgot-password servlet reads "emailid" in lower case, unlike the "emailId" used by
		// sign-up.
		request.setParameter("emailid", email);
		assertTrue(post(new ForgotPasswordServlet(), request).getContentAsString().contains(email));
		// The stored reset key is looked up by user id and the app's name string.
		int key = new ResetPasswordKeyDAO().selectByUserId(user.getUserId(), App.GC_EASY.toString());
		// The mail is quoted-printable, so soft line breaks ("=" before CRLF) are removed and
		// "=3D" is turned back into "=" before the link is searched.
		String mail = mails(email).getJSONObject(0).getString("mimeMessage").replace("=\r\n", "").replace("=3D", "=");
		// Groups 1, 2 and 3 capture the id, key and a values of the reset link.
		Matcher link = Pattern.compile("/reset-password-link\\?id=([^&]+)&key=([^&]+)&a=([^>\\s]+)").matcher(mail);
		assertTrue(link.find(), mail);
		// The key in the link is the stored key number in Base64, so decoding it gives back that
		// number.
		assertEquals(String.valueOf(key), CodecUtil.base64Decode(link.group(2)));

		MockHttpServletRequest reset = request(App.GC_EASY, null);
		reset.setParameter("userId", link.group(1));
		// Encoding key + 1 gives a well-formed key that differs from the stored one.
		reset.setParameter("key", CodecUtil.base64Encode(String.valueOf(key + 1)));
		reset.setParameter("password", "Changed@2");
		reset.setParameter("confirm_password", "Changed@3");
		// With both a wrong key and unequal passwords the reply is the mismatch message, so the
		// passwords are compared before the key.
		assertTrue(post(new ResetPasswordServlet(), reset).getContentAsString().contains("doesn't match"));
		reset.setParameter("confirm_password", "Changed@2");
		assertEquals(ResetPasswordServlet.FAILED_RESET_PASSWORD, post(new ResetPasswordServlet(), reset).getContentAsString(), "a key that no mail carried");
		reset.setParameter("key", link.group(2));
		// With the mailed key the reset succeeds, and the new password must match the stored hash.
		post(new ResetPasswordServlet(), reset);
		assertTrue(CodecUtil.matchesPasswordHash("Changed@2", new UserDAO().select(user.getUserId()).getPassword()));

		request.setParameter("emailid", email("unknown"));
		assertEquals("Sorry! Your account doesn't exist", post(new ForgotPasswordServlet(), request).getContentAsString());
	}

	@Test
	void logoutClearsSession() throws Exception {
		MockHttpServletRequest request = request(App.GC_EASY, newUser(email("logout"), "Secret@1"));
		MockHttpServletResponse response = post(new LogoutServlet(), request);
		assertEquals(App.GC_EASY.indexPage(), response.getRedirectedUrl());
		// getSession(false) is tried first so a removed session is not recreated; otherwise the
		// existing session must be invalid.
		assertTrue(((org.springframework.mock.web.MockHttpSession) request.getSession(false)) == null
				|| ((org.springframework.mock.web.MockHttpSession) request.getSession()).isInvalid());
	}

	@Test
	void profileNewsletterAndUserId() throws Exception {
		String email = email("profile");
		User user = newUser(email, "Secret@1");
		MockHttpServletRequest request = request(App.GC_EASY, user);
		request.setParameter("name", "Renamed");
		request.setParameter("companyName", "NewCo");
		request.setParameter("phoneNum", "12345");
		// The update must reach both the database row and the user object held in the session.
		assertEquals(UpdatePersonnelDetailsServlet.SUCCESS, post(new UpdatePersonnelDetailsServlet(), request).getContentAsString());
		User updated = new UserDAO().select(user.getUserId());
		assertEquals("Renamed", updated.getName());
		assertEquals("12345", ((User) request.getSession().getAttribute("user")).getPhoneNum());

		String reader = email("news");
		MockHttpServletRequest news = request(App.GC_EASY, null);
		news.setParameter("emailId", reader);
		// Subscribing an unknown address creates a user row flagged for the newsletter.
		post(new NewsletterSubscriptionServlet(), news);
		assertTrue(new UserDAO().selectByEmail(reader).isNewsletterSubscription());
		news.setParameter("name", "Reader");
		news.setParameter("password", "Secret@1");
		news.setParameter("companyName", "Acme");
		news.setParameter("terms", "on");
		// The same request then signs up that address with full details; the reply is
		// PASSWORD_BY_RESET rather than a new account.
		assertEquals(SignupServletInternal.PASSWORD_BY_RESET, post(new SignupServletInternal(), news).getContentAsString());
		assertNull(news.getSession().getAttribute("user"), "signing up to a subscriber's email proves no ownership");

		MockHttpServletRequest lookup = request(App.GC_EASY, null);
		lookup.setParameter("emailId", email);
		// UserServlet answers the user id as plain text for the given email.
		assertEquals(String.valueOf(user.getUserId()), post(new UserServlet(), lookup).getContentAsString());
	}

	@Test
	void quoteNeedsCaptchaAndIsStored() throws Exception {
		String email = email("quote");
		MockHttpServletRequest request = request(App.GC_EASY, null);
		request.setParameter("name", "Buyer");
		request.setParameter("emailId", email);
		request.setParameter("country", "NZ");
		request.setParameter("phoneNum", "555");
		request.setParameter("noOfSeats", "5");
		// With the response "fail" the captcha check rejects the quote, sets the message attribute
		// and forwards back to the quote page.
		request.setParameter("g-recaptcha-response", "fail");
		MockHttpServletResponse response = post(new GetQuoteServlet(), request);
		assertEquals("Captcha verification failed", request.getAttribute("message"));
		assertEquals(App.GC_EASY.quotePage(), response.getForwardedUrl());

		request.setParameter("g-recaptcha-response", "answer");
		// With "answer" the quote is expected to be stored, flagged by RS_STATUS, and mailed to
		// the sales address with the buyer's email.
		post(new GetQuoteServlet(), request);
		assertEquals(Boolean.TRUE, request.getAttribute("RS_STATUS"));
		assertTrue(mails("sales@company.example").toString().contains(email));
	}

	@Test
	void thresholdAndSocialSignups() throws Exception {
		User user = newUser(email("threshold"), "Secret@1");
		MockHttpServletRequest request = request(App.GC_EASY, user);
		request.setParameter("pausetime", "2.5");
		request.setParameter("throughput", "95");
		post(new ThresholdServlet(), request);
		// The pausetime text "2.5" is stored as the float pause-time limit 2.5f.
		assertEquals(2.5f, new GCThresholdDAO().selectByUserId(user.getUserId()).getPauseTimeLimit());

		String email = email("google");
		MockHttpServletRequest google = request(App.GC_EASY, null);
		// System.nanoTime makes the social user id vary between runs.
		google.setParameter("googleUserId", "g" + System.nanoTime());
		google.setParameter("name", "Goo Gle");
		google.setParameter("emailAddress", email);
		assertEquals("true", post(new GCSignupServletGoogle(), google).getContentAsString());
		assertEquals(email, ((User) google.getSession().getAttribute("user")).getEmail());

		String linkedinEmail = email("linkedin");
		MockHttpServletRequest linkedin = request(App.GC_EASY, null);
		linkedin.setParameter("linkedinId", "l" + System.nanoTime());
		linkedin.setParameter("firstName", "Link");
		linkedin.setParameter("lastName", "Edin");
		linkedin.setParameter("emailAddress", linkedinEmail);
		linkedin.setParameter("companyName", "LinkCo");
		assertEquals("true", post(new GCSignupServletLinkedIn(), linkedin).getContentAsString());
		assertEquals(linkedinEmail, ((User) linkedin.getSession().getAttribute("user")).getEmail());
		// This sign-up also mails the alerts address with the new user's email.
		assertTrue(mails("alerts@notify.example").toString().contains(linkedinEmail));
	}

	@Test
	void twitterSignInThroughStandIn() throws Exception {
		// serveStandIn serves TwitterStub under /twitter with the named properties file;
		// stopStandIn runs in finally even when an assertion fails.
		serveStandIn("/twitter", new TwitterStub(), "twitter4j.properties");
		try {
			int[] userIds = new int[2];
			// Each round goes from sign-in page to redirect to callback, and the user ids of both
			// rounds are compared at the end.
			for (int i = 0; i < 2; i++) {
				MockHttpServletRequest request = request(App.GC_EASY, null);
				request.setRequestURI("/gc-twitter-signin");
				MockHttpServletResponse page = post(new GCTwitterSignInServlet(), request);
				HttpURLConnection twitter = (HttpURLConnection) new URL(page.getRedirectedUrl()).openConnection();
				// Redirects are not followed, so the Location header of the first response, the
				// callback URL, can be read.
				twitter.setInstanceFollowRedirects(false);
				URI callback = URI.create(twitter.getHeaderField("Location"));
				assertEquals("/gc-signup-twitter", callback.getPath());
				MockHttpServletRequest back = request(App.GC_EASY, null);
				// The callback request shares the sign-in request's session, so whatever the
				// sign-in step stored there is available to GCSignupServletTwitter.
				back.setSession(request.getSession());
				// Each query pair is split at its first '=', so "x=a=b" gives name x and value
				// a=b; values are used without URL decoding.
				for (String pair : callback.getQuery().split("&")) {
					back.setParameter(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
				}
				assertEquals("./gc-dashboard-web.jsp", post(new GCSignupServletTwitter(), back).getRedirectedUrl());
				User user = (User) back.getSession().getAttribute("user");
				assertEquals("1001", user.getTwitterUserId());
				userIds[i] = user.getUserId();
			}
			assertEquals(userIds[0], userIds[1], "a second sign-in finds the same row");
		} finally {
			stopStandIn();
		}
	}

	@Test
	void supportServletsFindAndRemoveTestUser() throws Exception {
		String support = com.renvalor.framework.notification.EmailConfig.supportEmail();
		User user = new UserDAO().selectByEmail(support);
		// The support user is reused if present and created otherwise, so the fetch servlet has a
		// row to find.
		user = user != null ? user : newUser(support, "Secret@1");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// doGet is called directly, bypassing service and the post helper.
		new com.renvalor.test.FetchTestUserIdServlet().doGet(new MockHttpServletRequest(), response);
		assertEquals(user.getUserId(), new JSONObject(response.getContentAsString()).getInt("userId"));
		// Removing the test user must leave no row for the support email.
		new com.renvalor.test.RemoveTestUserServlet().doGet(new MockHttpServletRequest(), new MockHttpServletResponse());
		assertNull(new UserDAO().selectByEmail(support));
	}
}
