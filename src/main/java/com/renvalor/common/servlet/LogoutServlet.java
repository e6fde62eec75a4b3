/*
 * Logs a user out on GET or POST. It removes the REMEMBER_ME cookie and redirects to the app's
 * thank-you page when p=ty is sent, or otherwise to its index page. It then invalidates the
 * existing session if there is one. A failure inside doProcess is logged, saved as a session error
 * message and forwarded to the app's error page. Anything thrown from that handling is logged by
 * doGet or doPost and not passed on.
 */
package com.renvalor.common.servlet;

import com.renvalor.framework.servlet.RememberSessionFilter;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogoutServlet extends HttpServlet {
  private static final Logger s_logger = LogManager.getLogger(LogoutServlet.class);

  /**
   * Link and query values for the thank-you variant of logout; isThankyouPage compares against
   * literals equal to PAGE_NAME and THANK_YOU_PAGE.
   */
  public static final String LOGOUT_URL = "./logout";
  public static final String PAGE_NAME = "p";
  public static final String THANK_YOU_PAGE = "ty";
  public static final String PAGE_THANK_YOU_PARAMETER = "p=ty";

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    try {
      doProcess(request, response);
    } catch (Exception e) {
      s_logger.error("Failed to get twitter sign in link: " + ExceptionUtil.getDetails(e));
    }
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    try {
      doProcess(request, response);
    } catch (Exception e) {
      s_logger.error("Failed to get twitter sign in link: " + ExceptionUtil.getDetails(e));
    }
  }

  public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    try {
      RememberSessionFilter.removeCookie(response, "REMEMBER_ME");
      String redirectPage = isThankyouPage(request) ? App.getApp(request).thankyouPage()
          : App.getApp(request).indexPage();
      s_logger.info("redirectPage - " + redirectPage);
      response.sendRedirect(redirectPage);

      // getSession(false) avoids creating a session only to destroy it; a request with no session
      // skips invalidation.
      HttpSession session = request.getSession(Boolean.FALSE);
      if (session != null) {
        s_logger.info(session.getId() + " invalidating Session");
        session.invalidate();
      }
    } catch (Exception e) {
      s_logger.error("Failed to logout the user: " + ExceptionUtil.getDetails(e));
      UserErrorUtil.setErrorMsgInSession("Sorry! Failed to logout.", request);
      String errorPage = App.getApp(request).errorPage();
      request.getRequestDispatcher(errorPage).forward(request, response);
    }
  }

  /**
   * Any value other than exactly "ty", including a missing p parameter or one that differs in
   * case, sends the user to the index page.
   */
  protected static boolean isThankyouPage(HttpServletRequest request) {
    try {
      String pageName = request.getParameter("p");
      if (StringUtil.isValid(pageName) && pageName.equals("ty")) {
        return Boolean.TRUE;
      }
    } catch (Exception e) {
      s_logger.error("Failed to determine whether it's thank you page: " + ExceptionUtil.getDetails(e));
    }
    return Boolean.FALSE;
  }
}
