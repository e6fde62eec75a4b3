/*
 * Handles a quote request form. doPost hands each request to doProcess, which checks the required
 * fields, caps comments at 1000 characters and verifies the captcha when required. It then stores
 * the quote through QuoteDAO and emails the details unless the request is flagged as a test.
 * Outcomes go onto the request as RS_STATUS and a message under MSG. The finally block forwards to
 * the app's quote page unless the isTest attribute is true. Emails are filled by TextBuilder from
 * templates whose @{...} placeholders receive values mapped by name, with user-typed values
 * HTML-escaped first.
 */
package com.renvalor.common.servlet;

import com.renvalor.common.dao.QuoteDAO;
import com.renvalor.common.entity.Status;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.App;
import com.renvalor.util.CaptchaVerifier;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This servlet gets the quote from the subscription form. It records the
 * customer's name, email, quantity they are interested in and email the
 * information
 *
 */

public class GetQuoteServlet extends HttpServlet {
  private static final Logger s_logger = LogManager.getLogger(GetQuoteServlet.class);

  public static final String CONGRATS_MSG = "We will email you the pricing details shortly. Thanks for reaching out!";
  /**
   * Built once when the class loads, so the support address shown is whatever
   * EmailConfig.supportEmail() returned at that moment.
   */
  public static final String FAILED_MSG = "Sorry! Failed to send you pricing details. Kindly send a email to <a href="
      + EmailConfig.supportEmail() + " target=\"_blank\" class=\"underline\">" + EmailConfig.supportEmail()
      + "</a> asking for quote!. Thank you.";
  /**
   * Request attribute name under which every outcome message of this servlet is stored for the
   * page to show.
   */
  public static final String MSG = "message";
  public static final String JOBROLE = "jobRole";
  public static final String COUNTRY = "country";
  public static final String NUMBER_OF_SEATS = "noOfSeats";
  public static final String INTERSETED_IN_API = "interestedInAPI";
  public static final String QUOTE_SUBJECT = "Enterprise Edition Quote";
  public static final String SUBJECT_SUFFIX = " Customer Info";
  public static final String NUMBER_OF_FILES = "10,000";
  public static final String QUOTE_AMOUNT = "$500";
  public static final String QUOTE_UNLIMITED_AMOUNT = "$1000";
  public static final String GC_PRODUCT_TITLE = "<a href='https://gc-analyzer.example' target='_blank'>GCeasy</a>  - Universal GC Log analyzer";
  public static final String FT_PRODUCT_TITLE = "<a href='https://thread-analyzer.example' target='_blank'>FastThread</a> - Universal thread dump analyzer";
  public static final String HH_PRODUCT_TITLE = "<a href='https://heap-analyzer.example' target='_blank'>HeapHero</a> - Powerful Heap dump analysis tool";
  public static final String SIGNATURE_NAME = "Alex Morgan";
  
  /**
   * Captcha checking is on by default; the one-argument constructor lets a caller turn it off.
   */
  private boolean isCaptchaRequired = Boolean.TRUE;
  
  public GetQuoteServlet() {
  }
  
  public GetQuoteServlet(boolean isCaptchaRequired) {
    this.isCaptchaRequired = isCaptchaRequired;
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    doProcess(request, response);
  }

  /**
   * Each early return below still runs the finally block, so the user reaches the quote page with
   * whatever attributes were set so far. Missing fields set RS_STATUS false, while the over-long
   * comments path sets only the message.
   */
  public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    boolean isTest = Boolean.FALSE;
    String confirmationURL = null;
    App app = null;

