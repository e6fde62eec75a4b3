/*
 * Reads and saves a logged-in user's GC alert thresholds: a pause-time limit and a throughput
 * percentage. GET returns the pair as "pause#throughput" text, taken from
 * SignupServlet.lookupThreshold or, failing that, from the threshold held on the session user.
 * POST validates both values, inserts or updates the user's row through GCThresholdDAO, reloads
 * the row onto the session user, and writes a plain-text confirmation or error message. Without a
 * session user, GET forwards to a session-expired error page and POST prints the failure message.
 */
package com.renvalor.diamondgc.ui;

import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.renvalor.dao.GCThresholdDAO;
import com.renvalor.entity.GCThreshold;
import com.renvalor.entity.User;
import com.renvalor.servlet.SignupServlet;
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

public class ThresholdServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(ThresholdServlet.class);
	public static final String STATUS = "STATUS";
	public static final String MESSAGE = "MESSAGE";
	public static final String MISSING = " is missing";
	public static final String THRESHOLD_SUCCESS_CONFIRMATION = "Congratulations! Your values are saved successfully.";
	public static final String THRESHOLD_FAILED_CONFIRMATION = "Sorry! Failed to save your values. Please try again.";
	public static final String THRESHOLD_CONFIRMATION_URL = "/gc-threshold-confirmation.jsp";
	public static final String PAUSETIME_INVALID_MESSAGE = "Pause time value is invalid. It must be greater than 0.0";
	public static final String THROUGHPUT_INVALID_MESSAGE =  "Throughput value is invalid.It must be between 0% and 100%";
	public static final String PAUSE_TIME = "pausetime";
	public static final String THROUGHPUT = "throughput";
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		try {
			// getSession() creates a session when none exists, so a new visitor reaches the
			// null-user check rather than failing here.
			User user = (User) request.getSession().getAttribute("user");
			App app = App.getApp(request);
			if (user == null) {
				UserErrorUtil.setErrorMsgInSession(UserErrorUtil.getSessionExpMessage(app, request), request);
				request.getRequestDispatcher(app.errorPage()).forward(request, response);
				return;
			}
			GCThreshold threshold = SignupServlet.lookupThreshold(user.getUserId());
			if(threshold == null){
				threshold = user.getGCThreshold();
			}
			// The two limits are joined by "#" with no other text; any failure is only logged and
			// nothing is written.
			response.getWriter().print(threshold.getPauseTimeLimit() + "#" + threshold.getThroughputLimit());
		} catch (Exception e) {
			s_logger.error("Failed to get threshold values: " + ExceptionUtil.getDetails(e));
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try{
			doProcess(request, response);
		}catch(Exception e){
			// doProcess catches its own failures, so this handler only logs what escapes, such as
			// a failure while printing the error message.
			s_logger.error("Failed to insert threshold: " + ExceptionUtil.getDetails(e));
		}
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
		try {
			GCThresholdDAO dao = new GCThresholdDAO();

			HttpSession session = request.getSession(true);
			User user = (User) session.getAttribute("user");

			if (user != null) {
				// A missing or non-numeric value throws here, and the outer catch then prints the
				// failure message.
				float pauseTime = Float.valueOf(request.getParameter(PAUSE_TIME));
				float throughput = Float.valueOf(request.getParameter(THROUGHPUT));

				// isInputValid has already written the error text when it returns false, so
				// nothing more is printed.
				if(!isInputValid(pauseTime, throughput, request, response)){
					return;
				}

				GCThreshold threshold = dao.selectByUserId(user.getUserId());
				// An existing row counts only if the lookup returns one with a positive user id;
				// otherwise a new row is inserted, so each save acts as an upsert.
				if (threshold != null && threshold.getUserId() > 0) {
					dao.updateByUserId(pauseTime, throughput, user.getUserId());
				} else {
					dao.insert(user.getUserId(), pauseTime, throughput);
				}
				// Re-reads the stored row so the session user holds what the database kept, which
				// later GETs fall back to.
				GCThreshold thresholdData = dao.selectByUserId(user.getUserId());
				user.setGCThreshold(thresholdData);
				session.setAttribute("user", user);
				response.getWriter().print(THRESHOLD_SUCCESS_CONFIRMATION);
			} else {
				response.getWriter().print(THRESHOLD_FAILED_CONFIRMATION);
				s_logger.error("Failed to insert threshold values.");
			}

		} catch (Exception e) {
			response.getWriter().print(THRESHOLD_FAILED_CONFIRMATION);
			s_logger.error("Failed to insert threshold values.");
		}
	}

	/**
	 * Pause time must be above 0, and throughput above 0 and at most 100; both messages are joined
	 * with a comma. For example, pause 0 and throughput 150 print the pause-time message, a comma,
	 * then the throughput message, and the method returns false. If validation itself throws, the
	 * method also returns false, possibly without writing any text.
	 */
	public static boolean isInputValid(float pauseTime, float throughput, HttpServletRequest request, HttpServletResponse response){
		try{
			StringBuilder builder = new StringBuilder();
			if(pauseTime <= 0f ){
				builder.append(PAUSETIME_INVALID_MESSAGE);

			}
			if((throughput <= 0f || throughput > 100f)){
				builder.append( builder.length() >0 ?"," + THROUGHPUT_INVALID_MESSAGE :THROUGHPUT_INVALID_MESSAGE );
			}
			String errText = builder.toString();
			if(StringUtil.isValid(errText)){
				response.getWriter().print(errText);
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		}catch(Exception e){
			s_logger.error("Failed to validate the inputes " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

}
