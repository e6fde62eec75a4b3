/*
 * User-facing error and session-expiry texts, many of them HTML fragments, plus helpers that store
 * a message under the "error" attribute and then send the user to an App's error page. The routing
 * helpers log the message and put it in the session first, so it is still there when the error
 * page handles a later request. getErrorMessage reads that key back from the request attribute,
 * then the request parameter, then the session, and finally from an exception. The session-expiry
 * helpers pick sign-in wording by App, taken from an argument, from the session's "application"
 * attribute, or from App.getApp.
 */
package com.renvalor.util;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.servlet.RememberSessionFilter;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every member is static and every store or read goes through the same "error" key, so the setters
 * and getErrorMessage must keep using that exact name.
 */
public class UserErrorUtil extends BaseUserErrorUtil {
  /**
   * Each routing method logs the message here at error level before storing it, so the log records
   * the error even when the redirect or forward later fails.
   */
  public static final Logger s_logger = LogManager.getLogger(UserErrorUtil.class);

  /**
   * Holds HTML markup, so it shows as a clickable sign-in link only where the page writes it
   * without escaping.
   */
  public static final String SIGN_IN =
      "To see the requested page, please <a href='gc-signin-modal.jsp' type='button' "
          + "class='hover-details' data-toggle='modal' data-target='#signin_modal'><u>sign in</u></a>.";
  /**
   * sessionExpiredMsg appends this to SESSION_EXPIRED for FAST_THREAD, which gives the same shape
   * as SESSION_EXPIRED_SIGN_IN but with the ft modal link.
   */
  public static final String FT_SIGN_IN =
      "To see the requested page, please <a href='ft-signin-modal.jsp' type='button' "
          + "class='hover-details' data-toggle='modal' data-target='#signin_modal'><u>sign in</u></a>.";

  public static final String UNABLE_TO_HANDLE_REQUEST = "Sorry, we are unable to handle your request!";
  /**
   * The trailing space matters because SIGN_IN-style text is concatenated straight after it.
   */
  public static final String SESSION_EXPIRED = "Sorry, your session has expired. ";
  public static final String REC_DISCALIMER =
      "(<b>CAUTION:</b> Please do thorough testing before implementing below recommendations.)";
  public static final String UPLOAD_AGAIN = "If you would like to view the report, please upload your file once again!";
  /**
   * Spelled out in full instead of built as SESSION_EXPIRED + UPLOAD_AGAIN, so editing either part
   * does not change this text.
   */
  public static final String SESSION_EXPIRED_NEW_UPLOAD =
      "Sorry, your session has expired. If you would like to view the report, please upload your file once again!";
  /**
   * Same text as SESSION_EXPIRED + SIGN_IN written as one literal; keep both in step when wording
   * changes.
   */
  public static final String SESSION_EXPIRED_SIGN_IN =
      "Sorry, your session has expired. To see the requested page, please <a href='gc-signin-modal.jsp' type='button' "
          + "class='hover-details' data-toggle='modal' data-target='#signin_modal'><u>sign in</u></a>.";

  // error msgs
  public static final String GENERIC_ERROR = "Failed to handle your request";
  public static final String REPORT_SHARING_FAILED = "Failed to share the Report";
  /**
   * The GC, FT and HD upload-failure texts below repeat this text word for word and then add a
   * product-specific purchase sentence.
   */
  public static final String FAILED_TO_UPLOAD_YOUR_FILE =
      "Failed to upload your file. It's caused because of one of the following reasons:<br/>"
      + "<ol><li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>"
      + "<li> You are using old version of the browser. Try a different browser or newer version</li>"
      + "<li> File size is very large.</li></ol><br/>";
  public static final String FILE_DELETED = "Unable to find Report file. Is this file deleted?";
  public static final String FAILED_TO_UNCOMPRESS =
      "Failed to uncompress the file. Make sure properly compressed (*.zip, *.gzip) file is uploaded. "
      + "If not upload the file with out compression.";
  public static final String PARSING_FAILED = "File not recognized. Please check whether you uploaded right file.";
  public static final String GC_PARSING_FAILED =
      "GC Log format not recognized. Please check whether you uploaded right GC log file.";

  public static final String REFRESH_NOT_SUPPORTED =
      "It looks like Refresh button is clicked. We don't support Refresh on this page, in respect to our green architecture. If you would like to view the report, please upload your file once again!";

