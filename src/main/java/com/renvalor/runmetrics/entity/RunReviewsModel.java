/*
 * Plain holder for five per-star totals and a list of reviews, filled by its callers; it computes
 * nothing itself.
 */
package com.renvalor.runmetrics.entity;

import java.util.List;

public class RunReviewsModel {

    /**
     * Each count is a long that starts at 0 and is set directly. Nothing checks that a count
     * matches the size of reviewsWithComment or that the five add up to any total.
     */
    private long starRating5;
    private long starRating4;
    private long starRating3;
    private long starRating2;
    private long starRating1;

    /**
     * Null until setReviewsWithComment is called. The list is stored by reference, so later
     * changes made by the caller show through the getter.
     */
    private List<RunReview> reviewsWithComment;

    public long getStarRating5() {
        return starRating5;
    }

    public void setStarRating5(long starRating5) {
        this.starRating5 = starRating5;
    }

    public long getStarRating4() {
        return starRating4;
    }

    public void setStarRating4(long starRating4) {
        this.starRating4 = starRating4;
    }

    public long getStarRating3() {
        return starRating3;
    }

    public void setStarRating3(long starRating3) {
        this.starRating3 = starRating3;
    }

    public long getStarRating2() {
        return starRating2;
    }

    public void setStarRating2(long starRating2) {
        this.starRating2 = starRating2;
    }

    public long getStarRating1() {
        return starRating1;
    }

    public void setStarRating1(long starRating1) {
        this.starRating1 = starRating1;
    }

    public List<RunReview> getReviewsWithComment() {
        return reviewsWithComment;
    }

    public void setReviewsWithComment(List<RunReview> reviewsWithComment) {
        this.reviewsWithComment = reviewsWithComment;
    }
}
