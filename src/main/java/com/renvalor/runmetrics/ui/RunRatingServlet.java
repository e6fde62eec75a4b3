/*
 * Records a user's run rating and review from request parameters, then may email the team.
 * doProcess stores the rating, inserting a row the first time this process sees a transaction id
 * and updating it afterwards. It then updates email and comment separately, flags ratings for
 * recomputation and calls sendEmail. isRequestAlreadySubmitted keeps a small static, synchronized
 * memory of recent ids shared by all requests.
 */
package com.renvalor.runmetrics.ui;

import com.renvalor.framework.notification.EmailSender;
import com.renvalor.runmetrics.analyzer.RunRatingsComputer;
import com.renvalor.runmetrics.dao.RunReviewDAO;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RunRatingServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(RunRatingServlet.class);

	public RunRatingServlet() {
		super();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public static final int ACCEPTED_TXNID_COUNT = 10;

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		RunReviewDAO runreviewDAO = new RunReviewDAO();

		String rating = request.getParameter("rate_value");
		String comment = request.getParameter("review_content");
		String email = request.getParameter("email_value");

		String filePath = request.getParameter("filePath_value");
		if (StringUtil.isValid(filePath)) {
			filePath = URLDecoder.decode(filePath, "UTF-8");
		}
		String originalTxnId = request.getParameter("oTxnId_value");

		// Without a supplied id a random UUID is used, so the request is treated as new and its
		// rating is inserted.
		if (!StringUtil.isValid(originalTxnId)) {
			originalTxnId = UUID.randomUUID().toString();
		}
		StringBuffer log = new StringBuffer(originalTxnId + "; ");

		if (StringUtil.isValid(rating)) {
			log.append("Rating: " + rating + "; file_Path: " + filePath + "; ");
			try {
				// This call also records the id, so the first request for an id inserts and
				// repeats within the window update; a non-numeric rating throws
				// NumberFormatException, which is caught and logged below.
				if (isRequestAlreadySubmitted(originalTxnId)) {
					runreviewDAO.update(originalTxnId, Integer.valueOf(rating), filePath);
				} else {
					runreviewDAO.insert(originalTxnId, Integer.valueOf(rating), filePath);

				}
			} catch (Throwable e) {
				RunReviewDAO.s_logger.error("Failed to update the record in DB: " + ExceptionUtil.getDetails(e));
			}
		}
		// Independent of the rating block: email and comment are written by a separate update
		// keyed on the same id.
		if (StringUtil.isValid(email) || StringUtil.isValid(comment)) {
			log.append(email + "; " + comment + "; ");
			try {
				runreviewDAO.update(originalTxnId, email, comment);
			} catch (Throwable e) {
				RunReviewDAO.s_logger.error("Failed to update the record in DB: " + ExceptionUtil.getDetails(e));
			}
		}
		// Set on every request, whether or not the database writes succeeded.
		RunRatingsComputer.setRecompute(Boolean.TRUE);
		sendEmail(rating, email, comment, filePath);
		s_logger.info(log);
		System.out.println("You have Successfully Submitted your Review...");
	}

	private void sendEmail(String rating, String email, String comment, String filePath) {
		try {
			EmailSender emailNotifier = new EmailSender();
			// Mail goes out only when no rating is given or it is below 4; a rating of 3 sends the
			// subject '3 star rating', while 5 sends nothing.
			if (!StringUtil.isValid(rating) || (Integer.valueOf(rating) < 4)) {
				EmailSender.send(EmailSender.FROM, EmailSender.TEAM_EMAIL, (StringUtil.isValid(rating) ? (Integer.valueOf(rating) + " star rating") : "New comment"), "FILE_PATH: " + filePath + ((email != null) ? ("\nUSER_EMAIL: " + email) : "") + ((comment != null) ? ("\nCOMMENT: " + comment) : ""));
			}
		} catch (NumberFormatException | IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected static List<String> txnIds = new ArrayList<>();

	protected static synchronized boolean isRequestAlreadySubmitted(String txnId) {
		try {
			if (txnIds.contains(txnId)) {
				return Boolean.TRUE;
			}
			txnIds.add(txnId);
			int elementsSize = txnIds.size();
			// With a limit of 10, adding the 11th id gives size 11, so one removal at index 0
			// drops the oldest and leaves the ten newest.
			if (elementsSize > ACCEPTED_TXNID_COUNT) {
				int toDeleteCount = txnIds.size() - ACCEPTED_TXNID_COUNT;
				// drop the oldest ids so only the latest ones are remembered
				for (int count = elementsSize; count < elementsSize + toDeleteCount; count++) {
					txnIds.remove(0);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute isRequestAlreadySubmitted:  " + ExceptionUtil.getDetails(e));
		}
		// Also reached when an exception is caught, so a failure reports the id as new.
		return Boolean.FALSE;
	}

}
