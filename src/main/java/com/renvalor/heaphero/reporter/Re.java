/*
 * Builds the recommendation snippet shown for a detected problem type. Trial and free offerings
 * get a purchase prompt; other offerings get a link built from the problem type's recommendation
 * location. Any failure falls back to the shared HeapHTMLBuilders.RE_FAILED string.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Re {
    protected static final Logger s_logger = LogManager.getLogger(Re.class);

    /**
     * The single %s receives the recommendation location plus any query suffix.
     */
    public static final String SEE_REC = "<p>Please refer to our <a href=\"heap-recommendations\\%s\" target=\"_blank\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>recommendations.</u></a></p>";

    public static String getRecommendation(ProblemType pt, HttpServletRequest request) {
        try {
            if (AppOffering.isTrial() || AppOffering.isFree()) {
                return "<p>To see our recommendations, please purchase <a href=\"http://heapvendor.example/heap-pricing.jsp\" target=\"_blank\"><u style=\"color:#FB4D2A;\">Enterprise Edition.</u></a></p>";
            }
            // When AppOffering.isYCrashReport is true the suffix ?y=t is added, so a location abc
            // becomes abc?y=t inside the link.
            String ycParam = AppOffering.isYCrashReport(request) ? "?y=t" : "";
            String ref = String.format(Re.SEE_REC, pt.getRecommendationLocation() + ycParam);
            return ref;
        } catch (Exception e) {
            s_logger.error("Failed to build Recommendation: " + ExceptionUtil.getDetails(e));
            return HeapHTMLBuilders.RE_FAILED;
        }
    }

    /**
     * Ignores the problem type and returns the purchase prompt whatever the offering.
     */
    public static String getRecommendation(ProblemType pt) {
        return "<p>To see our recommendations, please purchase <a href=\"http://heapvendor.example/heap-pricing.jsp\" target=\"_blank\"><u style=\"color:#FB4D2A;\">Enterprise Edition.</u></a></p>";
    }
}
