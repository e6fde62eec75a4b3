package com.renvalor.ycrash.ui;

import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.dao.NotificationLSDAO;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.OperationType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotificationServlet extends HttpServlet {
	private final static Logger s_logger = LogManager.getLogger(NotificationServlet.class);

	public static final String OPERATION = "operation";
	public static final String ID = "id";
	public static final String HOST = "host";
	public static final String APP = "app";
	public static final String EMAILS = "emails";
	public static final String ACTIVE_STATUS = "isActive";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {

			String operationParam = request.getParameter(OPERATION);
			String id = request.getParameter(ID);
			String hostName = request.getParameter(HOST);
			String appName = request.getParameter(APP);
			String emails = request.getParameter(EMAILS);
			String isActive = request.getParameter(ACTIVE_STATUS);

			/* Return at this point if operation is not valid */
			if (!StringUtil.isValid(operationParam)) {
				return;
			}

			List<String> emailList = new ArrayList<>();
			NotificationLSDAO dao = new NotificationLSDAO();
			OperationType operation = OperationType.getOperationType(operationParam);

			/* Providing the default values */
			response.setContentType("application/text");
			switch (operation) {

				/* NOTIFICATION CREATION */
				case CREATE:
					if (validateEmails(emails, response)) {

						/* Getting the list of valid emails from the string */
						emailList = addEmails(emails);

						/* Inserting the record into the store */
						dao.insert(new NotificationRule(hostName, appName, emailList, "true"));

						/* Setting success if record is inserted successfully */
						response.getWriter().write("success");
					}
					break;

					/* NOTIFICATION UPDATE */
				case UPDATE:
					if (StringUtil.isValid(id) && validateEmails(emails, response)) {

						/* Getting the list of valid emails from the string */
						emailList = addEmails(emails);

						/* Updating the record in the store */
						dao.update(new NotificationRule(Integer.valueOf(CodecUtil.base64Decode(id)), hostName, appName, emailList, isActive));

						/* Setting success if record is updated successfully */
						response.getWriter().write("success");
					}
					break;

					/* NOTIFICATION DELETE */
				case DELETE:
					/* Deleting the record from the store */
					dao.delete(Integer.valueOf(CodecUtil.base64Decode(id)));

					/* Setting success if record is deleted successfully */
					response.getWriter().write("success");
					break;

					/* Enabling or disabling a particular notification */
				case STATUS:
					/* Updating the status of the record in the store */
					dao.updateStatus(Integer.valueOf(CodecUtil.base64Decode(id)), isActive);

					/* Setting success if status of the record is updated successfully */
					response.getWriter().write("success");
					break;
				default:
					break;
			}
		} catch (Exception e){
			s_logger.error("Failed to update the notification details: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Iterates through the list of emails and adds it into the ArrayList - this will be helpful
	 * while updating and creating notification.
	 * @param emails
	 * @return List<String> (List of emails)
	 * @throws IOException
	 */
	public static List<String> addEmails(String emails) throws IOException {
		List<String> emailList = new ArrayList<>();
		// Same separators as accepted by validateEmails
		String[] allEmails = emails.contains(";") ? emails.split(";") : emails.split(",");
		for(String email : allEmails){
			emailList.add(email.trim());
		}
		return emailList;
	}

	/**
	 * Validates the given email Id format and returns boolean value.
	 * @param emails
	 * @param response
	 * @return Boolean Value
	 * @throws IOException
	 */
	public static boolean validateEmails(String emails, HttpServletResponse response) throws IOException {
		StringBuilder wrongFormatEmails = new StringBuilder();

		if(StringUtil.isValid(emails)){
			String[] allEmails = null;
			if (emails.contains(";")){
				allEmails = emails.split(";");
			} else {
				allEmails = emails.split(",");
			}

			// Validating each email id.
			for(String email : allEmails){
				if(!SignupServletInternal.validateEmail(email.trim())){
					wrongFormatEmails.append(email + ",");
				}
			}
			if(wrongFormatEmails.toString().length() != 0){
				response.getWriter().write("<i class=\"fa fa-times\" aria-hidden=\"true\"></i> " + wrongFormatEmails.toString().substring(0, wrongFormatEmails.length() - 1) + " not valid Email Id!");
				return false;
			}
			return true;
		}
		response.getWriter().write("<i class=\"fa fa-times\" aria-hidden=\"true\"></i> Email is missing!");
		return false;
	}
}
