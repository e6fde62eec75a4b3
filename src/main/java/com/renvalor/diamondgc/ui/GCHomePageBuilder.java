/*
 * Supplies page-layout URLs and customer-logo HTML for an App. The menu, footer and favicon switch
 * to App.YC's values whenever AppOffering.isYCrashReport is true for the request. Every URL is
 * prefixed with TextUtil.getUrlPrefix(request).
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.common.servlet.UpdatePersonnelDetailsServlet;
import com.renvalor.diamondgc.entity.CustomerLogo;
import com.renvalor.entity.User;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TextUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCHomePageBuilder {
  private static final Logger s_logger = LogManager.getLogger(GCHomePageBuilder.class);
  
  public static final String USER_AVATAR_WHITE_IMG = "assets/new-gc/img/user-avatar.png";
  public static final String USER_AVATAR_BLACK_IMG = "assets/new-gc/img/user-avatar-black.png";
  
  public static String getMenu(HttpServletRequest request, App app) {
    boolean isYC = AppOffering.isYCrashReport(request);
    String menu = isYC ? App.YC.getMenu() : app.getMenu();
    return getURLWithPrefix(request, menu);
  }
  
  public static String getFooter(HttpServletRequest request, App app) {
    boolean isYC = AppOffering.isYCrashReport(request);
    String footer = isYC ? App.YC.getFooter() : app.getFooter();
    return getURLWithPrefix(request, footer);
  }
  
  public static String getFavIcon(HttpServletRequest request, App app) {
    boolean isYC = AppOffering.isYCrashReport(request);
    String favIcn = isYC ? App.YC.getFavIcn() : app.getFavIcn();
    return getURLWithPrefix(request, favIcn);
  }

  /**
   * A user found in the session is sent to the app's dashboard page; anyone else goes to its index
   * page.
   */
  public static String getLogoURL(HttpServletRequest request, App app) {
    User user = UpdatePersonnelDetailsServlet.getUserFromSession(request);
    if(user == null) {
      return getURLWithPrefix(request, app.indexPage());
    } else {
      return getURLWithPrefix(request, app.dashboardPage());
    }
  }
  
  /**
   * Joins the prefix and url with no separator, so url must continue exactly where the prefix
   * ends.
   */
  public static String getURLWithPrefix(HttpServletRequest request, String url) {
    StringBuilder builder = new StringBuilder();
    builder.append(TextUtil.getUrlPrefix(request)).append(url);
    return builder.toString();
  }
  
  /**
   * Emits one list item per CustomerLogo constant, in declaration order, since EnumSet iterates by
   * ordinal. Only App.GC_EASY adds an alt-text suffix. On an exception, whatever HTML was built so
   * far is returned, which may be partial or empty.
   */
  public static String buildCustomerLogo(App app) {
    StringBuilder builder = new StringBuilder();
    try {
      List<CustomerLogo> logos = new ArrayList<>(EnumSet.allOf(CustomerLogo.class));
      
      String altSuffix = app.equals(App.GC_EASY) ? " analyses GC logs with GCEasy" : "";
      
      for(CustomerLogo logo : logos) { 
        String file = logo.getFileName();
        String alt = logo.getAlt();
        builder.append("<li class=\"p-l-15 p-r-15\">").append("<strong><img src=\"assets/customer/")
            .append(file).append("\"").append(" alt=\"").append(alt).append(altSuffix).append("\"")
            .append("class=\"client_logos\"/></strong>").append("</li>");
      }
    } catch(Exception e) {
      s_logger.error("Failed to build customer logo section - "+ExceptionUtil.getDetails(e));
    }
    return builder.toString();
  }
}
