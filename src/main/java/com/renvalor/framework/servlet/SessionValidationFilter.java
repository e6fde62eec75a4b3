/*
 * Blocks requests that arrive without an HTTP session, forwarding them to /error.jsp with a
 * message in the request; requests with a session go down the chain. Paths containing
 * gc-billing.jsp get a sign-in prompt with a link instead of the session-expired text. The chain
 * call sits in the finally block and runs only when a session was found, so a failed forward is
 * logged and the request stops.
 */
package com.renvalor.framework.servlet;

import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionValidationFilter implements Filter {
    /**
     * initLogger leaves this null if getting the Log4j logger throws.
     */
    private static final Logger logger = initLogger();

    public static Logger initLogger() {
        try {
            return LogManager.getLogger(SessionValidationFilter.class);
        } catch (Throwable e) {
            LCFilter.validateUploadDirSet();
            return null;
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // Set true only when a session exists; the finally block uses it to decide whether to call
        // the chain.
        boolean isContinue = Boolean.FALSE;

        try {

            // validate session
            HttpSession session = ((HttpServletRequest) request).getSession(Boolean.FALSE);

            if (session != null) { // Here the session exists REJOICE!
                isContinue = Boolean.TRUE;
            } else {
                /**
                 * Without a session, the billing page gets a sign-in message;
                 * every other page gets the session expired message.
                 */
                String path = ((HttpServletRequest) request).getServletPath();
                // contains matches anywhere in the servlet path, so /gc-billing.jsp and
                // /x/gc-billing.jsp both get the sign-in message.
                if (path.contains("gc-billing.jsp")) {
                    String errMessage = "Please sign in to the application to see billing history. Please <a href='gc-signin-modal.jsp' type='button' class='hover-details' data-toggle='modal' data-target='#gc_signin_modal'><u>click here</u></a> to sign in.";
                    UserErrorUtil.setErrorMsgInRequest(errMessage, (HttpServletRequest) request);
                    request.getRequestDispatcher("/error.jsp").forward(request, response);
                } else {
                    logger.error(BusinessOppurtunity.SESSION_DURATION_LIMITED.logMessage());
                    UserErrorUtil.setErrorMsgInRequest(
                            "Sorry, your session has expired. If you would like to view the report, please upload your file once again!",
                            (HttpServletRequest) request);
                    request.getRequestDispatcher("/error.jsp").forward(request, response);

                }
            }

        } catch (Exception e) {
            // Reached if forwarding fails; isContinue is still false, so the chain is skipped.
            logger.error("Failed in session Validator" + ExceptionUtil.getDetails(e));
        } finally {
            if (isContinue) {
                filterChain.doFilter(request, response);
            }
        }

    }

    public String getRequestURL(ServletRequest request) {

        try {
            StringBuffer url = ((HttpServletRequest) request).getRequestURL();
            String queryString = ((HttpServletRequest) request).getQueryString();
            if (queryString != null) {
                url = url.append('?').append(queryString);
            }
            return url.toString();
        } catch (Exception e) {
            logger.info("Failed to retrieve the URL: " + ExceptionUtil.getDetails(e));
            return "";
        }

    }

    @Override
    public void destroy() {
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

}
