/*
 * Keeps a shared summary of run reviews: a count for each star rating from 1 to 5, plus the newest
 * commented reviews. A non-daemon timer started at class load rebuilds it through the static DAO
 * every FREQUENCY ms, and getRunReviewsModel also rebuilds on demand. Each rebuild fills a fresh
 * model and assigns it to the static field only at the end.
 */
package com.renvalor.runmetrics.analyzer;

import com.renvalor.runmetrics.dao.RunReviewDAO;
import com.renvalor.runmetrics.entity.RunReview;
import com.renvalor.runmetrics.entity.RunReviewsModel;
import com.renvalor.util.ExceptionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RunRatingsComputer {

    private final static Logger s_logger = LogManager.getLogger(RunRatingsComputer.class);
    private static RunReviewDAO reviewDAO = new RunReviewDAO();
    public static RunReviewsModel reviewsModel;
    /**
     * Starts true, so the first getRunReviewsModel call rebuilds even if the timer already has.
     */
    private static boolean isRecompute = Boolean.TRUE; // do a compute on app load

    private static final Timer timer = new Timer();

    public static final int FREQUENCY = 600000;

    static {

        // Runs 1 ms after the class first loads, then every 600000 ms (ten minutes), on the
        // timer's background thread.
        timer.schedule(new RunReviewBuilderTask(), 1, FREQUENCY);
    }

    private static class RunReviewBuilderTask extends TimerTask {

        @Override
        public void run() {
            computeRunReviewsModel();
        }
    }

    /**
     * Synchronized on the class, so the timer thread and on-demand callers never build at the same
     * time. Exceptions are logged and swallowed, which leaves the previous model (or null) in
     * place.
     */
    public static synchronized void computeRunReviewsModel() {

        try {

            RunReviewsModel newReviewsModel = new RunReviewsModel();

            List<RunReview> starRatingsreviews = reviewDAO.selectAllStarRatings();

            if (starRatingsreviews == null) {
                return;
            }

            Map<Integer, Long> ratingsMap = new HashMap<>();

            // Tallies rows per rating value; for example, ratings 5, 5, 3 give {5=2, 3=1}.
            for (RunReview review : starRatingsreviews) {

                Integer key = review.getStarRating();

                Long count = ratingsMap.get(key);

                if (count == null) {
                    count = new Long(0);
                }

                ratingsMap.put(key, ++count);
            }

            // Only keys 5 down to 1 are copied. Other rating values are counted but dropped, and
            // the setter of a rating with no rows is not called.
            Long count = ratingsMap.get(5);

            if (count != null) {
                newReviewsModel.setStarRating5(count);
            }

            count = ratingsMap.get(4);

            if (count != null) {
                newReviewsModel.setStarRating4(count);
            }

            count = ratingsMap.get(3);

            if (count != null) {
                newReviewsModel.setStarRating3(count);
            }

            count = ratingsMap.get(2);

            if (count != null) {
                newReviewsModel.setStarRating2(count);
            }

            count = ratingsMap.get(1);

            if (count != null) {
                newReviewsModel.setStarRating1(count);
            }

            List<RunReview> reviewsWithComment = reviewDAO.selectAllComments();

            newReviewsModel.setReviewsWithComment(reviewsWithComment);

            // IMPORTANT, assign to the static member
            reviewsModel = newReviewsModel;

        } catch (Exception e) {
            s_logger.error("Failed to compute Review Model, because of: "
                    + ExceptionUtil.getDetails(e));
        }
    }

    public void setReviewDAO(RunReviewDAO reviewDAO) {
        RunRatingsComputer.reviewDAO = reviewDAO;
    }

    public RunReviewsModel getRunReviewsModel() {

        // recompute if the Recompute flag is set or no model exists yet
        if (isRecompute || reviewsModel == null) {
            s_logger.info("Recomputing the Reviews");
            computeRunReviewsModel();
            isRecompute = Boolean.FALSE;
        }

        return reviewsModel;
    }

    public static void setRecompute(boolean isRecompute) {
        RunRatingsComputer.isRecompute = isRecompute;
    }
}
