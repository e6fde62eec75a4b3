package com.renvalor.servlet;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * create a user account from the signup form
 */
public class SignupServletInternal extends SignupServlet {
	private static final Logger s_logger = LogManager.getLogger(SignupServletInternal.class);
	public static final String SIGNIN_TYPE = "signinType";
	public static final String PARAM_TERMS = "terms";
	public static final String RS_STATUS = "RS_STATUS";
	public static final String EMAIL_REGEX = "^[\\w-\\+]+(\\.[\\w]+)*@" + "[\\w-]+(\\.[\\w]+)*(\\.[a-z]{2,4})$";
	public static final String CROSS_ICON = "<i class=\"fa fa-times\" aria-hidden=\"true\" style=\"color:red;\"></i>";
	private static final String PASSWORD_PATTERN = "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%]).{6,20})";

	public static final String RQ_PARAM_NAME = "name";
	public static final String RQ_PARAM_EMAILID = "emailId";
	public static final String RQ_PARAM_PASSWORD = "password";
	public static final String RQ_PARAM_COMPANY_NAME = "companyName";

	@Override
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			App.getApp(request);
			String userName = request.getParameter(RQ_PARAM_NAME);
			String emailId = request.getParameter(RQ_PARAM_EMAILID);
			String password = request.getParameter(RQ_PARAM_PASSWORD);
			String companyName = request.getParameter(RQ_PARAM_COMPANY_NAME);
			String terms = request.getParameter(PARAM_TERMS);
			if (!isInputValid(userName, emailId, password, companyName, terms, request)) {
				return;
			}
			boolean isRegistered = register(userName, emailId, password, companyName, terms, request);
			if (isRegistered) {
				response.getWriter().print(Boolean.TRUE);
			} else
				response.getWriter().print(GENERIC_ERROR);
		} catch (Exception e) {
			response.getWriter().print(e.getMessage());
			s_logger.error("Failed to create the user: " + ExceptionUtil.getDetails(e));
		}
	}

	/*
	 * function to check all the parameter are validated or not, if not throw
	 * appropriate exception
	 */
	public static boolean isInputValid(String userName, String emailId, String password, String companyName,
			String terms, HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		if (!StringUtil.isValid(userName)) {
			builder.append("Please enter name.");
		}

		if (!StringUtil.isValid(emailId)) {
			builder.append((builder.length() > 0 ? ", " : "") + "Please enter email address");
		}

		if (!StringUtil.isValid(password)) {
			builder.append((builder.length() > 0 ? ", " : "") + "Please enter password");
		}
		if (!StringUtil.isValid(companyName)) {
			builder.append((builder.length() > 0 ? ", " : "") + "Please enter company");
		}
		if (!StringUtil.isValid(terms)) {
			builder.append((builder.length() > 0 ? ", " : "") + "Please accept terms & conditions");
		}
		String errText = builder.toString();
		if (StringUtil.isValid(errText)) {
			throw new IllegalArgumentException(errText);
		}
		return Boolean.TRUE;
	}

	public static final String PASSWORD_BY_RESET = "Email Id is already registered. Please set your password through 'Forgot password'";

	public static final String GENERIC_ERROR = "Failed to process the request. Please reach to "
			+ EmailConfig.supportEmail() + "";

	/*
	 * function to (create new user or Update partial user's detail) or
	 * (throw error message "Email Id is already registered" if password is
	 * present; a partial user without password sets it through the forgot password mail)
	 */
	public boolean register(String userName, String email, String password, String companyName, String terms,
			HttpServletRequest request) {
		return register(userName, email, password, companyName, terms, Boolean.FALSE, request);
	}

	public boolean register(String userName, String email, String password, String companyName, String terms,
			boolean isTest, HttpServletRequest request) {

		if (!StringUtil.isValid(userName)) {
			throw new IllegalArgumentException("Name is missing");
		}
		if (!StringUtil.isValid(email)) {
			throw new IllegalArgumentException("Email is missing");
		}

		if (!validateEmail(email)) {
			throw new IllegalArgumentException("Email is not valid");
		}

		if (!StringUtil.isValid(password)) {
			throw new IllegalArgumentException("Password is missing");
		}
		if (!StringUtil.isValid(companyName)) {
			throw new IllegalArgumentException("Company is missing");
		}
		if (!StringUtil.isValid(terms)) {
			throw new IllegalArgumentException("Terms & conditions is missing");
		}

		App.getApp(request);
		UserDAO userDAO = new UserDAO();
		// check if user already exists
		User user = userDAO.selectByEmail(email);
		String hashedPwd = CodecUtil.passwordHash(password);
		if (user != null) {
			if (user.getName() == null && user.getEnterprise() == null) {
				userDAO.updateNameAndEnterpriseByUserId(userName, companyName, user.getUserId());
			}
			if (user.getPassword() == null) {
				// Only the reset mail proves the email is the caller's: no password is set and nobody signed in here
				throw new IllegalArgumentException(PASSWORD_BY_RESET);
			}
			throw new IllegalArgumentException("Email Id is already registered");
		}
		// creating a new user
		User addUser = new User();
		addUser.setName(userName);
		addUser.setEmail(email);
		addUser.setPassword(hashedPwd);
		addUser.setEnterprise(companyName);
		addUser.setUserType(UserType.BASIC);
		addUser.setFtUserType(UserType.BASIC);

		try {
			userDAO.insert(addUser);
		} catch (Exception e) {
			throw new IllegalArgumentException(GENERIC_ERROR);
		}
		user = userDAO.selectByEmail(email);
		loginInit(user, request);
		return Boolean.TRUE;
	}

	/*
	 * function to validate email, return true if success
	 */
	public static boolean validateEmail(String email) {
		Pattern pattern = Pattern.compile(EMAIL_REGEX, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/*
	 * Function to validate password return true if password is valid !!!
	 * Minimum length of password should be 6 chars and Maximum length should be
	 * 20. It should contain atleast one digit. It should containatleast one
	 * lower case and one upper case alphabets. It should contain atleast one
	 * special character which includes @#$%.
	 */
	public static boolean passwordValidator(String password) {
		try {
			Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
			Matcher matcher = pattern.matcher(password);
			return matcher.matches();
		} catch (Exception e) {
			s_logger.error("Failed to validate password pattern: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
}