    try {
      String name = request.getParameter("name");
      String email = request.getParameter("emailId");
      String country = request.getParameter("country");
      String phoneNum = request.getParameter("phoneNum");
      String noOfSeats = request.getParameter("noOfSeats");
      String comments = request.getParameter("comments");
      String gRecaptchaResponse = request.getParameter("g-recaptcha-response");
      app = App.getApp(request);

      // validate the input parameters
      if (!isInputValid(name, email, country, phoneNum, noOfSeats, request, gRecaptchaResponse)) {
        // isInputValid has already stored RS_STATUS false and the list of missing fields.
        return;
      }

      // Comments are optional, so only a non-empty value longer than 1000 characters stops the
      // request; exactly 1000 characters passes.
      if (StringUtil.isValid(comments) && comments.length() > 1000) {
        request.setAttribute(MSG,
            "Only 1000 characters are allowed. You have reached the maximum number of characters");
        return;
      }
      
      // Addresses recognised as test requests skip verification, the same exemption isInputValid
      // uses when deciding whether the captcha token is required.
      if (isCaptchaRequired && !DemoRequestServlet.isTestRequest(email)) {
        boolean captchaCertified = CaptchaVerifier.verify(gRecaptchaResponse, request);

        if (!captchaCertified) {
          request.setAttribute(MSG, "Captcha verification failed");
          return;
        }
      }

      // Only a Boolean isTest attribute set earlier on the request marks a test; a test quote is
      // still inserted but no email is sent.
      isTest = (request.getAttribute("isTest") != null) ? (Boolean) request.getAttribute("isTest") : Boolean.FALSE;

      // save it in quote table
      QuoteDAO quoteDAO = new QuoteDAO();
      // The row is saved with status NEW and the app name from App.toString(), so quotes from
      // different apps can be told apart.
      quoteDAO.insert(name, email, "", noOfSeats, comments, country, Status.NEW.toString(), App.getApp(request).toString(), phoneNum);
      
      // send quote email
      if (!isTest) {
        sendQuoteEmail(name, email, country, phoneNum, comments, request);
      }

      request.setAttribute("RS_STATUS", Boolean.TRUE);
      request.setAttribute(MSG,
          CONGRATS_MSG);
    } catch (Exception e) {
      request.setAttribute("RS_STATUS", Boolean.FALSE);
      request.setAttribute(MSG,
          FAILED_MSG);
      s_logger.error("Failed sending quote: " + ExceptionUtil.getDetails(e));
    } finally {
      // Read again here because the try block may have returned or thrown before the first read;
      // for a test request no forward happens and the caller keeps control of the response.
      isTest = (request.getAttribute("isTest") != null) ? (Boolean) request.getAttribute("isTest") : Boolean.FALSE;
      if (!isTest) {
        confirmationURL = app.quotePage();
        request.getRequestDispatcher(confirmationURL).forward(request, response);
      }
    }
  }

  /**
   * Builds and sends the team notification. The subject is the app name plus QUOTE_SUBJECT, so an
   * app whose toString is "X" gives "X Enterprise Edition Quote".
   */
  private void sendQuoteEmail(String name, String email, String country, String phoneNum, String comments,
      HttpServletRequest request) throws Exception {
    String[] ccAddress = new String[] { EmailSender.TEAM_EMAIL, "teammate@company.example"};
    String teamEmailBody = "";
    App app = App.getApp(request);
    String subject = app.toString() + " " + QUOTE_SUBJECT;

    // The seat count is read straight from the request rather than passed in by doProcess.
    teamEmailBody = buildTeamEmailBody(name, email, country, phoneNum, comments, request.getParameter(NUMBER_OF_SEATS));
    
    StringBuilder ccAddresses = new StringBuilder();
    // Joins the CC entries with commas and leaves a trailing one: two entries "a" and "b" give
    // "a,b,".
    for(String cc : ccAddress) {
      ccAddresses.append(cc).append(",");
    }
    
    EmailSender.send(EmailSender.FROM, "sales@company.example", subject, teamEmailBody, null, ccAddresses.toString(), null);
  }

  /**
   * Collects the label of every missing field in form order, so one message names them all. The
   * captcha token counts as missing only when an email is present and it is not a test address.
   * Returns false after setting RS_STATUS and the message; returns true without touching the
   * request.
   */
  public static boolean isInputValid(String name, String emailId, String country, String phoneNum, String noOfSeats,
      HttpServletRequest request, String gRecaptchaResponse) {
    StringBuilder builder = new StringBuilder();
    if (!StringUtil.isValid(name)) {
      builder.append("Name, ");
    }
    if (!StringUtil.isValid(emailId)) {
      builder.append("Email Id, ");
    }
    if (!StringUtil.isValid(country)) {
      builder.append("Country, ");
    }
    if (!StringUtil.isValid(phoneNum)) {
      builder.append("PhoneNum, ");
    }
    if (!StringUtil.isValid(noOfSeats)) {
      builder.append("Number of seats, ");
    }
    
    if (StringUtil.isValid(emailId) && !DemoRequestServlet.isTestRequest(emailId) && !StringUtil.isValid(gRecaptchaResponse)) {
      builder.append("Captcha, ");
    }

    String errText = builder.toString();
    if (StringUtil.isValid(errText)) {
      errText = errText.substring(0, errText.length() - 2); // drops the trailing ',' and ' '
      request.setAttribute("RS_STATUS", Boolean.FALSE);
      // Example: with name and country empty, the builder holds "Name, Country, ", is trimmed to
      // "Name, Country" and becomes "Name, Country is missing".
      request.setAttribute(MSG,
          errText + " " + "is missing");
      return Boolean.FALSE;
    }

    return Boolean.TRUE;
  }

  /**
   * Each @{key} placeholder is filled from the map built in buildTeamEmailBody, so the map keys
   * must match these names exactly.
   */
  public static final String TEAM_EMAIL_BODY = "Hi Team!,<br/><br/>Please find the customer's details below,<br/><br/>"
      + "Name : @{name}<br/>Email ID : @{email}<br/>Country : @{country}<br/>Phone Number : @{phoneNum}<br/>"
      + "Number of seats : @{number_of_seats}" + "<br/>Comments : @{comments}";

  public static String buildTeamEmailBody(String name, String email, String country, String phoneNum, String comments,
      String noOfSeats) {
    Map<String, Object> inputMap = new HashMap<String, Object>();
    inputMap.put("name", escapeHtml(name));
    inputMap.put("email", escapeHtml(email));
    inputMap.put("country", escapeHtml(country));
    inputMap.put("phoneNum", escapeHtml(phoneNum));
    inputMap.put("comments", escapeHtml(comments));
    // Only the seat count is turned from null into an empty string; the other fields keep
    // escapeHtml's null result.
    inputMap.put("number_of_seats", noOfSeats == null ? "" : escapeHtml(noOfSeats));

    return TextBuilder.buildText(TEAM_EMAIL_BODY, inputMap);
  }

  /**
   * Escapes the five HTML-significant characters, so "<b>" becomes "&lt;b&gt;". A null input
   * returns null rather than an empty string.
   */
  private static String escapeHtml(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder escaped = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        // Each character is handled once, so an '&' already in the input is escaped again: "&lt;"
        // becomes "&amp;lt;".
        case '&': escaped.append("&amp;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }

  public static final String CUSTOMER_EMAIL_BODY =    "Dear @{customerName}!<br/><br/>"
      + "&nbsp;Greetings. Glad to see your interest in @{productName}.<br/><br/>"
      + "&nbsp;We charge based on number of files @{productName} analyzes. To analyze up to @{noOfFiles} @{fileType}s/month we charge @{quoteAmount}/month. For unlimited @{fileType} analysis we charge @{quoteUnlimitedAmount}/month.<br/><br/>"
      + "&nbsp;Besides @{productName}, we do offer two fine DevOps products: <br/><br/>"
      + "&nbsp;1. @{complimentProduct1}<br/>"
      + "&nbsp;2. @{complimentProduct2}<br/><br/>"
      + "&nbsp;Bundle discounts are offered when you purchase these 2 products along with @{productName}. For more details, please find the attached price card.<br/><br/>"
      + "&nbsp;Don't hesitate to reach me if you have any questions.<br/><br/>" + "@{signature}";

  /**
   * Only the customer name is escaped. The file type, product name and complementary titles go in
   * unchanged, so product title constants such as GC_PRODUCT_TITLE keep their links. Prices and
   * file counts come from the class constants, and the signature comes from
   * EmailSender.buildEmailSignature.
   */
  public static String buildCustomerEmailBody(String customerName, String fileType, String productName,
      String complimentProduct1, String complimentProduct2) {
    Map<String, Object> inputMap = new HashMap<String, Object>();
    inputMap.put("customerName", escapeHtml(customerName));
    inputMap.put("noOfFiles", NUMBER_OF_FILES);
    inputMap.put("fileType", fileType);
    inputMap.put("quoteAmount", QUOTE_AMOUNT);
    inputMap.put("quoteUnlimitedAmount", QUOTE_UNLIMITED_AMOUNT);
    inputMap.put("productName", productName);
    inputMap.put("complimentProduct1", complimentProduct1);
    inputMap.put("complimentProduct2", complimentProduct2);
    inputMap.put("signature", EmailSender.buildEmailSignature(GetQuoteServlet.SIGNATURE_NAME));

    return TextBuilder.buildText(CUSTOMER_EMAIL_BODY, inputMap);
  }
}
