/*
 * Supplies dashboard text: the logged-in user's API key and stored dynamic content looked up by
 * type. getAPIKey reads the session attribute "user", returns the stored key if one exists, and
 * otherwise generates, inserts and returns a new one. Both methods catch every exception and
 * return a fallback string, API_KEY_FAILED or empty, so neither throws to the page.
 */
package com.renvalor.common.dashboard;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.common.servlet.RegistrationServlet;
import com.renvalor.entity.User;
import com.renvalor.framework.acl.KeyGenerator;
import com.renvalor.framework.dc.DynamicContentDAO;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class will be used to render all the dynamic content on dashboard 
 */

public class DashboardBuilder {
	
	private static final Logger s_logger = LogManager.getLogger(DashboardBuilder.class);
	
	public static final String API_KEY_FAILED = "Sorry! Failed to fetch API Key. Please reach us team@vendor.example if the problem persist.";

    public static String getAPIKey(HttpServletRequest request){
    	try {
    		// 1. Retrieve User Object from Session Data
    		User user = (User) request.getSession().getAttribute("user");
    		// A missing session user gets the same message as a database failure.
    		if(user == null) {
    			return API_KEY_FAILED;
    		}
    		
    		// 2. Fetch API Key from the DB
    		APIAccessData apiAccessData = new APIAccessDAO().selectAPIAccessByUserId(user.getUserId());
    		if(apiAccessData != null) {
    			return apiAccessData.getApiKey();
    		}
    		
    		// 3. User is registered, But there is no API Key for the user.
    		String apiKey = KeyGenerator.generateKey();
    		String ipAddress = request.getRemoteAddr();
    		new APIAccessDAO().insert(user.getUserId(), apiKey, RegistrationServlet.DEFAULT_MAX_COUNT, RegistrationServlet.DEFAULT_TIME_PERIOD, ipAddress);
    		return apiKey;
			
    	} catch (Exception e) {
    		s_logger.error("Failed to retrive API - " + ExceptionUtil.getDetails(e));
    		return API_KEY_FAILED;
		}
    }
    
    public static String getDynamicContent(String type) {
    	try {

    		// 1. Check if type is valid
    		if(!StringUtil.isValid(type)) {
    			return "";
    		}
    		
    		String content = new DynamicContentDAO().selectDynamicContentByType(type);
    		return (StringUtil.isValid(content)) ? content : "";
    		
		} catch (Exception e) {
			s_logger.error("Failed to retrive Dynamic Content data - " + ExceptionUtil.getDetails(e));
			return "";
		}
    }

}
