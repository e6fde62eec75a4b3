package com.renvalor.diamondgc.ui;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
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

public class GCSignupServletGoogle extends SignupServlet {
	
	private static final Logger s_logger = LogManager.getLogger(GCSignupServletGoogle.class);
	
	@Override
	public void doProcess(HttpServletRequest request,HttpServletResponse response) 
			throws IOException, ServletException {
		User user = null;

		try {
			request.getSession();
			
			// Step 1: Extract user response from Request Object 
			String googleUserId = request.getParameter("googleUserId");
			String name = request.getParameter("name");
			String emailId = request.getParameter("emailAddress");			
			String profImgUrl = request.getParameter("pictureUrl");
			
			// Step 2a: Validate input against null values
			String error = isInputValid(googleUserId, name, emailId, request);
			
			// Step 2b: If input is invalid. Ask user to re-try authentication.
			if (StringUtil.isValid(error)) {
				UserErrorUtil.setErrorMsgInSession("Sorry, failed to authenticate you. " + error, request);
				response.getWriter().print(Boolean.FALSE);
				return;
			}
			
		    UserDAO userDAO = new UserDAO();
			user = userDAO.selectByGoogleUserId(googleUserId);	
			
			// Step 4: If user does not exist in our system then
			if (user == null) {

				//Step 5: Check if user already exists by email ID
				User userLookedByEmail = userDAO.selectByEmail(emailId);
				
				if(userLookedByEmail != null) {				
					userDAO.updateByUserId(userLookedByEmail.getLinkedinId(), userLookedByEmail.getEnterprise(), 
							userLookedByEmail.getUserType(), userLookedByEmail.getFtUserType(), userLookedByEmail.getHhUserType(), 
							userLookedByEmail.getTwitterUserId(), googleUserId, userLookedByEmail.getUserId());
					user = userLookedByEmail;
				} else {
					//Step 6: If new user then insert email and user type into user table.
					// if user does not exists it means its new user 

					user = new User();				
				
					user.setEmail(emailId);				
					user.setGoogleUserId(googleUserId);
					user.setUserType(UserType.BASIC);
					user.setFtUserType(UserType.BASIC);
					userDAO.insert(user);
					user = userDAO.selectByGoogleUserId(googleUserId);
				}				
			}
			
			loginInit(user, request);
			response.getWriter().print(Boolean.TRUE);
			
		} catch (Exception e) {
			s_logger.error("Failed to Authencticate a user through Linkedin: " + ExceptionUtil.getDetails(e));
			UserErrorUtil.setErrorMsgInSession("Sorry, failed to authenticate you. ", request);
			response.getWriter().print(Boolean.FALSE);
		}
	}
	

	/**
	 * Purpose:
	 *	This method will validate user inputed on the login page.
	 * 	Null value check.
	 *
	 **/
	public static String isInputValid(String googleUserId, String name, String emailId,
														HttpServletRequest httpRequest) {
		
		StringBuilder sb = new StringBuilder();

		try {					
			if (!StringUtil.isValid(googleUserId)) {
				sb.append("Google User Id, ");
			}  
			
			if (!StringUtil.isValid(name)) {
				sb.append("name, ");
			}  
					
			
			if (!StringUtil.isValid(emailId)) {
				sb.append("Email Id, ");
			}  			
			
			if (StringUtil.isValid(sb.toString())) {
				sb.append("is missing");
			}
		} catch (Exception e) {
			s_logger.error("Failed to validate the inputes " + ExceptionUtil.getDetails(e));
		}

		return sb.toString();
	}
}
