/*
 * Handles a LinkedIn sign-in whose profile fields arrive as request parameters. It checks the
 * required fields, finds or creates the matching user row, emails a sign-in notice and logs the
 * user in through the inherited loginInit. The user is looked up by LinkedIn id first, then by
 * email. An email match is linked by writing this LinkedIn id and company name onto that row,
 * while its other ids and user types are passed back unchanged. The response body is only the text
 * true or false, and each failure also stores a message in the session. formatName is public and
 * is reused by the Twitter sign-in.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.servlet.SignupServlet;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCSignupServletLinkedIn extends SignupServlet {
	
	private static final Logger s_logger = LogManager.getLogger(GCSignupServletLinkedIn.class);
	
	  private static final String PROTECTED_RESOURCE_URL = "http://api.linkedin.com/v1/people/~/connections:(id,first-name,last-name,email-address)";

	
	@Override
	public void doProcess(HttpServletRequest request,HttpServletResponse response) 
			throws IOException, ServletException {
		User user = null;

		try {
			// getSession() with no argument creates a session when none exists, so the error
			// message or login state stored later always has a session to go into.
			request.getSession();
			
			// Step 1: Extract user response from Request Object 
			String linkedinId = request.getParameter("linkedinId");
			String firstName = request.getParameter("firstName");
			String lastName = request.getParameter("lastName");
			String emailId = request.getParameter("emailAddress");			
			String profImgUrl = request.getParameter("pictureUrl");
			String enterprise = request.getParameter("companyName");
								
			
			// Step 2a: Validate input against null values
			String error = isInputValid(linkedinId, firstName, lastName, emailId, request);
			
			// Step 2b: If input is invalid. Ask user to re-try authentication.
			if (StringUtil.isValid(error)) {
				// The error text lists the missing fields, so a request missing the last name and
				// email reads "Sorry, failed to authenticate you. Last Name, Email Id, is
				// missing".
				UserErrorUtil.setErrorMsgInSession("Sorry, failed to authenticate you. " + error, request);
				response.getWriter().print(Boolean.FALSE);
				return;
			}
			
		    UserDAO userDAO = new UserDAO();
			// A returning LinkedIn user is found here and skips both the linking and the insert
			// branches below.
			user = userDAO.selectByLinkedinId(linkedinId);	
			
			// Step 4: If user does not exist in our system then
			if (user == null) {

				//Step 5: Check if user already exists by email ID
				User userLookedByEmail = userDAO.selectByEmail(emailId);
				
				if(userLookedByEmail != null) {				
					// Only the first two arguments come from this request; every other value,
					// including the user id that picks the row, is re-read from the row found by
					// email.
					userDAO.updateByUserId(linkedinId, enterprise, 
							userLookedByEmail.getUserType(), userLookedByEmail.getFtUserType(), userLookedByEmail.getHhUserType(), 
							userLookedByEmail.getTwitterUserId(),userLookedByEmail.getGoogleUserId(), userLookedByEmail.getUserId());
					// This object still holds the values from before the update, so its LinkedIn
					// id and enterprise are the old ones when it reaches loginInit.
					user = userLookedByEmail;
				} else {
					//Step 6: If new user then insert email and user type into user table.
					// if user does not exists it means its new user 

					user = new User();				
				
					user.setEmail(emailId);				
					user.setEnterprise(enterprise);
					user.setLinkedinId(linkedinId);	
					user.setUserType(UserType.BASIC);
					user.setFtUserType(UserType.BASIC);
					// The row is read back by LinkedIn id after the insert, so loginInit gets the
					// stored row rather than the partly filled object built above.
					userDAO.insert(user);
					user = userDAO.selectByLinkedinId(linkedinId);
				}				
			}
			
			String userName = firstName;
			
			// With firstName "ada" and lastName "lovelace" this gives "Ada Lovelace"; a missing
			// part becomes an empty string.
			userName = formatName(firstName);
			
			userName += " " + formatName(lastName);
			
			// Each address gets its own message, and the body carries only the user's email.
			String[] toAddresses = {EmailConfig.supportEmail(), "alerts@notify.example"};
			String subject = "A New User Signed In";
			String userEmail = user.getEmail();
			String body = "Hi, <br/><br/>A new user signed in to the application. Please find user details below: <br/><br/>"  +
							"Email Id: " + userEmail;

			// If any send throws, the remaining sends and the login are skipped, and the catch
			// below answers false.
			for(String toAddress : toAddresses) {
				EmailSender.send(EmailSender.FROM, toAddress, subject, body);				
			}
			
			loginInit(user, request);
			response.getWriter().print(Boolean.TRUE);
			
		} catch (Exception e) {
			// Any exception from the lookups, insert, mail or login ends here, and the client sees
			// the same false as for invalid input.
			s_logger.error("Failed to Authencticate a user through Linkedin: " + ExceptionUtil.getDetails(e));
			UserErrorUtil.setErrorMsgInSession("Sorry, failed to authenticate you. ", request);
			response.getWriter().print(Boolean.FALSE);
		}
	}
	
	/**
	 * Upper-cases only the first character and leaves the rest as given, so "mARY" becomes "MARY".
	 * A null or invalid name gives "".
	 */
	public static String formatName(String name) {
		try {
			if (!StringUtil.isValid(name)) {
				return "";
			}
			
			name = name.substring(0, 1).toUpperCase() + name.substring(1); 
			
			return name;
		} catch (Exception e) {
			s_logger.error("Failed to format the name: "+ name +", because: " + ExceptionUtil.getDetails(e));
		}
		
		// Reached only after an exception, and returns the input unchanged.
		return name;
	}
	
	/**
	 * Purpose:
	 *	This method will validate user inputed on the login page.
	 * 	Null value check.
	 *
	 **/
	public static String isInputValid(String userLinkedinId, String firstName, String lastName, String emailId,
														HttpServletRequest httpRequest) {
		
		// Collects the labels of missing fields in a fixed order. With all four present it returns
		// "", which doProcess treats as valid.
		StringBuilder sb = new StringBuilder();

		try {					
			if (!StringUtil.isValid(userLinkedinId)) {
				sb.append("Linkedin Id, ");
			}  
			
			if (!StringUtil.isValid(firstName)) {
				sb.append("First Name, ");
			}  
					
			
			if (!StringUtil.isValid(lastName)) {
				sb.append("Last Name, ");
			}  
			
			if (!StringUtil.isValid(emailId)) {
				sb.append("Email Id, ");
			}  			
			
			// The suffix is added only when at least one label was appended, so a valid input
			// never gets "is missing".
			if (StringUtil.isValid(sb.toString())) {
				sb.append("is missing");
			}
		} catch (Exception e) {
			s_logger.error("Failed to validate the inputes " + ExceptionUtil.getDetails(e));
		}

		return sb.toString();
	}
}
