package com.renvalor.diamondgc.ui;

import com.renvalor.servlet.SignupServlet;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;
import twitter4j.conf.PropertyConfiguration;

/**
 * First step of the Twitter sign-in: gets a request token whose callback is /gc-signup-twitter, keeps the Twitter and
 * the token in the session for that callback, and sends the user to Twitter's authentication page.
 */
public class GCTwitterSignInServlet extends SignupServlet {

	private static final Logger s_logger = LogManager.getLogger(GCTwitterSignInServlet.class);

	@Override
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws Exception {

		try {
			Twitter twitter;
			try (InputStream in = new FileInputStream(new File(FileUtil.getUploadDir(), "twitter4j.properties"))) {
				twitter = new TwitterFactory(new PropertyConfiguration(in)).getInstance();
			}
			RequestToken requestToken = twitter.getOAuthRequestToken(new URL(new URL(request.getRequestURL().toString()), "./gc-signup-twitter").toString());
			request.getSession(true).setAttribute("twitter", twitter);
			request.getSession().setAttribute("requestToken", requestToken);
			// RequestToken.getAuthenticationURL() reads twitter4j's global settings, not these
			response.sendRedirect(twitter.getConfiguration().getOAuthAuthenticationURL() + "?oauth_token=" + requestToken.getToken());
		} catch (Exception e) {
			s_logger.error("Failed to get twitter sign in link: " + ExceptionUtil.getDetails(e));
			UserErrorUtil.setErrorMsgInSession("Sorry! Authentication failed. Please try again later.", request);
			request.getRequestDispatcher("./gc-error.jsp").forward(request, response);
		}
	}
}
