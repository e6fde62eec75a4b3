/*
 * Lets requests for a fixed set of servlet paths through only when a User can be found, first in
 * the existing session's "user" attribute and otherwise through the REMEMBER_ME cookie. A cookie
 * value is looked up with UserDAO and, when it matches, the user is stored into a session.
 * doFilter classifies the path with isUserDataNeeded and tries retrieveUser or
 * retrieveUserFromCookie. Its finally block then either continues the chain or records a
 * session-expired message and sends the client to error.jsp. The three index pages are passed on
 * even when no user is found, and the path table is a static map built once at class load.
 */
package com.renvalor.framework.servlet;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.servlet.SignInServletInternal;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RememberSessionFilter implements Filter {
    private static final Logger logger = initLogger();

    public static Logger initLogger() {
        try {
            return LogManager.getLogger(RememberSessionFilter.class);
        } catch (Throwable e) {
            LCFilter.validateUploadDirSet();
            return null;
        }
    }

    /**
     * Keyed by exact servlet path; a path missing from the map is treated as not needing user
     * data, and in this class the map is only read, by isUserDataNeeded.
     */
    private static Map<String, Boolean> userDataResources = buildUserDataNeededResource();

    public static Map<String, Boolean> buildUserDataNeededResource() {
        Map<String, Boolean> userDataResources = new HashMap<String, Boolean>();
        userDataResources.put("/index.jsp", Boolean.TRUE);

        /** User related pages */
        userDataResources.put("/gc-index.jsp", Boolean.TRUE);
        userDataResources.put("/gc-dashboard.jsp", Boolean.TRUE);
        userDataResources.put("/gc-payment-history.jsp", Boolean.TRUE);
        userDataResources.put("/gc-my-profile.jsp", Boolean.TRUE);

        userDataResources.put("/ft-index.jsp", Boolean.TRUE);
        userDataResources.put("/ft-payment-history.jsp", Boolean.TRUE);
        userDataResources.put("/ft-my-profile.jsp", Boolean.TRUE);
        userDataResources.put("/ft-dashboard.jsp", Boolean.TRUE);

        /** Profile servlet specific resources */
        userDataResources.put("/updatecard", Boolean.TRUE);
        userDataResources.put("/subscribe", Boolean.TRUE);
        userDataResources.put("/cancel-subscription", Boolean.TRUE);
        userDataResources.put("/update-personnel-details", Boolean.TRUE);

        userDataResources.put("/threshold", Boolean.TRUE);
        userDataResources.put("/deletereport", Boolean.TRUE);
        userDataResources.put("/apikey", Boolean.TRUE);
        return userDataResources;
    }

    public void doFilter(ServletRequest req, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // The finally block acts only on this flag; it starts false, so an exception or an early
        // return that never set it leads to the error handling.
        boolean isContinue = Boolean.FALSE;
        HttpServletRequest request = (HttpServletRequest) req;
        boolean isUserDataNeeded = isUserDataNeeded(request);
        try {
            // validate session
            HttpSession session = request.getSession(Boolean.FALSE);
            boolean isSessionActive = (session != null) ? Boolean.TRUE : Boolean.FALSE;
            if (isSessionActive) { // Here the session exists REJOICE!
                if (isUserDataNeeded) { // handle page as User dependent
                    boolean isUserDataAvailable = retrieveUser(request, (HttpServletResponse) response, session);
                    if (isUserDataAvailable) {
                        isContinue = Boolean.TRUE;
                    } else {
                        // Returning here still runs finally; with isContinue false the request
                        // gets the error handling unless it is an index page.
                        return;
                    }
                } else { // page does not depend on user data
                    isContinue = Boolean.TRUE;
                }
            } else {
                // here the session is not present. Checking if the remember-me cookie can restore the user
                if (isUserDataNeeded) {
                    // session is null on this branch, so retrieveUserFromCookie creates a new
                    // session when the cookie matches a user.
                    boolean isUserDataAvailable = retrieveUserFromCookie(request, (HttpServletResponse) response, session);
                    if (isUserDataAvailable) {
                        isContinue = Boolean.TRUE;
                    }
                    // finally still decides the outcome: a restored user continues down the chain,
                    // otherwise the error handling follows.
                    return;
                } else {
                    isContinue = Boolean.TRUE;
                }
            }

        } catch (Exception e) {
            logger.error("Failed in session Validator" + ExceptionUtil.getDetails(e));
        } finally {
            // Example: an expired session requesting /gc-dashboard.jsp without a valid cookie gets
            // error.jsp, while /gc-index.jsp in the same state is passed on.
            if (!isContinue && !isIndexPage(request)) {
                logger.error(BusinessOppurtunity.SESSION_DURATION_LIMITED.logMessage());
                UserErrorUtil.setErrorMsgInSession(UserErrorUtil.sessionExpiredMsg(request), request);  
                // Ajax callers mark themselves with the isXMLHttpRequest parameter and receive the
                // page name as body text instead of a forward; a missing parameter or any value
                // other than "true" (case-insensitive) means a forward.
                boolean isXMLHttpRequest = Boolean.parseBoolean(request.getParameter("isXMLHttpRequest"));
                if (isXMLHttpRequest) {
                    response.getWriter().write("error.jsp");
                } else {
                    request.getRequestDispatcher("/error.jsp").forward(request, response);
                }
            } else {
                filterChain.doFilter(request, response);
            }
        }
    }

    public boolean isIndexPage(HttpServletRequest request) {
        String path = request.getServletPath();
        // The comparison ignores case, unlike the exact map lookup in isUserDataNeeded, so
        // "/INDEX.JSP" counts as an index page but not as needing user data.
        if (path.equalsIgnoreCase("/index.jsp") ||
            path.equalsIgnoreCase("/gc-index.jsp") ||
            path.equalsIgnoreCase("/ft-index.jsp")) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    public boolean retrieveUser(HttpServletRequest request, HttpServletResponse response, HttpSession session) {
        // A session that exists but has no "user" attribute falls back to the cookie, so a session
        // created before sign-in can still be filled.
        User user = (User) session.getAttribute("user");
        if (user != null) {
            logger.info("User info retrieved from session!");
            return Boolean.TRUE;
        } else { // no user in the session, fall back to the remember-me cookie
            return retrieveUserFromCookie(request, response, session);
        }
    }

    public boolean retrieveUserFromCookie(HttpServletRequest request, HttpServletResponse response, HttpSession session) {
        try {
            String cookieId = SignInServletInternal.getCookieValue(request, "REMEMBER_ME");
            if (cookieId != null) {
                User user = new UserDAO().selectByCookieId(cookieId);
                if (user != null) {  // If the cookie entry is valid add the User to the session
                    // A new session gets a fresh id; an existing one has its id changed before the
                    // user is attached, so the signed-in session does not keep its earlier id.
                    if (session == null) {
                        session = request.getSession(Boolean.TRUE);
                    } else {
                        request.changeSessionId();
                    }
                    logger.info("User info retrieved from cookie!");
                    session.setAttribute("user", user);
                    return Boolean.TRUE;
                } else {
                    // A cookie value that matches no user is cleared from the response so later
                    // requests don't repeat the lookup.
                    removeCookie(response, "REMEMBER_ME");
                }
            }
        } catch (Throwable e) {
            // Any failure, including one in the DAO lookup, is logged and reported as no user,
            // which sends the caller to the error path.
            logger.error("user info not found in cookie: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    public static boolean isUserDataNeeded(HttpServletRequest request) {
        try {
            String path = request.getServletPath();
            Boolean isUserDataNeeded = userDataResources.get(path);
            // Every value in the map is TRUE, so the result is true exactly for listed paths.
            return (isUserDataNeeded == null) ? Boolean.FALSE : isUserDataNeeded;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    public static void removeCookie(HttpServletResponse response, String name) {
        // Delegates to SignInServletInternal.addCookie with a null value and 0 for the named
        // cookie.
        SignInServletInternal.addCookie(response, name, null, 0);
    }

    @Override
    public void destroy() {
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }
}