  public static final String THREAD_DUMP_UPLOADED =
      "You have uploaded <b>Thread dump</b> instead of GC Log. Please upload GC Log.";
  public static final String GC_PARSING_FAILED_COMPRESSED_FORMAT =
      "GC Log format not recognized. Failed to read the compressed file format you have sent. "
      + "We only support .zip, .gz, .xz, .lzma, .tgz, .z, .lz4, .sz, .deflate, compressed file formats.";
  public static final String GC_UNSUPPORTED_FORMAT =
      "It looks like you have uploaded .hprof files. They don't contain GC Logs";
  public static final String UNABLE_RECOGNIZE_EVEN_ONE_LINE =
      "Unable to parse any line in the log file. Please check format of the GC log file.";
  public static final String FAILED_TO_UPLOAD_YOUR_GC_FILE =
      "Failed to upload your file. It's caused because of one of the following reasons:<br/>"
      + "<ol><li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>"
      + "<li> You are using old version of the browser. Try a different browser or newer version</li>"
      + "<li> File size is very large.</li></ol><br/>We recommend you to purchase <a href=\"pricing.jsp\"><u>\"Pro\" or "
      + "\"Pro++\" or \"Enterprise\" version</u></a>";

  /**
   * Starts in lower case with "purchase" because it is a sentence fragment;
   * RECOMMEND_FT_ENTERPRISE is the same offer as a full sentence.
   */
  public static final String FT_MARKETING_TEXT =
      "purchase <a href=\"pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy 10x faster, secure, unlimited report "
      + "archival and unlimited file size uploads";
  public static final String RECOMMEND_FT_ENTERPRISE =
      "We recommend you to purchase <a href=\"pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy 10x faster, "
      + "secure, unlimited report archival and unlimited file size uploads";

  public static final String THREAD_PARSING_FAILED =
      "Thread Dump format not recognized. Please check whether you have uploaded correct file. "
      + "Here are the <a href='https://blog.fastthread.io/2016/06/06/how-to-take-thread-dumps-7-options/' "
      + "target='_blank'>options to capture Thread dump</a> in correct format.";
  public static final String UNABLE_TO_READ = "Unable to read the file, check whether contents in the file are valid";
  public static final String THREAD_PARSING_FAILED_COMPRESSED_FORMAT =
      "Thread Dump format not recognized. Failed to read the compressed file format you have sent. "
      + "We only support .zip, .gz, .xz, .lzma, .tgz, .z, .lz4, .sz, .deflate, compressed file formats.";
  public static final String FT_UNSUPPORTED_FORMAT =
      "It looks like you have uploaded .hprof files. They don't contain Thread dumps";
  public static final String FAILED_TO_UPLOAD_YOUR_FT_FILE =
      "Failed to upload your file. It's caused because of one of the following reasons:<br/>"
      + "<ol><li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>"
      + "<li> You are using old version of the browser. Try a different browser or newer version</li>"
      + "<li> File size is very large.</li></ol><br/>We recommend you to purchase <a href=\"pricing.jsp\"><u>'Enterprise "
      + "Edition'</u></a> to enjoy 10x faster, secure, unlimited report archival and unlimited file size uploads";
  public static final String ERROR_1001 = "Thread Dumps are not uploaded";

  public static final String HH_MARKETING_TEXT =
      "purchase <a href=\"heap-pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy 10x faster, secure, unlimited report "
      + "archival and unlimited file size uploads";
  public static final String RECOMMEND_HH_ENTERPRISE =
      "We recommend you to purchase <a href=\"heap-pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy 10x faster, "
      + "secure, unlimited report archival and unlimited file size uploads";

  /**
   * getSession(true) creates a session if none exists, and a null value removes the attribute
   * under the Servlet API, so a later getErrorMessage no longer finds it there.
   */
  public static void clearSessionError(HttpServletRequest request) {
    HttpSession session = request.getSession(true);
    session.setAttribute("error", null);
  }

  /**
   * Creates a session when none exists, so it works even on a user's first request.
   */
  public static void setErrorMsgInSession(String errorMessage, HttpServletRequest request) {
    HttpSession session = request.getSession(true);
    session.setAttribute("error", errorMessage);
  }

  /**
   * A request attribute lasts only for this request: a forward still sees it but a redirect drops
   * it. getErrorMessage checks it before the session value.
   */
  public static void setErrorMsgInRequest(String errorMessage, HttpServletRequest request) {
    request.setAttribute("error", errorMessage);
  }

  /**
   * sendRedirect makes the browser issue a new request, so only the session copy of the message
   * reaches the error page.
   */
  public static void redirectErrorPage(String errorMessage, HttpServletRequest request, HttpServletResponse response, App app)
      throws IOException, ServletException {
    s_logger.error(errorMessage);
    setErrorMsgInSession(errorMessage, request);
    response.sendRedirect(app.errorPage());
  }

