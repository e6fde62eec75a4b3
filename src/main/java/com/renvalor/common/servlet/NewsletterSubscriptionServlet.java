/*
 * Subscribes an email address to the newsletter and prints a plain-text result to the response. An
 * unknown address becomes a new user with the subscription on. A known but unsubscribed user has
 * the flag switched on, and an already subscribed user gets ALREADY_SUBSCRIBED. The finally block
 * always prints the message, including the generic error text when the DAO throws.
 */
package com.renvalor.common.servlet;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This servlet registers user as a Newsletter subscriber
 *
 */

public class NewsletterSubscriptionServlet extends HttpServlet {
  private static final Logger s_logger = LogManager.getLogger(NewsletterSubscriptionServlet.class);

  public static final String ALREADY_SUBSCRIBED = "You have already subscribed to the Newsletter";
  public static final String SUCCESS_MESSAGE = "Thanks for subscribing to our newsletter.";

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    try {
      doProcess(request, response);
    } catch (Exception e) {
      s_logger.error("Failed to get newsletter subscrption details: " + ExceptionUtil.getDetails(e));
    }
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    try {
      doProcess(request, response);
    } catch (Exception e) {
      s_logger.error("Failed to get newsletter subscription details: " + ExceptionUtil.getDetails(e));
    }
  }

  public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    String message = null;
    try {
      String emailId = request.getParameter("emailId");
      
      // The return still passes through finally, so this prompt is the text written to the
      // response.
      if(!isInputValid(emailId, message)) {
        message = "Please enter email address";
        return;
      }
      
      UserDAO userDAO = new UserDAO();
      User user = userDAO.selectByEmail(emailId);
      // Both inner branches end with a subscribed user and the same success message.
      if (user == null || !user.isNewsletterSubscription()) {
        if (user == null) {
          User addUser = new User();
          addUser.setEmail(emailId);
          // A new subscriber gets BASIC for both of its user-type fields.
          addUser.setUserType(UserType.BASIC);
          addUser.setFtUserType(UserType.BASIC);
          addUser.setNewsletterSubscription(true);
          userDAO.insert(addUser);
        } else {
          userDAO.updateNewsletterSubscrptionByEmailId(true, emailId);
        }
        message = SUCCESS_MESSAGE;
      } else {
        message = ALREADY_SUBSCRIBED;
      }
    } catch (Exception e) {
      s_logger.error("Failed to send newsletter email to the customer " + ExceptionUtil.getDetails(e));
      message = SignupServletInternal.GENERIC_ERROR;
    } finally {
      response.getWriter().print(message);
    }
  }
  
  /**
   * The result depends on emailId alone; when it returns false the caller sets its own message.
   */
  public static boolean isInputValid(String emailId, String message) throws IOException {
    if(!StringUtil.isValid(emailId)) {
      message = "Please enter email address";
    }
    if (StringUtil.isValid(message)) {
      return Boolean.FALSE;
    }
    return Boolean.TRUE;
  }
}
