/*
 * Fills the log ThreadContext with the session ID, signed-in user, a transaction ID and the full
 * request URL, then runs the rest of the chain. The transaction ID comes from the oTxnId_value
 * parameter unless that is invalid or the literal "null", in which case a random UUID is used. The
 * finally block logs the elapsed time and clears the context, so values do not carry over to the
 * next request on the same thread.
 */
package com.renvalor.framework.servlet;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.UUID;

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
import org.apache.logging.log4j.ThreadContext;

/**
 * Initializes transaction ID for the servlet threads.
 * If oTxnId_value is set with a valid value, it is used as a transaction ID or else,
 * a random UUID is set as the transaction ID.
 */
public class TxnInitFilter implements Filter {

	private static final Logger logger = initLogger();
	public static final String ORIGINAL_TXN_ID_VALUE = "oTxnId_value";
	public static final String TXN_ID = "txnId";
	public static final String SESSION_ID = "sessionId";
	public static final String O_REQUEST_URL = "ORINGIAL_REQUEST_URL";
	public static final String FILE_PATH = "FILE";
	public static final String USER_ID = "userId";
	public static final String EMPTY_STRING = "";

	/**
	 * If the logger cannot be created, LCFilter.validateUploadDirSet is called and null is
	 * returned.
	 */
	public static Logger initLogger() {
		try {
			return LogManager.getLogger(TxnInitFilter.class);
		} catch(Throwable e) {
			LCFilter.validateUploadDirSet();
		}

		return null;
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {

		long startTime = System.currentTimeMillis();
		// Read before the try so the finally block can log it even when the chain throws.
		String requestURL = ((HttpServletRequest) request).getRequestURL().toString();

		try {

			// getSession() with no argument creates a session when none exists.
			HttpSession session = ((HttpServletRequest) request).getSession();
			if(session != null) {
				ThreadContext.put(SESSION_ID, session.getId());

				String authUser = (String) session.getAttribute("auth.user");
				if(authUser == null) {
					authUser = "";
				}
				ThreadContext.put(USER_ID, authUser);
			}

			String originalTxnId = request.getParameter(ORIGINAL_TXN_ID_VALUE);
			if(!StringUtil.isValid(originalTxnId) || "null".equals(originalTxnId)) {
				originalTxnId = UUID.randomUUID() + "";
				ThreadContext.put(TXN_ID, originalTxnId);
			} else {
				ThreadContext.put(TXN_ID, originalTxnId);
			}

			storeRequestURL(request);

			filterChain.doFilter(request, response);

		} finally {
			long endTime = System.currentTimeMillis();
			// For example, a start of 1000 and an end of 1250 log "<url> execution time (ms):
			// 250".
			long duration = endTime - startTime;

			logger.info(requestURL + " execution time (ms): " + duration);
			//Clear out everything to make threads ready for next request
			ThreadContext.clearAll();
		}
	}

	public void storeRequestURL(ServletRequest request) {
		try {
			StringBuffer url	= ((HttpServletRequest) request).getRequestURL();
			String queryString	= ((HttpServletRequest) request).getQueryString();

			if(queryString != null) {
				// For example, a URL ending in /report with the query a=1 is stored as
				// /report?a=1; without a query the bare URL is kept.
				url	= url.append('?').append(queryString);
			}

			ThreadContext.put(O_REQUEST_URL, url.toString());
		} catch (Exception e) {
			logger.info("Failed to set " + O_REQUEST_URL + " - " + ExceptionUtil.getDetails(e));
		}
	}

	public void destroy() {}

	public void init(FilterConfig filterConfig) throws ServletException {}
}