  /**
   * Writes the string returned by app.errorPage() into the response body instead of navigating, so
   * the client receives the page path as text.
   */
  public static void routeToErrorPage(String errorMessage, HttpServletRequest request, HttpServletResponse response, App app)
      throws IOException, ServletException {
    s_logger.error(errorMessage);
    setErrorMsgInSession(errorMessage, request);
    response.getWriter().write(app.errorPage());
  }

  /**
   * A null app falls back to App.NO_APP. The server-side forward keeps the same request, so both
   * the session and the request can supply the message to the error page.
   */
  public static void routeToErrorPage(String errorMessage, ServletContext servletContext, HttpServletRequest request,
                                      HttpServletResponse response, App app)
      throws IOException, ServletException {
    if (app == null) {
      app = App.NO_APP;
    }
    s_logger.error(errorMessage);
    setErrorMsgInSession(errorMessage, request);
    servletContext.getRequestDispatcher(app.errorPage()).forward(request, response);
  }

  /**
   * When TContext.isTest() is true, the message is still logged and stored in the session, but no
   * forward happens and the response is left untouched.
   */
  public static void routeToTestFriendlyErrorPage(String errorMessage, HttpServletRequest request,
                                                  HttpServletResponse response, App app) throws IOException, ServletException {
    if (app == null) {
      app = App.NO_APP;
    }
    s_logger.error(errorMessage);
    setErrorMsgInSession(errorMessage, request);
    if (!TContext.isTest()) {
      request.getServletContext().getRequestDispatcher(App.fwdFriendlyURL(app.errorPage())).forward(request, response);
    }
  }

  /**
   * setHeader replaces any earlier Cache-Control value, and addHeader then adds a second
   * Cache-Control header. An Expires date of 0 is the epoch, which marks the response as already
   * stale.
   */
  public static void clearBrowserCache(HttpServletResponse response) {
    try {
      HttpServletResponse httpResponse = (HttpServletResponse) response;
      httpResponse.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
      response.addHeader("Cache-Control", "post-check=0, pre-check=0");
      httpResponse.setHeader("Pragma", "no-cache");
      httpResponse.setDateHeader("Expires", 0);
    }
    catch (Exception e) {
      s_logger.error("Failed to clear browser cache: " + e);
    }
  }

  /**
   * Returns the first non-null value in this order: request attribute, request parameter, session
   * attribute, then the exception. For example, with a request attribute "Bad" and a session value
   * "Old", the result is "Bad". If any lookup throws, the error is logged and whatever was found
   * so far is returned, possibly null.
   */
  public static String getErrorMessage(HttpServletRequest request, Throwable exception) {
    String errorMsg = null;
    try {
      errorMsg = (String)request.getAttribute("error");
      if (errorMsg == null) {
        errorMsg = request.getParameter("error");
        if (errorMsg == null) {
          // getSession() without an argument creates a session when none exists.
          errorMsg = (String)request.getSession().getAttribute("error");
          if (errorMsg == null && exception != null) {
            // A message that is just a loadable class name, such as "java.io.IOException", says
            // nothing to the user. In that case errorMsg stays null before extractMessageAlone
            // runs.
            if (!isThrowable(exception.getMessage())) {
              errorMsg = exception.getMessage();
            }
            errorMsg = extractMessageAlone(errorMsg);
          }
        }
      }
    }
    catch (Exception e) {
      s_logger.error("Failed to retrieve error message: " + ExceptionUtil.getDetails(e));
    }
    return errorMsg;
  }

  // True when the message is just the name of a loadable class
  public static boolean isThrowable(String message) {
    try {
      // Class.forName also loads and initializes the named class. A null message or an unknown
      // name throws here and gives false.
      Class.forName(message);
    }
    catch (Exception e) {
      return false;
    }
    return true;
  }

  public static final String EXCEPTION_MSG = "Exception: ";

  /**
   * Equals 11, the length of "Exception: ", and is handed to plough together with the marker.
   */
  public static final int EXCEPTION_MSG_LEN = EXCEPTION_MSG.length();

  // Returns the text following "Exception: ", or the original message when there is none
  public static String extractMessageAlone(String message) {
    try {
      String messageOnly = ParserUtil.plough(message, EXCEPTION_MSG, EXCEPTION_MSG_LEN);
      // When plough's result fails StringUtil.isValid, or plough throws, the caller gets the
      // untouched message back.
      if (!StringUtil.isValid(messageOnly)) {
        return message;
      }
      return messageOnly;
    }
    catch (Exception e) {
      return message;
    }
  }

  public static final String GENERIC_SIGN_IN_ERROR_MSG = "Sorry, it looks like your session has expired. Please sign in again.";

