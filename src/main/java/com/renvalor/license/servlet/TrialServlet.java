/*
 * Handles trial sign-up requests for several apps. Each request is validated, checked against a
 * domain block list and a captcha, and turned into a new or completed user record. A repeat trial
 * of the same app is refused. For a new trial it gets a license key from the license tool and
 * stores a trial row with the key's storage path and API key. It then builds an instruction link
 * that carries the base64 trial id, emails the user and notifies internal addresses. Every outcome
 * is reported through the RS_STATUS request attribute, and the request is forwarded to the app's
 * trial registration page. Static helpers later decode that same id parameter to look up the
 * license file path and API keys.
 */
package com.renvalor.license.servlet;

import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.renvalor.common.dao.BlockListDAO;
import com.renvalor.common.entity.BlockListData;
import com.renvalor.common.servlet.DemoRequestServlet;
import com.renvalor.common.servlet.RegistrationServlet;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.license.RenvalorLicenseTool;
import com.renvalor.license.dao.TrialDAO;
import com.renvalor.license.entity.TrialData;
import com.renvalor.util.App;
import com.renvalor.util.CaptchaVerifier;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.Product;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.S3Reader;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.TextBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrialServlet extends HttpServlet {
  private static final Logger s_logger = LogManager.getLogger(TrialServlet.class);
  public static final String SALES_MONICA_EMAIL = "Jane Roe<jane.roe@company.example>";
  public static final String SALES_MONICA_NAME = "Jane Roe";
  public static final String TRAIL_EMAIL_CONTACT = "+1 (555) 010 0000";
  public static final String BCC_ADDRESS = " sales.copy@company.example";

  public TrialServlet() {
    super();
  }

  /**
   * Lets the caller turn captcha checking off; the no-argument constructor keeps the field's
   * default of true.
   */
  public TrialServlet(boolean isCaptchaRequired) {
    this.isCaptchaRequired = isCaptchaRequired;
  }

  /**
   * GET and POST both run the same registration flow, so parameters may come from the query string
   * or a form body.
   */
  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    doProcess(request, response);
  }

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    doProcess(request, response);
  }

  public static final String USER_BLACKLISTED = "We suspect this registration as a spam. Please contact " + EmailConfig.supportEmail() + " if it isn't the case.";
  public static final String SORRY = "Sorry! ";
  public static final String CONGRATS = "<a href=\"@{instructionURL}\" target=\"_blank\" class=\"h-link\"><u>Here are the instructions</u></a> to install the application.<br/><br/>We have also sent you an email on how to install the application";

  public static final String ALREADY_REGISTERED = "You have already registered for trial. <br/>If you want to evaluate once again, please send email to <a href=\"mailto:" + EmailConfig.supportEmail() + "\" target=\"_blank\" class =\"underline hh_link\">" + EmailConfig.supportEmail() + "</a>";
  public static final String PUBLIC_MAIL = "You can not register with public mail Id. You need to use your company's mail Id to register";
  public static final String SUCCESS = "We have sent you an email with instructions to start trial.";
  /**
   * Read only in doProcess; changed only by the one-argument constructor and setCaptchaRequired.
   */
  private boolean isCaptchaRequired = Boolean.TRUE;
  public static final String AT = "@";
  public static final String ID = "id";
  /**
   * The @{app} placeholder is filled with the app name by buildEmailSubject through TextBuilder.
   */
  public static final String SUBJECT = "@{app}: 14 day(s) trial";
  /**
   * Combined with the app name and DAY1_TEMPLATE in getTemplateS3Path to form the key of the email
   * template in the bucket.
   */
  public static final String TEMPLATE_PREFIX = "trial/templates/";
  public static final String DAY1_TEMPLATE = "-email-template-day1.html";

  /**
   * The checks run in a fixed order: input, block list, captcha, user upsert, duplicate trial,
   * then license and trial row. Each early return still passes through the finally block, so the
   * page is forwarded with whatever RS_STATUS was set.
   */
  public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    String confirmationURL = null;
    App app = null;
    try {
      String ipAddress = request.getRemoteAddr();
      String name = request.getParameter("name");
      String emailId = request.getParameter("emailId");
      String gRecaptchaResponse = request.getParameter("g-recaptcha-response");
      String password = request.getParameter("password");
      String companyName = request.getParameter("companyName");
      String phoneNum = request.getParameter("phoneNum");
      app = App.getApp(request);

      if (!RegistrationServlet.isInputValid(name, emailId, password, companyName, phoneNum, ipAddress, request, gRecaptchaResponse)) {
        return;
      }

      // The block list is checked before the captcha, so a blocked address is refused without a
      // captcha call.
      boolean isNotBlackListed = isNotBlackListedDomain(emailId, ipAddress, app);
      if (!isNotBlackListed) {
        request.setAttribute("RS_STATUS", USER_BLACKLISTED);
        return;
      }

      // Check for captcha only if test is false.
      if (isCaptchaRequired && !DemoRequestServlet.isTestRequest(emailId)) {
        boolean captchaCertified = CaptchaVerifier.verify(gRecaptchaResponse, request);
        if (!captchaCertified && !emailId.equalsIgnoreCase(RegistrationServlet.TEST_EMAIL)) {
          request.setAttribute("RS_STATUS", "Captcha verification failed");
          return;
        }
      }

      // The user is inserted or updated before the duplicate check, so a refused repeat
      // registration can still fill in fields that were empty on the stored user.
      User user = createUser(name, emailId, password, companyName, phoneNum, request);
      boolean isAlreadyRegisteredForTrial = isUserAlreadyRegisteredForTrial(user, app);

      if (isAlreadyRegisteredForTrial) {
        request.setAttribute("RS_STATUS", ALREADY_REGISTERED);
        return;
      }

      Product[] products = Product.trialProducts();
      // The returned map supplies the "s3-path" and "api-key" entries that are stored with the
      // trial row below.
      Map<String, String> result = RenvalorLicenseTool.createEnterpriseTrialLicenseKey(app, companyName, emailId, products);
      String s3filePath = result.get("s3-path");

      TrialDAO trialDAO = new TrialDAO();
      // The generated trial id returned here is what generateTrialInstURL encodes into the link,
      // and the lookup helpers decode it again later.
      int trialId = trialDAO.insert(user.getUserId(), app.toString(), s3filePath, 0, 14, ipAddress, result.get("api-key"));

      String instructionURL = generateTrialInstURL(request, app, trialId);

      // In a test context, no emails go out; the finally block also skips the forward.
      if (!TContext.isTest()) {
        sendTrialEmail(trialId, user, app, name, instructionURL, request);
        salesTeamNotifier(emailId, phoneNum, app);
      }
      request.setAttribute("RS_STATUS", CONGRATS.replace("@{instructionURL}", instructionURL));
    } catch (Exception e) {
      request.setAttribute("RS_STATUS", e.getMessage());
      s_logger.error("Failed to send Trial Certificate: " + ExceptionUtil.getDetails(e));
    } finally {
      // This runs on every path, including early returns and exceptions, so the forward target is
      // always the app's trial registration page.
      confirmationURL = app.trialRegistrationPage();
      if (!TContext.isTest()) {
        // Passes the app name, base64 encoded, to the page under attribute "a".
        request.setAttribute("a", CodecUtil.base64Encode(app.toString()));
        request.getRequestDispatcher(confirmationURL).forward(request, response);
      }
    }
  }

  /**
   * Returns false only when a block-list entry occurs as a substring of the value derived from the
   * address. For example, an entry "spam.example" also matches "mail.spam.example.org". In that
   * case the team is emailed first. Any exception, including one from that email, is logged and
   * yields true.
   */
  private static boolean isNotBlackListedDomain(String emailId, String ipAddress, App app) throws Exception {
    
    try {
      BlockListDAO blockListDAO = new BlockListDAO();
      List<BlockListData> blacklist = new ArrayList<BlockListData>();
      String domainName = ParserUtil.plough(emailId, "@");
      blacklist = blockListDAO.selectAll();
      boolean check = Boolean.TRUE;
      for (int i = 0; i < blacklist.size(); i++) {
        // This is a substring test, not an equality test, so a short block-list entry matches many
        // domains.
        if (domainName.contains(blacklist.get(i).getBadDomainName())) {
          check = Boolean.FALSE;
          break;
        }
      }
      if (check) {
        return Boolean.TRUE;
      }

      String product = app.toString();
      String subject = "User Blocked From " + product + " trial";
      String body = "Hello Team" + "\n\n" + "A black listed user has attempted to register for " + product + " trial.\n" + "\n" + "E-mail: " + emailId + "\n" + "IP Address: " + ipAddress + "\n\n" + "Cheers,\n" + "Acme Robot";
      EmailSender.send(EmailSender.FROM, EmailSender.TEAM_EMAIL, subject, body);

      return Boolean.FALSE;
    } catch (Exception e) {
      s_logger.error("Failed to compute whether user is blacklisted or not: " + ExceptionUtil.getDetails(e));
    }
    // Dont disappoint the user if there is a an error.
    return Boolean.TRUE;
  }
  
  /**
   * Returns false only when the lookup gives null or an empty list. An existing trial for this
   * user and app returns true, and so does any exception, so a failed lookup blocks registration.
   */
  private static boolean isUserAlreadyRegisteredForTrial(User user, App product) {
    try {
      TrialDAO trialDAO = new TrialDAO();
      List<TrialData> trials = trialDAO.select(user.getUserId(), product.toString());
      if (trials == null || trials.size() == 0) {
        return Boolean.FALSE;
      }
    } catch (Exception e) {
      s_logger.error("Failed isUserAlreadyRegisteredForTrial(): " + ExceptionUtil.getDetails(e));
    }
    return Boolean.TRUE;
  }

  /**
   * For an existing user, only fields that are still null are filled. Name and enterprise are
   * written together, and only when both are null; a stored password is never replaced. Both paths
   * re-read the user by email, so the caller gets the stored row with its user id.
   */
  public static User createUser(String name, String email, String password, String enterprise, String phoneNum, HttpServletRequest request) {
    UserDAO userDAO = new UserDAO();
    User user = userDAO.selectByEmail(email);
    String hashedPwd = CodecUtil.passwordHash(password);
    if (user != null) {
      if (user.getName() == null && user.getEnterprise() == null) {
        userDAO.updateNameAndEnterpriseByUserId(name, enterprise, user.getUserId());
      }
      if (user.getPassword() == null) {
        userDAO.updatePasswordByUserId(hashedPwd, user.getUserId());
      }
      if (user.getPhoneNum() == null) {
        userDAO.updatePhoneNumberByUserId(phoneNum, user.getUserId());
      }
      return userDAO.selectByEmail(email);
    }
    user = new User();
    user.setName(name);
    user.setEmail(email);
    user.setPassword(hashedPwd);
    user.setEnterprise(enterprise);
    user.setPhoneNum(phoneNum);
    user.setUserType(UserType.BASIC);
    user.setFtUserType(UserType.BASIC);
    userDAO.insert(user);
    return userDAO.selectByEmail(email);
  }

  /**
   * The id parameter is the base64 form of the trial id made by generateTrialInstURL. For example,
   * "NDI=" decodes to "42", and row 42's license path is appended to the bucket host. A missing
   * parameter becomes the text "null", which fails integer parsing. Any failure returns an empty
   * string.
   */
  public static String getLicenseFilePath(HttpServletRequest request) throws Exception {
    try {
      String rawId = request.getParameter(ID);
      String trialId = CodecUtil.base64Decode(String.valueOf(rawId));

      TrialDAO trailDAO = new TrialDAO();
      TrialData trialData = trailDAO.select(Integer.valueOf(trialId));

      return "https://" + S3FormBuilder.RENVALOR_BUCKET_NAME + "/" + trialData.getLicenseS3Path();

    } catch (Exception e) {

      s_logger.error("Failed to generate License file Path");
      return "";
    }
  }
  
  /**
   * Uses the same id decoding as getLicenseFilePath and returns the stored API key, or an empty
   * string on any failure.
   */
  public static String getTrialAPIKey(HttpServletRequest request) {
    try {
      String rawId = request.getParameter(ID);
      String trialId = CodecUtil.base64Decode(String.valueOf(rawId));

      TrialDAO trailDAO = new TrialDAO();
      TrialData trialData = trailDAO.select(Integer.valueOf(trialId));

      return trialData.getApiKey();
    } catch (Exception e) {
      s_logger.error("Failed to generate API Key: " + e.getMessage());
      return "";
    }
  }
  
  /**
   * Prefixes the stored API key with the user's enterprise name with its spaces removed, or else
   * with the part of the email before "@". For example, enterprise "Blue Sky" and key K give
   * "BlueSky@K".
   */
  public static String getYcTrialAPIKey(HttpServletRequest request) {
    try {
      String rawId = request.getParameter(ID);
      String trialId = CodecUtil.base64Decode(String.valueOf(rawId));

      UserDAO userDAO = new UserDAO();
      TrialDAO trailDAO = new TrialDAO();
      TrialData trialData = trailDAO.select(Integer.valueOf(trialId));
      User user = userDAO.select(trialData.getUserId());

      String apiKeyPrefix = null;
      if (StringUtil.isValid(user.getEnterprise())) {
        apiKeyPrefix = user.getEnterprise().replace(" ", "");
      } else {
        apiKeyPrefix = user.getEmail().split("@")[0];
      }
      return apiKeyPrefix + "@" + trialData.getApiKey();

    } catch (Exception e) {
      s_logger.error("Failed to generate yCrash API Key: " + e.getMessage());
      return "";
    }
  }

  /**
   * Sends three separate emails in sequence. An exception from any send stops the rest and
   * propagates to doProcess, where it becomes the status message.
   */
  public static void salesTeamNotifier(String email, String phone, App app) throws Exception {
    String product = app.toString();
    String subject = "New User registered for " + product + " trial";

    String body = "Hello Sales Team!" + "\n\n" + "A new user has registered for " + product + " trial.\n" + "\n" + "E-mail: " + email + "\n" + "Phone:" + phone + "\n" + "\n" + "Close the deal!" + "\n\n" + "Cheers,\n" + "Acme Robot";
    EmailSender.send(EmailSender.FROM, "sales@company.example", subject, body);
    EmailSender.send(EmailSender.FROM, EmailConfig.supportEmail(), subject, body);
    EmailSender.send(EmailSender.FROM, "owner@company.example", subject, body);
  }

  /**
   * Sends the user email from the sales sender constant, with a blind copy to BCC_ADDRESS. The
   * subject and body come from the two builders below.
   */
  public static void sendTrialEmail(int trialId, User user, App app, String name, String instructionURL, HttpServletRequest request) throws Exception {

    s_logger.info("Installation Instruction URL: " + instructionURL);
    EmailSender.send(SALES_MONICA_EMAIL, user.getEmail(), buildEmailSubject(app), buildEmailBody(app, instructionURL, name), null, null, BCC_ADDRESS);
  }

  /**
   * Picks the instruction page for each app. Any app other than the three named falls through to
   * the ft-trial page. The base64 trial id is appended as the id parameter.
   */
  public static String generateTrialInstURL(HttpServletRequest request, App app, int trialId) {
    String urlPrefix = ShareURLUtil.urlPrefix(request);

    String encodedId = CodecUtil.base64Encode(String.valueOf(trialId));

    if (app == App.GC_EASY) {
      return urlPrefix + "/gc-trial-instructions.jsp?" + ID + "=" + encodedId;
    } else if (app == App.HEAP_HERO) {
      return urlPrefix + "/heap-trial-instructions.jsp?" + ID + "=" + encodedId;
    } else if (app == App.YC) {
      return urlPrefix + "/yc-trial-instructions.jsp?" + ID + "=" + encodedId;
    }
    return urlPrefix + "/ft-trial-instructions.jsp?" + ID + "=" + encodedId;
  }

  public static String buildEmailSubject(App app) {
    Map<String, Object> inputMap = new HashMap<String, Object>();
    inputMap.put("app", app.toString());
    return TextBuilder.buildText(SUBJECT, inputMap);
  }

  /**
   * Reads the app's template from the bucket and fills its placeholders. Lines are concatenated
   * without separators because readLine strips line terminators, which suits HTML but joins plain
   * text lines. On any failure it returns buildDefaultEmailBody's text instead.
   */
  public static String buildEmailBody(App app, String instructionURL, String name) throws IOException {
    try {
      S3ObjectInputStream s3InputStream = S3Reader.getS3InputStream(S3FormBuilder.RENVALOR_BUCKET_NAME, getTemplateS3Path(app));

      BufferedReader br = new BufferedReader(new InputStreamReader(s3InputStream, Charset.forName("UTF-8")));

      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = br.readLine()) != null) {
        sb.append(line);
      }

      LocalDate localDate = LocalDate.now();
      Map<String, Object> inputMap = new HashMap<String, Object>();
      inputMap.put("instructionURL", instructionURL);
      inputMap.put("customerName", name);
      inputMap.put("signatureName", SALES_MONICA_NAME);
      inputMap.put("signatureNumber", TRAIL_EMAIL_CONTACT);
      // The current year is supplied so the template can show it, for example in a footer.
      inputMap.put("year", localDate.getYear());

      String body = TextBuilder.buildText(sb.toString(), inputMap);
      return body;
    } catch (Exception e) {
      s_logger.error("Failed to build the email body - " + ExceptionUtil.getDetails(e));
    }
    return buildDefaultEmailBody(app, instructionURL, name);
  }

  /**
   * This fallback body uses the placeholder instruction_url rather than the template's
   * instructionURL, so the two input maps are not interchangeable.
   */
  public static String buildDefaultEmailBody(App app, String instructionURL, String name) {

    StringBuilder trialBody = new StringBuilder();
    trialBody.append("Hello @{name}!").append("<br/><br/>").append("Installation instructions for @{app} trial can be found here: ").append("<a href=\"@{instruction_url}\" target=\"_blank\">@{instruction_url}</a>.").append("<br/><br/>");
    trialBody.append("Thanks for trying out @{app}.").append("<br/><br/>").append(EmailSender.buildEmailSignature("Acme Team"));

    Map<String, Object> inputMap = new HashMap<String, Object>();
    inputMap.put("name", name);
    inputMap.put("app", app.toString());
    inputMap.put("instruction_url", instructionURL);

    return TextBuilder.buildText(trialBody.toString(), inputMap);
  }

  /**
   * For example, an app whose name is X gives trial/templates/X-email-template-day1.html.
   */
  public static String getTemplateS3Path(App app) {
    try {
      return TEMPLATE_PREFIX + app.toString() + DAY1_TEMPLATE;
    } catch (Exception e) {
      s_logger.info("Failed to build template s3 path - " + ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Allows the captcha requirement to be changed after construction.
   */
  public void setCaptchaRequired(boolean isCaptchaRequired) {
    this.isCaptchaRequired = isCaptchaRequired;
  }
}
