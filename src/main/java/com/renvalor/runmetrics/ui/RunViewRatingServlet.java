/*
 * Renders the run reviews page. doProcess builds the reviews model with RunRatingsComputer, stores
 * it in the session under RUN_REVIEWS_MODEL, and forwards the request to run-review.jsp.
 */
package com.renvalor.runmetrics.ui;

import com.renvalor.runmetrics.analyzer.RunRatingsComputer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RunViewRatingServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(RunViewRatingServlet.class);

	public RunViewRatingServlet() {
		super();
	}

	public static final String RUN_REVIEWS_MODEL = "RunReviewsModel";
	public static final String RUN_REVIEWS_PAGE = "/run-review.jsp";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		populateRunReviewsModel(request);
		getServletConfig().getServletContext().getRequestDispatcher(RUN_REVIEWS_PAGE).forward(request, response);
	}

	public static Object populateRunReviewsModel(HttpServletRequest request) {
		RunRatingsComputer computer = new RunRatingsComputer();
		// Passing true creates a session when none exists, so there is always a session to hold
		// the model.
		HttpSession session = request.getSession(Boolean.TRUE);
		session.setAttribute(RUN_REVIEWS_MODEL, computer.getRunReviewsModel());
		// The returned value comes from a second call to getRunReviewsModel, not from the session
		// attribute set above.
		return computer.getRunReviewsModel();
	}
}