  /**
   * A null product is looked up from the session's "application" attribute, creating a session if
   * needed. If neither gives an App, or the attribute is not an App and the cast throws, the
   * generic sign-in text is returned.
   */
  public static String getSessionExpMessage(App product, HttpServletRequest request) {
    try {
      if (product == null) {
        product = (App)request.getSession(true).getAttribute("application");
        if (product == null) {
          return GENERIC_SIGN_IN_ERROR_MSG;
        }
      }
      // Only GC_EASY and FAST_THREAD get a product-specific modal link; every other App value
      // falls through to GENERIC_SIGN_IN_ERROR_MSG.
      switch (product) {
        case GC_EASY:
          return "Sorry, it looks like your session has expired. " +
                 "Please <a href=\"gc-signin-modal.jsp\" data-toggle=\"modal\" class=\"hover-details\" " +
                 "data-target=\"#signin_modal\"><u>sign in</u></a> again.";
        case FAST_THREAD:
          return "Sorry, it looks like your session has expired. " +
                 "Please <a href=\"ft-signin-modal.jsp\" class=\"hover-details\" data-toggle=\"modal\" " +
                 "data-target=\"#signin_modal\"><u>sign in</u></a> again.";
      }
      return GENERIC_SIGN_IN_ERROR_MSG;
    }
    catch (Exception e) {
      s_logger.error("Failed to compute getSessionExpMessage(): " + ExceptionUtil.getDetails(e));
    }
    return GENERIC_SIGN_IN_ERROR_MSG;
  }

  /**
   * A null request gives the plain SESSION_EXPIRED text.
   */
  public static String sessionExpiredMsg(HttpServletRequest request) {
    if (request == null) {
      return SESSION_EXPIRED;
    }
    // The sign-in link is added only when RememberSessionFilter.isUserDataNeeded accepts the
    // request and App.getApp finds GC_EASY or FAST_THREAD. For example, GC_EASY yields
    // SESSION_EXPIRED_SIGN_IN, and any other app yields SESSION_EXPIRED alone.
    if (RememberSessionFilter.isUserDataNeeded(request)) {
      App app = App.getApp(request);
      if (app == null) {
        return SESSION_EXPIRED;
      }
      switch (app) {
        case GC_EASY:
          return SESSION_EXPIRED_SIGN_IN;
        case FAST_THREAD:
          return SESSION_EXPIRED + FT_SIGN_IN;
      }
    }
    return SESSION_EXPIRED;
  }

  /**
   * Chosen once when the class is initialized, from AppOffering. Enterprise and enterprise-hosted
   * offerings get advice to raise -Xmx in the launch script, and all others get a
   * trial-registration link.
   */
  public static final String INCREASE_XMX =
      (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted())?
          "Heap Dump is too large to process, please increase -Xmx value in launch-heaphero.sh (or launch-heaphero.bat) file."
          :
          "Heap Dump is too large to process, download <a href=\"heap-trial-registration.jsp\" target=\"_blank\" style=\"color:#FB4D2A;"
          + "text-decoration:underline;\"><u>Enterprise Edition</u></a> and run tool locally.";

  public static final String FILE_CORRUPTED =
      "Heap Dump file is corrupted. Please make sure to upload files in correct format.";
  public static final String IBM_NOT_SUPPORTED =
      "It looks like you have uploaded IBM heap dumps. We don't support IBM heap dumps yet! Sorry for the inconvenience.";
  public static final String HH_ONLY_BIN_SUPPORTED =
      "We support only binary format heap dumps. Text format heap dumps are NOT supported. Sorry for the inconvenience.";
  public static final String HEAP_PARSING_FAILED =
      "Heap Dump format not recognized. Please check whether you have uploaded correct file. "
          + "Here are the <a href='https://blog.fastthread.io/2016/06/06/how-to-take-thread-dumps-7-options/' "
          + "target='_blank'>options to capture heap dump</a> in correct format.";
  /**
   * Uses the same upload-failure text as FAILED_TO_UPLOAD_YOUR_FILE but links to heap-pricing.jsp,
   * like the HH marketing texts.
   */
  public static final String FAILED_TO_UPLOAD_YOUR_HD_FILE =
      "Failed to upload your file. It's caused because of one of the following reasons:<br/>"
          + "<ol><li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>"
          + "<li> You are using old version of the browser. Try a different browser or newer version</li>"
          + "<li> File size is very large.</li></ol><br/>We recommend you to purchase <a href=\"heap-pricing.jsp\"><u>"
          + "'Enterprise Edition'</u></a> to enjoy 10x faster, secure, unlimited report archival and unlimited file size uploads";
}
