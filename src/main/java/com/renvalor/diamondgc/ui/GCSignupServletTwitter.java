/*
 * Completes a Twitter OAuth sign-in. It takes the twitter4j client and request token stored in the
 * session earlier, trades them with the oauth_verifier parameter for an access token, and reads
 * the account's id, email, image and name. When TContext.isTest() is true, those values come from
 * the TContext map instead. The user is found by Twitter id, else found by email and linked by
 * storing the Twitter id, else inserted as a new BASIC user. The user is then logged in and
 * redirected. The type parameter "subscription" selects the subscription page, any other value the
 * dashboard, and any failure forwards to the error page.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.UserType;
import com.renvalor.servlet.SignupServlet;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import twitter4j.Twitter;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class GCSignupServletTwitter extends SignupServlet {
	
	private static final Logger s_logger = LogManager.getLogger(GCSignupServletTwitter.class);
	
	
	@Override
	public void doProcess(HttpServletRequest request,HttpServletResponse response) 
			throws Exception {

		try {
			
			request.getSession(true);

			//Getting Type from the main page
			String type = (request.getParameter("type")!=null)?request.getParameter("type"):"";
			
			UserDAO userDAO = new UserDAO();
			
			String twitterUserId = null;
			String twitterEmail = null;
			String twitterProfileImage = null;
			String twitterUserName = null;

			User twitterUserObject = null;

			// Both attributes must already be in the session outside test mode. If they are
			// absent, the OAuth call below throws and the catch forwards to the error page.
			twitter4j.Twitter twitter = (twitter4j.Twitter)request.getSession().getAttribute("twitter");
			twitter4j.auth.RequestToken requestToken = (RequestToken) request.getSession().getAttribute("requestToken");

			if(!TContext.isTest()) {
				String verifier = request.getParameter("oauth_verifier");
				AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
				twitterUserObject = twitter.verifyCredentials();
				// The numeric id from the access token becomes a decimal string, the form used for
				// the database lookups and the insert.
				twitterUserId = String.valueOf(accessToken.getUserId());
				twitterEmail = twitterUserObject.getEmail();
				twitterProfileImage = twitterUserObject.getOriginalProfileImageURL();
				twitterUserName = twitterUserObject.getName();
				
				s_logger.info("---------------------------------------------------");				
				s_logger.info("accessToken userId: "+accessToken.getUserId());
				s_logger.info("twitterUserObject: "+twitterUserObject);
				s_logger.info("---------------------------------------------------");

			} else {
				twitterUserId = String.valueOf(TContext.getTContext().get("twitterId"));
				twitterEmail = (String) TContext.getTContext().get("twitterEmail");
				twitterProfileImage = (String) TContext.getTContext().get("twitterProfileImage");
				twitterUserName = (String) TContext.getTContext().get("twitterUserName");
			}

			// The same id string is used for this lookup, the link on an email match and the
			// re-read after insert.
			com.renvalor.entity.User user = userDAO.selectByTwitterUserId(twitterUserId);
	    	
			// Step 4: If user does not exist in our system then
			if (user == null) {

				//Step 5: Check if user already exists by email ID
				com.renvalor.entity.User userLookedByEmail =  userDAO.selectByEmail(twitterEmail);

				if(userLookedByEmail != null) {
					// Only the Twitter id changes here; all other arguments are copied back from
					// the row matched by email.
					userDAO.updateByUserId(userLookedByEmail.getLinkedinId(), userLookedByEmail.getEnterprise(), 
							userLookedByEmail.getUserType(), userLookedByEmail.getFtUserType(), userLookedByEmail.getHhUserType(), 
							twitterUserId,userLookedByEmail.getGoogleUserId(), userLookedByEmail.getUserId());
					user = userLookedByEmail;
				} else {
					//Step 6: If new user then insert email and user type into user table.
					// if user does not exists it means its new user
					
					user = new com.renvalor.entity.User();

					user.setEmail(twitterEmail);				
				
					user.setTwitterUserId(twitterUserId);
					user.setUserType(UserType.BASIC);
					user.setFtUserType(UserType.BASIC);
					userDAO.insert(user);
					// The row is re-read so loginInit receives the stored row rather than the
					// object built above.
					user = userDAO.selectByTwitterUserId(twitterUserId);
				}	
			}			
					
			twitterUserName = GCSignupServletLinkedIn.formatName(twitterUserName);
			
			loginInit(user, request);
			// The one-time OAuth objects are removed only after a successful login; if an earlier
			// step throws, they stay in the session.
			request.getSession().removeAttribute("requestToken");
			request.getSession().removeAttribute("twitter");

			// type defaults to "" when the parameter is missing, so this comparison cannot throw.
			if(type.equals("subscription"))
				response.sendRedirect("./gc-subscription.jsp");			
			else						
				response.sendRedirect("./gc-dashboard-web.jsp");
			
		} catch (Exception e) {
			s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));
			UserErrorUtil.setErrorMsgInSession("Sorry! Authentication failed. Please try again later.", request);
			// The session message set above is read by gc-error.jsp.
			request.getRequestDispatcher("./gc-error.jsp").forward(request, response);
		}	
	}
}
